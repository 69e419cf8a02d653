package com.briveren.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.briveren.stubs.Screenshots;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README), not a test: surefire's default includes leave it out, so it runs
 * only when named with -Dtest=AppStart. It starts the stand-in server and the AndroidKeyStore
 * stand-in, then the application and one component (-Dcomponent, MainActivity by default; also
 * VideoWordsActivity, FeedbackActivity, PrivacyActivity, UpdateActivity or CaptureService) under
 * Robolectric in NATIVE graphics mode, with Phone doing the phone's part. It then goes through
 * -Dsteps, one after another ("click:文字; type:hello; type:提示=值; scroll:文字; tap:120,340;
 * hold:按住说话:3; wait:3; back"), writes a screenshot of the screen to
 * target/start-<component>.png and prints the texts visible on it. -Dmicrophone is speech the
 * microphone hears; -Dpicture is the English the camera, the photo picker and the page under
 * CaptureService show; -Drecording is what the screen recording the document picker hands back
 * says. -DsharedText, -DselectedText and -DsharedPicture start MainActivity as another app would
 * share text, hand on selected text or share a picture (a page of the -Dpicture English).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi", shadows = {Screenshots.Service.class, Screenshots.Pixels.class})
public class AppStart {
    @Test public void start() throws Exception {
        System.out.println("Stand-in server: " + Host.start().url("/"));
        String name = System.getProperty("component", "MainActivity");
        if (!System.getProperty("microphone", "").isEmpty()) Phone.hear(Host.speech(System.getProperty("microphone")));
        String picture = System.getProperty("picture", "Practice makes perfect.");
        Phone phone;
        if (name.equals("CaptureService")) {
            // The phone shows another app's English page; the user has asked for 悬浮取词 and turns
            // the service on in the accessibility settings, and the system connects it.
            phone = new Phone(Activity.class, null);
            TextView page = new TextView(phone.current);
            page.setText(picture);
            page.setTextSize(24);
            page.setTextColor(Color.BLACK);
            page.setBackgroundColor(Color.WHITE);
            page.setPadding(48, 480, 48, 48);
            phone.current.setContentView(page);
            CaptureService.requestStart(phone.current);
            phone.enableCapture();
        } else phone = new Phone(Class.forName("com.briveren.app." + name).asSubclass(Activity.class), sent(picture));
        phone.picture = picture;
        phone.recording = System.getProperty("recording", phone.recording);
        phone.settle(1);
        try {
            for (String step : System.getProperty("steps", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                System.out.println("» " + step);
                int colon = step.indexOf(':');
                String verb = colon < 0 ? step : step.substring(0, colon), value = colon < 0 ? "" : step.substring(colon + 1);
                if (verb.equals("click")) Host.click(value);
                else if (verb.equals("type")) Host.type(value);
                else if (verb.equals("scroll")) Host.scroll(value);
                else if (verb.equals("hold")) {
                    // hold:描述:秒 holds a finger on it for that long, then lifts it.
                    View held = Host.find(value.substring(0, value.lastIndexOf(':')));
                    Host.touch(held, MotionEvent.ACTION_DOWN);
                    phone.settle(Double.parseDouble(value.substring(value.lastIndexOf(':') + 1)));
                    Host.touch(held, MotionEvent.ACTION_UP);
                }
                else if (verb.equals("tap")) Host.tap(Integer.parseInt(value.split(",")[0].trim()), Integer.parseInt(value.split(",")[1].trim()));
                else if (verb.equals("wait")) phone.settle(Double.parseDouble(value));
                else if (verb.equals("back")) phone.current.onBackPressed();
                else throw new IllegalArgumentException("unknown step " + step);
                phone.settle(1);
                if (ShadowToast.getLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
        } finally {
            show(phone.current, name);
        }
    }

    /** What another app starts MainActivity with: shared text, selected text or a shared picture; null from the launcher. */
    private static Intent sent(String picture) {
        if (System.getProperty("sharedText") != null) {
            return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, System.getProperty("sharedText"));
        }
        if (System.getProperty("selectedText") != null) {
            return new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, System.getProperty("selectedText")).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
        }
        if (System.getProperty("sharedPicture") == null) return null;
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Phone.picture(picture))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /** Writes the screenshot and prints the visible texts. */
    private static void show(Activity activity, String name) throws Exception {
        File shot = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
        System.out.println("Visible texts:");
        for (View window : Host.windows()) for (View view : Host.views(window)) {
            if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
                CharSequence text = view instanceof EditText && ((EditText) view).length() == 0 ? ((EditText) view).getHint() : ((TextView) view).getText();
                if (text != null && text.length() > 0) System.out.println("  " + text.toString().replace("\n", " ⏎ "));
            }
        }
    }

    /** The windows on screen drawn one over another, dialogs where their gravity puts them. */
    private static Bitmap screen(Activity activity) {
        View base = activity.getWindow().getDecorView();
        int width = base.getWidth(), height = base.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View window : Host.windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            Rect at = new Rect();
            Gravity.apply(params.gravity == 0 ? Gravity.CENTER : params.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, width, height), params.x, params.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
