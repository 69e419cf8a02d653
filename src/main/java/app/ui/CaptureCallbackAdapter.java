/*
 * Serves two callback interfaces, casting target to whichever type the called method needs. b
 * treats target as a CaptureService: if requestId still equals sessionId, it shows a toast and
 * resets the overlays. c passes requestId to the SideSheetBehavior and reports the command
 * handled.
 * b now lives in CaptureScreenshotCallback.
 */
package app.ui;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Shared callback: recognition failure for a CaptureService session (target
 * holds the service), or an accessibility command for a SideSheetBehavior
 * (target holds the behavior).
 */
public final class CaptureCallbackAdapter implements
        K.p_2 {
    public final Object target;
    public final int requestId;

    public CaptureCallbackAdapter(int requestId, Object target) {
        this.target = target;
        this.requestId = requestId;
    }

    /**
     * Always reports the command as handled.
     */
    @Override
    public boolean c(View view) {
        ((SideSheetBehavior) target).v(requestId);
        return true;
    }
}
