/*
 * Acts as the capture service's WordPanel listener. When asked to show words, it closes any open
 * dialog and opens an edit dialog for the word. The status card and hint overlay stay hidden while
 * the dialog is up. If the dialog cannot be shown, those views are put back and a message is set
 * instead. close does nothing.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.briveren.app.CaptureService;

public final class EditorResultListener implements WordPanelListener {
    public final CaptureService service;

    public EditorResultListener(CaptureService service) {
        this.service = service;
    }

    @Override
    public void showWords(String word, boolean multiWord, LookupResultConsumer onResult) {
        CaptureService service = this.service;
        // Only one dialog is kept in service.dialog; the previous one is closed first.
        if (service.dialog != null) {
            service.dialog.dismiss();
        }

        LinearLayout statusLayout = service.statusLayout;
        WordPickOverlay hintView = service.hintView;
        WordPanel panel = service.wordPanel;

        AlertDialog dialog = LingoHelpers.showEditDialog(service, word, multiWord, true, new GuardedConsumer(service, statusLayout, panel, onResult));
        service.dialog = dialog;

        // The dismiss listener receives the same views that are hidden below.
        dialog.setOnDismissListener(new CaptureDismissListener(service, dialog, statusLayout, hintView));

        if (statusLayout != null) {
            statusLayout.setVisibility(View.GONE);
        }
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }

        // On a show failure the dialog reference is cleared, so a later call does not try to
        // dismiss it again.
        try {
            dialog.show();
        } catch (RuntimeException e) {
            dialog.dismiss();
            service.dialog = null;
            if (statusLayout != null) {
                statusLayout.setVisibility(View.VISIBLE);
            }
            // The hint overlay is restored only if the service still holds the same instance, so
            // an overlay swapped in meanwhile is left untouched.
            if (service.hintView == hintView && hintView != null) {
                hintView.setVisibility(View.VISIBLE);
            }
            service.setLabel("暂时无法打开修改，请重试");
        }
    }

    @Override
    public void close() {
    }

}
