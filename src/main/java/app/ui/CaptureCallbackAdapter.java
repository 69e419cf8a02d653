/*
 * Serves two callback interfaces, casting target to whichever type the called method needs. b
 * treats target as a CaptureService: if requestId still equals sessionId, it shows a toast and
 * resets the overlays. c passes requestId to the SideSheetBehavior and reports the command
 * handled.
 */
package app.ui;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.briveren.app.CaptureService;

/**
 * Shared callback: recognition failure for a CaptureService session (target
 * holds the service), or an accessibility command for a SideSheetBehavior
 * (target holds the behavior).
 */
public final class CaptureCallbackAdapter implements
        S0.c_2, K.p_2 {
    public final Object target;
    public final int requestId;

    public CaptureCallbackAdapter(int requestId, Object target) {
        this.target = target;
        this.requestId = requestId;
    }

    @Override
    public void b(Exception e) {
        CaptureService svc = (CaptureService) target;
        // Failures from an earlier session are ignored.
        if (requestId != svc.sessionId) return;
        ToastUtil.showToast(svc,
                "识别失败，请试试更清晰的截图");
        svc.resetOverlays();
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
