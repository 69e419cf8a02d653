/*
 * Runs cleanup when a dialog is dismissed, with the action picked by a mode fixed at construction.
 * target and extra hold the objects that mode needs and are cast to match. Mode 0 ends a voice
 * query, 1 stops speech and drops a comparison dialog, 2 clears a text field and closes a held
 * dialog, and any other mode closes a held dialog and stops a TranslationClient.
 */
package app.ui;

import android.content.DialogInterface;

import com.google.android.material.textfield.TextInputEditText;
import com.briveren.app.MainActivity;

import dialog.BaseDialog;
import dialog.ModalDialog;
import sheet.BottomDialog;

public final class DismissListener2 implements DialogInterface.OnDismissListener {

    public final int mode;

    public final Object target;

    public final Object extra;

    public DismissListener2(Object obj, int i, Object obj2) {
        this.mode = i;
        this.target = obj;
        this.extra = obj2;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                VoiceQueryController voiceQueryController = (VoiceQueryController) this.target;
                // State is cleared only if the controller still points at this dialog, so
                // dismissing an older dialog after a newer one opened does not tear the newer one
                // down.
                if (voiceQueryController.dialog == ((BottomDialog) this.extra)) {
                    voiceQueryController.dialog = null;
                    voiceQueryController.awaitingPermission = false;
                    voiceQueryController.cancelRequest();
                }
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.speechSynthesizer.stop();
                // The same identity check keeps a newer comparison dialog referenced, although
                // speech is stopped in either case.
                if (mainActivity.comparisonDialog == ((ModalDialog) this.extra)) {
                    mainActivity.comparisonDialog = null;
                }
                return;
            case 2:
                ((TextInputEditText) this.target).setText("");
                // The dialog is kept in a one-element array so it can be filled in after this
                // listener exists. A slot that is still null is skipped.
                BaseDialog shownDialog = ((ModalDialog[]) this.extra)[0];
                if (shownDialog != null) {
                    shownDialog.dismiss();
                    return;
                }
                return;
            default:
                BaseDialog openDialog = ((ModalDialog[]) this.target)[0];
                if (openDialog != null) {
                    openDialog.dismiss();
                }
                ((TranslationClient) this.extra).stop();
                return;
        }
    }
}
