/*
 * Tests the accessibility capture service under Robolectric, with native graphics and the
 * screenshot shadows. connect() plays the system's part, and requestStart/requestStop show and
 * remove a floating bubble window. Tests read the live windows from WindowManagerGlobal. They tap
 * the bubble to expand it and then start a pick, wait for text recognition on the screenshot, and
 * tap a recognised word to look it up and save it. Other tests cover a refused screenshot and the
 * recording banner. @After destroys the service and clears the static state listener so neither
 * carries into the next test.
 */
package com.briveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import app.ui.WordLookupButton;
import app.ui.WordPickOverlay;

import com.briveren.stubs.Screenshots;
import com.google.mlkit.vision.text.Text;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Screenshots.Service.class, Screenshots.Pixels.class})
public class CaptureServiceTest {
    // Kept in a field so @After can destroy whichever service the test connected.
    private ServiceController<CaptureService> controller;

    /** The system's part: create the enabled service and connect it. */
    private CaptureService connect() {
        // Only create() is run; onServiceConnected is then called by hand, as the system would
        // once the service is enabled.
        controller = Robolectric.buildService(CaptureService.class).create();
        controller.get().onServiceConnected();
        return controller.get();
    }

    @After public void disconnect() {
        if (controller != null) controller.destroy();
        // The listener is static on CaptureService, so it would outlive the test without this
        // reset.
        CaptureService.setStateListener(null);
    }

    // Reads the private list of root views that WindowManagerGlobal keeps, so every window added
    // through the WindowManager, bubble and overlays included, is visible to assertions.
    private static List<View> windows() {
        return ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    }

