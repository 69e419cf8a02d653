/*
 * Shows a short toast and skips a message that matches the last one displayed within five seconds.
 * Each call hops to the main thread, where the dedupe state and the current toast are read and
 * written.
 */
package com.briveren.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

/** Shows short toast notices and suppresses a repeat of the same message within five seconds. */
final class AppNotice {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Toast current;
    private static String last = "";
    private static long lastAt;

    static void show(Context context, String message) {
        if (message == null || message.trim().isEmpty()) return;
        Context app = context.getApplicationContext();
        // Posting to the main looper makes toast creation and the shared static fields run on the
        // main thread.
        main.post(() -> {
            long now = SystemClock.uptimeMillis();
            // The window counts from the last display: the same text at 1000 ms and 4000 ms shows
            // once, and again at 6500 ms.
            if (message.equals(last) && now - lastAt < 5000) return;
            // Cancelling the old toast lets a new message replace it at once.
            if (current != null) current.cancel();
            current = Toast.makeText(app, message, Toast.LENGTH_SHORT);
            last = message; lastAt = now; current.show();
        });
    }

    private AppNotice() { }
}
