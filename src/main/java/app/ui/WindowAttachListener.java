/*
 * Reacts to a view joining or leaving a window, with behavior chosen by kind. Kind 0 only acts on
 * attach, and other kinds only act on detach, where they reset the WordPanel target.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import com.briveren.app.CaptureService;

public final class WindowAttachListener implements View.OnAttachStateChangeListener {
    public final int kind;
    public final Object target;

    public WindowAttachListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        switch (kind) {
            case 0 -> {
                // Three things must all hold: the attached view is the service's current bubble,
                // the service is the live instance, and the private preference "floating" is true.
                if (((CaptureService)this.target).bubble == view && CaptureService.instance == ((CaptureService)this.target) && ((CaptureService)this.target).getSharedPreferences("accessibility_capture", Context.MODE_PRIVATE).getBoolean("floating", false)) {
                    ((CaptureService)this.target).floating = false;
                    CaptureService.running = true;
                    ((CaptureService)this.target).handler.removeCallbacks(((CaptureService)this.target).stopInactive);
                    Runnable readyCallback = CaptureService.onChange;
                    if (readyCallback != null) readyCallback.run();
                }
            }
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        switch (kind) {
            case 0 -> {
            }
            default -> ((WordPanel)target).release();
        }
    }
}
