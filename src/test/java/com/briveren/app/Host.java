package com.briveren.app;

import app.ui.net.Endpoints;

import com.briveren.stubs.AndroidKeyStoreProvider;
import com.briveren.stubs.StandInServer;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's side for tests: installs the AndroidKeyStore stand-in and starts the stand-in server
 * once per Robolectric sandbox, with briveren.endpoints pointing at it.
 */
final class Host {
    private static MockWebServer server;

    static synchronized MockWebServer start() throws IOException {
        AndroidKeyStoreProvider.install();
        if (server == null) server = StandInServer.start(0);
        System.setProperty(Endpoints.PROPERTY, "http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** Runs the main looper while background threads work, until done holds; fails after 60 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** 16 kHz mono 16-bit little-endian PCM of text spoken by espeak-ng, resampled by sox. */
    static byte[] speech(String text) throws Exception {
        File wav = File.createTempFile("spoken", ".wav"), raw = File.createTempFile("spoken", ".raw");
        try {
            run("espeak-ng", "-v", "en-us", "-w", wav.getPath(), text);
            run("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", "-t", "raw", raw.getPath());
            return Files.readAllBytes(raw.toPath());
        } finally {
            wav.delete();
            raw.delete();
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) throw new IOException(command[0] + " failed");
    }

    /** Bytes of the last feed that the microphone has handed out. */
    static volatile int fed;

    /** Makes the microphone (Robolectric's AudioRecord) deliver pcm, then empty reads. */
    static void feed(byte[] pcm) {
        fed = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int n = Math.min(size, pcm.length - fed);
                if (n <= 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                System.arraycopy(pcm, fed, buffer, offset, n);
                fed += n;
                return n;
            }
        });
    }

    /** root and every view below it, in tree order. */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** The windows on screen, bottom first, as the window manager stacks them: by type, then by age. */
    static List<View> windows() {
        List<View> out = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) if (root.isShown()) out.add(root);
        out.sort(Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
        return out;
    }

    static View top() {
        List<View> all = windows();
        return all.get(all.size() - 1);
    }

    /** What shows this text or is described by it (the whole text, else a part of it, a button first) in the topmost window that has it. */
    static View find(String text) {
        List<View> all = windows();
        for (int w = all.size() - 1; w >= 0; w--) {
            View exact = null, partial = null;
            for (View view : views(all.get(w))) {
                if (!view.isShown()) continue;
                String shown = view instanceof TextView ? ((TextView) view).getText().toString()
                        : String.valueOf(view.getContentDescription());
                if (shown.equals(text) && (exact == null || !exact.isClickable() && view.isClickable())) exact = view;
                if (shown.contains(text) && (partial == null || !partial.isClickable() && view.isClickable())) partial = view;
            }
            if (exact != null || partial != null) return exact != null ? exact : partial;
        }
        throw new AssertionError("nothing on screen reads " + text);
    }

    /** Clicks what shows this text, or the nearest clickable view around it. */
    static void click(String text) {
        View target = find(text);
        // A row of a dialog's list is picked through its list, as a tap on it would.
        if (target.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
            ShadowLooper.idleMainLooper();
            return;
        }
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger's tap at this point of the screen, on the topmost window there. */
    static void tap(int x, int y) {
        List<View> all = windows();
        for (int w = all.size() - 1; w >= 0; w--) {
            View window = all.get(w);
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            if (x < at[0] || y < at[1] || x >= at[0] + window.getWidth() || y >= at[1] + window.getHeight()) continue;
            long now = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - at[0], y - at[1], 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x - at[0], y - at[1], 0));
            ShadowLooper.idleMainLooper();
            return;
        }
    }

    /** A finger going down on (or up from) the middle of this view. */
    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Scrolls what shows this text into view, as a finger would. */
    static void scroll(String text) {
        View target = find(text);
        target.requestRectangleOnScreen(new Rect(0, 0, target.getWidth(), target.getHeight()), true);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Types into the top window's field whose hint holds the words before "=" ("API Key=sk-…"),
     * else into its focused field, else its last one.
     */
    static void type(String text) {
        EditText field = null;
        int split = text.indexOf('=');
        for (View view : views(top())) {
            if (!(view instanceof EditText) || !view.isShown()) continue;
            CharSequence hint = ((EditText) view).getHint();
            if (split > 0 && hint != null && hint.toString().contains(text.substring(0, split))) {
                ((EditText) view).setText(text.substring(split + 1));
                return;
            }
            if (field == null || !field.isFocused()) field = (EditText) view;
        }
        if (field == null) throw new AssertionError("no text field on screen");
        field.setText(text);
    }

    private Host() {}
}
