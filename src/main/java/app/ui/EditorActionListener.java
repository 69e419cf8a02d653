/*
 * Makes the keyboard search action act like a tap on the dialog's positive button.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final AlertDialog dialog;

    public EditorActionListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other editor actions return false, so their default handling still applies.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
        // performClick runs the same click listener that a tap would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return true;
    }
}
