/*
 * Empties the given EditText whenever its dialog is dismissed, whatever the cause, so typed text
 * does not stay in the field after the dialog closes.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

public final class DismissClearListener implements DialogInterface.OnDismissListener {
    public final EditText editor;

    public DismissClearListener(EditText editText) {
        editor = editText;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        editor.setText("");
    }
}
