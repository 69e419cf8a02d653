/*
 * Pads the view by the current system-bar and keyboard insets so its content stays inside them,
 * then returns the insets as consumed.
 */
package app.ui;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/** 把系统安全区（状态栏 / 导航栏 / 输入法等）让开到内容之外。 */
public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // API 30 and later read typed insets for system bars and the IME together; older releases
        // fall back to the system-window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.ime();
            Insets safeInsets = insets.getInsets(mask);
            v.setPadding(safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom);
        } else {
            v.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
        }
        // Consumed insets stop further dispatch, so descendants do not pad a second time for the
        // same bars.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
    }
}
