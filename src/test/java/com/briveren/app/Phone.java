package com.briveren.app;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import app.ui.LingoHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/**
 * The parts of a phone around the app that Robolectric leaves undone, done as the phone would
 * (for the start command and the tests): the speech engine reports ready once bound, the user
 * allows a permission the app asks for, Android starts the services the app starts or binds and
 * the screens it opens, the camera app takes a picture of printed English, the photo picker
 * returns one, and the document picker saves and opens a file, or hands back a screen recording
 * when audio or video is asked for. The app's own code is not changed for any of it.
 */
final class Phone {
    /** Seconds of quiet before the speech in the document picker's screen recording. */
    static final int QUIET = 2;
    private static final AtomicInteger recordings = new AtomicInteger();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Set<TextToSpeech> voices = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** What the camera and the photo picker see: a page with this printed English. */
    String picture = "Practice makes perfect.";
    /** The last document saved through the document picker; the picker opens it again. */
    byte[] document = new byte[0];
    /** What the screen recording says after its quiet seconds. */
    String recording = "Good morning, everyone.";
    /** The back stack: the screen on top is shown, the ones below are stopped. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    Activity current;
    private int startId;
    private ShadowActivity.PermissionsRequest allowed;

    /** Starts the first screen, as the launcher or another app would. */
    Phone(Class<? extends Activity> first, Intent intent) {
        // The phone has a camera app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Robolectric's media player knows no clip's length; here every clip plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        screens.push(Robolectric.buildActivity(first, intent).setup());
        current = screens.peek().get();
    }

    /** The microphone hears this 16 kHz speech at its pace once recording starts, then a quiet room. */
    static void hear(byte[] pcm) {
        AtomicInteger at = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = at.get() < pcm.length ? pcm[at.getAndIncrement()] : 0;
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Lets this many seconds pass on the phone, on its clock and the main looper, doing the phone's part as it goes. */
    void settle(double seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); ; ) {
            long before = System.currentTimeMillis();
            tick();
            if (before >= end) break;
            Thread.sleep(20);
            shadowMainLooper().idleFor(Duration.ofMillis(System.currentTimeMillis() - before));
        }
    }

    /** Lets time pass until done holds; fails after a minute. */
    void await(BooleanSupplier done) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 60_000; !done.getAsBoolean(); settle(0.05)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
        }
    }

    /** The screen on top is recreated, as after a rotation. */
    void recreate() {
        screens.peek().recreate();
        current = screens.peek().get();
    }

    /** The user leaves the screen on top for another app and comes back to it. */
    void leaveAndReturn() {
        screens.peek().pause().stop().restart().start().resume();
    }

    void tick() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && voices.add(tts)) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.US);
            ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
            if (shadowOf(tts).getOnInitListener() != null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        ShadowActivity shown = shadowOf(current);
        ShadowActivity.PermissionsRequest asked = shown.getLastRequestedPermission();
        if (asked != null && asked != allowed) {
            allowed = asked;
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        Set<Intent> answered = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ShadowActivity.IntentForResult request; (request = shown.getNextStartedActivityForResult()) != null; ) {
            if (request.requestCode < 0 || request.intent.getComponent() != null) continue;
            answered.add(request.intent);
            answer(request.intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (answered.contains(intent) || intent.getComponent() != null && !intent.getComponent().getPackageName().equals(app.getPackageName())) continue;
            if (intent.getComponent() == null) {
                answer(intent);
                continue;
            }
            // A screen already on top gets the intent as a new one (SINGLE_TOP); another one starts over it.
            if (intent.getComponent().getClassName().equals(current.getClass().getName())) screens.peek().newIntent(intent);
            else {
                screens.peek().pause().stop();
                // A screen under another one is no longer drawn.
                current.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                screens.push(Robolectric.buildActivity(loaded(intent).asSubclass(Activity.class), intent).setup());
            }
            current = screens.peek().get();
        }
        // A finished screen goes, and the one below it comes back.
        if (current.isFinishing() && screens.size() > 1) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().start().resume();
            current = screens.peek().get();
            current.getWindow().getDecorView().setVisibility(View.VISIBLE);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.computeIfAbsent(loaded(intent),
                    type -> Robolectric.buildService(type.asSubclass(Service.class)).create());
            // A bind only creates the service; a start also delivers its command.
            if (intent.getAction() != null) service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * The user turns on 拾词 · 无障碍取词 in the system's accessibility settings: the system lists
     * the service as enabled, creates it and connects it.
     */
    void enableCapture() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(app, CaptureService.class));
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(Collections.singletonList(info));
        ServiceController<? extends Service> capture = Robolectric.buildService(CaptureService.class).create();
        services.put(CaptureService.class, capture);
        ((CaptureService) capture.get()).onServiceConnected();
    }

    private static Class<?> loaded(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Another app answers what the app started; the system settings turn the capture service on. */
    private void answer(Intent intent) {
        // Robolectric's own permission screen is answered above, like the user's tap on 允许.
        if ("org.robolectric.permissioncontroller".equals(intent.getPackage())) return;
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        String action = intent.getAction();
        Intent result = new Intent();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                out.write(page(picture));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            result = null;
        } else if (MediaStore.ACTION_PICK_IMAGES.equals(action)
                || Intent.ACTION_OPEN_DOCUMENT.equals(action) && String.valueOf(intent.getType()).startsWith("image/")) {
            result.setData(picture(picture));
        } else if (Intent.ACTION_OPEN_DOCUMENT.equals(action)
                && (intent.getType() + Arrays.toString(intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))).matches(".*(audio|video)/.*")) {
            try {
                result.setData(recording(recording));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(action)) {
            Uri saved = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F"
                    + Uri.encode(intent.getStringExtra(Intent.EXTRA_TITLE)));
            resolver.registerOutputStreamSupplier(saved, () -> new ByteArrayOutputStream() {
                @Override public void close() {
                    document = toByteArray();
                }
            });
            result.setData(saved);
        } else if (Intent.ACTION_OPEN_DOCUMENT.equals(action)) {
            Uri opened = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fopened");
            byte[] content = document;
            resolver.registerInputStreamSupplier(opened, () -> new ByteArrayInputStream(content));
            result.setData(opened);
        } else {
            if (Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(action)) enableCapture();
            else System.out.println("  (the phone opens " + intent + ")");
            return;
        }
        shadowOf(current).receiveResult(intent, Activity.RESULT_OK, result);
    }

    /** A photo picker's content URI serving a JPEG page of this printed English. */
    static Uri picture(String english) {
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1");
        byte[] page = page(english);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(page));
        return picked;
    }

    /**
     * A document URI serving a screen recording: a 16 kHz mono WAV of QUIET seconds of quiet, then
     * this English spoken by espeak-ng. A phone's MediaExtractor reads the file's PCM track itself;
     * Robolectric's is handed that track.
     */
    static Uri recording(String english) throws Exception {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        pcm.write(new byte[QUIET * 32000]);
        pcm.write(Host.speech(english));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(LingoHelpers.makeWavHeader(pcm.size()));
        pcm.writeTo(file);
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMovies%2Frecording-"
                + recordings.incrementAndGet() + ".wav");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(file.toByteArray()));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), picked, null), MediaFormat.createAudioFormat("audio/raw", 16000, 1), pcm.toByteArray());
        return picked;
    }

    /** A JPEG of a white page with this English printed on it. */
    private static byte[] page(String picture) {
        Bitmap bitmap = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        canvas.drawText(picture, 60, 220, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
