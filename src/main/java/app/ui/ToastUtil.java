/*
 * Shows a toast from any thread by posting an ActionRunnable, with the message and the application
 * context, to the main looper.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.ui.compat.ActionRunnable;

public abstract class ToastUtil {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static Toast toast;
    public static long lastShownAt;
    public static String lastMessage = "";

    public static void showToast(Context context, String str) {
        // Null, empty or whitespace-only messages are dropped before anything is posted.
        if (str == null || str.trim().isEmpty()) {
            return;
        }
        // The application context is used, so the posted work keeps no reference to the calling
        // activity.
        Context applicationContext = context.getApplicationContext();
        handler.post(new ActionRunnable(str, 5, applicationContext));
    }
}
