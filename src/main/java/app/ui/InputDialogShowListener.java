/*
 * When the dialog is shown, replaces the click handler of its button i(-1) with an
 * InputClickListener built from the same EditText, activity and dialog. Mode 0 passes kind 1, and
 * every other mode passes kind 0.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.briveren.app.MainActivity;

public final class InputDialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final d.f dialog;
    public final EditText input;
    public final MainActivity activity;
    public InputDialogShowListener(int mode, EditText input, MainActivity owner,
                   d.f dialog) {
        this.mode = mode;
        this.activity = owner;
        this.dialog = dialog;
        this.input = input;
    }

    /**
     * The listener is attached in onShow because it must be set on the dialog's button after the
     * dialog is shown.
     */
    @Override public final void onShow(DialogInterface ignored) {
        EditText password = input;
        d.f alertDialog = dialog;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                int generation = MainActivity.defaultTab;
                activity.getClass();
                alertDialog.i(-1).setOnClickListener(
                    new InputClickListener(1, password, activity, alertDialog));
                break;
            default:
                generation = MainActivity.defaultTab;
                activity.getClass();
                alertDialog.i(-1).setOnClickListener(
                    new InputClickListener(0, password, activity, alertDialog));
                break;
        }
    }
}
