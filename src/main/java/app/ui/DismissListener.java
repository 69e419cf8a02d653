/*
 * Clears a VoiceQueryController's dialog reference when that dialog is dismissed. Kind 0 handles
 * the secondary dialog; any other kind handles the result dialog and also abandons the query in
 * progress.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final VoiceQueryController owner;
    public final d.f dialog;

    public DismissListener(VoiceQueryController owner, d.f dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                VoiceQueryController controller = owner;
                // The identity check leaves the field alone if it already points to a different
                // dialog.
                if (controller.secondaryDialog == this.dialog) controller.secondaryDialog = null;
                return;
            default:
                VoiceQueryController c = owner;
                if (c.resultDialog == this.dialog) {
                    c.resultDialog = null;
                    // requestId is advanced before the button reset and recorder cancel, so any
                    // result tagged with the old id no longer matches. resultAction runs only when
                    // a result had been shown, and the flag is cleared first.
                    c.requestId++;
                    c.resetButton();
                    c.audioRecorder.cancel();
                    if (c.resultShown) {
                        c.resultShown = false;
                        c.resultAction.run();
                    }
                }
        }
    }
}
