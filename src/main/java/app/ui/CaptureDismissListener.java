/*
 * Runs when a capture dialog closes. It clears service.dialog only if the service still points at
 * this dialog. It shows the panel and hint view again only if the service still holds those same
 * instances, so closing an older dialog cannot clear or reveal views that belong to a newer one.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.briveren.app.CaptureService;

public final class CaptureDismissListener implements DialogInterface.OnDismissListener {
    public final CaptureService service;
    public final AlertDialog expectedOwner;
    public final LinearLayout panel;
    public final WordPickOverlay anchorView;

    public CaptureDismissListener(CaptureService service, AlertDialog owner, LinearLayout panel, WordPickOverlay anchorView) {
        this.service = service;
        this.expectedOwner = owner;
        this.panel = panel;
        this.anchorView = anchorView;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        CaptureService captureService = service;
        if (captureService.dialog == expectedOwner) {
            captureService.dialog = null;
        }
        if (captureService.statusLayout == panel) {
            if (panel != null) {
                // The null check covers the case where both the service field
                // and the stored panel are null.
                panel.setVisibility(View.VISIBLE);
            }
        }
        if (captureService.hintView == anchorView) {
            if (anchorView != null) {
                anchorView.setVisibility(View.VISIBLE);
            }
        }
    }
}
