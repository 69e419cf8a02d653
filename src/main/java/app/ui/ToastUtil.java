/*
 * Shows a toast from any thread by posting the message and the application context to the main
 * looper, where show puts it up.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

public abstract class ToastUtil {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static Toast toast;
    public static long lastShownAt;
    public static String lastMessage = "";

    public static void showToast(Context context, String message) {
        // Null, empty or whitespace-only messages are dropped before anything is posted.
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        // The application context is used, so the posted work keeps no reference to the calling
        // activity.
        Context applicationContext = context.getApplicationContext();
        handler.post(() -> show(message, applicationContext));
    }

    private static void show(String message, Context context) {
        // Uptime rather than wall-clock time keeps the five-second window unaffected by
        // changes to the system clock.
        long uptimeMillis = SystemClock.uptimeMillis();
        // Skip repeating the same toast within five seconds
        if (!message.equals(ToastUtil.lastMessage) || uptimeMillis - ToastUtil.lastShownAt >= 5000) {
            // The previous toast is cancelled so a new one replaces it instead of
            // queueing, and the shared ToastUtil fields record this message and time for
            // the next check. Example: the same text shown at 10000 ms and requested again
            // at 13000 ms is skipped, but at 15000 ms, or with different text, it is
            // shown.
            Toast toast = ToastUtil.toast;
            if (toast != null) {
                toast.cancel();
            }
            Toast newToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            ToastUtil.toast = newToast;
            ToastUtil.lastMessage = message;
            ToastUtil.lastShownAt = uptimeMillis;
            newToast.show();
        }
    }
}
