/*
 * Reacts to a dialog closing in one of three ways, chosen by mode. It can clear an input and close
 * a companion dialog, reset a word panel and release the activity's dialog references, or release
 * a picker reference. Activity fields are cleared only when they still point at the closing
 * dialog, so a dialog opened in its place keeps its reference.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import com.briveren.app.MainActivity;

import sheet.BottomDialog;
import dialog.AlertDialog;
import dialog.Dialog2;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int mode;
    public final KeyEvent.Callback target;
    public final Object payload;
    public final Object extra;

    public DismissHandler(int mode, KeyEvent.Callback target, Object payload, Object extra) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        Object obj = this.extra;
        Object obj2 = this.payload;
        KeyEvent.Callback callback = this.target;
        switch (this.mode) {
            case 0:
                ((EditText) callback).setText("");
                // The dialog is read from a one-element array at dismiss time, so it sees whatever
                // was stored there after this handler was built.
                Dialog2 dialog2 = ((AlertDialog[]) obj2)[0];
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
                ((Runnable) obj).run();
                return;
            case 1:
                int i = MainActivity.defaultTab;
                MainActivity mainActivity = (MainActivity) callback;
                mainActivity.getClass();
                ((WordPanel) obj2).reset();
                if (mainActivity.translationDialog == ((AlertDialog) obj)) {
                    mainActivity.translationDialog = null;
                    Dialog2 dialog22 = mainActivity.secondaryDialog;
                    if (dialog22 != null) {
                        // The secondary dialog is closed and forgotten only together with the
                        // matching translation dialog.
                        dialog22.dismiss();
                        mainActivity.secondaryDialog = null;
                        return;
                    }
                    return;
                }
                return;
            default:
                MainActivity mainActivity2 = (MainActivity) callback;
                if (mainActivity2.pickerDialog == ((BottomDialog) obj2)) {
                    mainActivity2.pickerDialog = null;
                }
                // uiVersion is bumped only when the shared flag was left unset.
                if (!((boolean[]) obj)[0]) {
                    mainActivity2.uiVersion++;
                    return;
                }
                return;
        }
    }
}
