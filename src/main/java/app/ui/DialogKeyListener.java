/*
 * Handles the back key for a WordPanel dialog in order of priority: it first clears a pending
 * secondary state, then either dismisses the dialog or returns the panel to its selection view.
 * Only key-up events that are not canceled act, and every back event is consumed.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final WordPanel owner;
    public final AlertDialog dialog;

    public DialogKeyListener(WordPanel panel, AlertDialog alertDialog) {
        owner = panel;
        dialog = alertDialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        // Consuming the key-down and canceled events stops the dialog from handling back itself.
        if (event.getAction() != KeyEvent.ACTION_UP || event.isCanceled()) return true;
        WordPanel panel = owner;
        if (panel.state.preferSecondary && panel.state.secondaryPending) {
            SelectionController state = panel.state;
            panel.cancelPending();
            state.secondaryPending = false;
            state.onChanged.run();
        } else if (panel.hasSelection || panel.state.sessionId.isEmpty()) {
            dialog.dismiss();
        } else {
            panel.hasSelection = true;
            panel.cancelPending();
            panel.refresh();
        }
        return true;
    }
}