    // Sends a down and an up 50 ms apart at the same point, then idles the main looper so click
    // handlers and posted work run before the caller asserts.
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        ShadowLooper.idleMainLooper();
    }

    @Test public void requestStartShowsTheBubbleAndRequestStopRemovesIt() {
        CaptureService service = connect();
        // A one-element array lets the lambda increment a count the test can read.
        int[] changes = {0};
        CaptureService.setStateListener(() -> changes[0]++);
        assertTrue(CaptureService.connected());
        CaptureService.requestStart(service);
        ShadowLooper.idleMainLooper();
        assertTrue(CaptureService.running);
        assertTrue(windows().contains(service.bubble));
        assertTrue(changes[0] > 0);

        int before = changes[0];
        CaptureService.requestStop(service);
        ShadowLooper.idleMainLooper();
        assertFalse(CaptureService.running);
        assertNull(service.bubble);
        // After stopping, no remaining window may be the bubble's type, not just the field
        // cleared.
        for (View window : windows()) assertFalse(window instanceof WordLookupButton);
        assertTrue(changes[0] > before);
    }

    @Test public void aTappedWordOnTheScreenshotIsLookedUpAndSavedWithItsSentence() throws Exception {
        Host.start();
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        TextView article = new TextView(page);
        article.setText("Practice makes a difference. Read a good story every morning.");
        article.setTextSize(22);
        article.setTextColor(Color.BLACK);
        article.setBackgroundColor(Color.WHITE);
        // The article is drawn in black on white with padding, which gives the screenshot a clear
        // area of text for recognition.
        article.setPadding(40, 400, 40, 40);
        page.setContentView(article);
        ShadowLooper.idleMainLooper();

        CaptureService service = connect();
        CaptureService.requestStart(service);
        ShadowLooper.idleMainLooper();
        WordLookupButton bubble = service.bubble;
        // The first tap only expands the bubble; the second one starts the word pick.
        tap(bubble, 10, 10);
        assertTrue(service.expanded);
        tap(bubble, 10, 10);
        // Advances the clock 200 ms so the delayed screenshot and the overlay that shows it can
        // run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        WordPickOverlay overlay = service.hintView;
        assertNotNull(overlay);
        // Recognition runs asynchronously; Host.await polls until the overlay holds a result.
        Host.await(() -> overlay.result != null);

        Rect box = null;
        // Walks blocks, lines and elements to find the box of the word "story", keeping the last
        // match.
        for (Text.TextBlock block : overlay.result.getTextBlocks()) for (Text.Line line : block.getLines()) for (Text.Element word : line.getElements()) if (word.getText().equals("story")) box = word.getBoundingBox();
        assertNotNull("story not recognised in: " + overlay.result.getText(), box);
        // Boxes are in screenshot pixels while taps are in overlay pixels. For example, an overlay
        // 360 wide over a 720-wide screenshot gives a scale of 0.5, which halves the box centre.
        float scale = (float) overlay.getWidth() / overlay.screenshot.getWidth();
        tap(overlay, box.exactCenterX() * scale, box.exactCenterY() * scale);

        assertNotNull(service.wordPanel);
        // Waits until the lookup panel's translation track is marked ready before reading its
        // text.
        Host.await(() -> service.wordPanel.state.secondaryTrack.ready);
        assertEquals("story", service.wordPanel.state.secondaryTrack.text);
        assertEquals("故事", service.wordPanel.state.secondaryTrack.translatedText);
        View save = null;
        // The save button is found by its label inside statusLayout; the last match wins.
        for (View v : Host.views(service.statusLayout)) if (v instanceof TextView && "加入生词本".contentEquals(((TextView) v).getText())) save = v;
        assertNotNull(save);
        save.performClick();
        List<WordStore.Word> saved = new WordStore(service).list("story", 0);
        assertEquals(1, saved.size());
        assertEquals("故事", saved.get(0).meaning);
        // The stored sentence is the sentence around the tapped word, not the whole page text.
        assertEquals("Read a good story every morning.", saved.get(0).sentence);
        assertEquals("屏幕取词", saved.get(0).source);

        CaptureService.requestStop(service);
        ShadowLooper.idleMainLooper();
        assertFalse(CaptureService.running);
        // After stopping, only the page's own window may remain; every window the service added
        // must be gone.
        assertEquals(List.of(page.getWindow().getDecorView()), windows());
    }

    @Test public void aRefusedScreenshotEndsThePickWithItsReasonAndBringsTheBubbleBack() {
        CaptureService service = connect();
        CaptureService.requestStart(service);
        ShadowLooper.idleMainLooper();
        ((ShadowAccessibilityService) Shadow.extract(service)).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_NO_ACCESSIBILITY_ACCESS);
        tap(service.bubble, 10, 10);
        tap(service.bubble, 10, 10);
        // The bubble is taken down while a pick is in progress.
        assertNull(service.bubble);
        // Lets the delayed screenshot attempt run and fail.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("无障碍截图权限不可用，请重新开启拾词的无障碍服务", ShadowToast.getTextOfLatestToast());
        assertNull(service.hintView);
        // On failure no overlay is left, and the bubble returns while the service stays running.
        assertTrue(windows().contains(service.bubble));
        assertTrue(CaptureService.running);
    }

    @Test public void theBannerOfARunningRecordingStopsItAndOpensVideoWords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the audio and notification permissions before the recording service starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        CaptureService service = connect();
        CaptureService.requestStart(service);
        ShadowLooper.idleMainLooper();
        ServiceController<VideoAudioService> video = Robolectric.buildService(VideoAudioService.class).create();
        try {
            // Hands Host 32000 zero bytes of audio input for the recording to consume.
            Host.feed(new byte[32000]);
            // Starts the recording directly with the "video.record" action and device set to
            // false, as a caller would.
            video.withIntent(new Intent(app, VideoAudioService.class).setAction("video.record").putExtra("device", false)).startCommand(0, 1);
            ShadowLooper.idleMainLooper();
            assertTrue(windows().contains(service.videoBanner));
            assertTrue(service.videoText.getText().toString().startsWith("正在截取 · "));
            assertEquals(View.VISIBLE, service.videoButton.getVisibility());

            service.videoButton.performClick();
            // The banner button only asks for a service start. Robolectric records that intent
            // without delivering it, so the test hands it to the controller itself.
            Intent stop = shadowOf(app).getNextStartedService();
            assertEquals("video.stop", stop.getAction());
            video.withIntent(stop).startCommand(0, 2);
            // Waits until the capture session has ended; only then should the stop button be
            // hidden.
            Host.await(() -> VideoAudioService.instance.capture.session == null);
            assertEquals(View.GONE, service.videoButton.getVisibility());

            // The banner reference is taken first so the test can check that this very window was
            // removed.
            View banner = service.videoBanner;
            service.videoText.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(VideoWordsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertFalse(windows().contains(banner));
        } finally {
            // Destroys the recording service even when an assertion fails, so it doesn't run on
            // into later tests.
            video.destroy();
        }
    }
}
