/*
 * Sets up the input once it is shown. The positive button gets an ActionClickListener in mode 0,
 * the keyboard search action presses that same button, the field takes focus, and a LookupError in
 * mode 8 is posted to the field's queue.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.function.Consumer;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final d.f dialog;
    public final EditText input;
    public final String initialText;
    public final Consumer onResult;
    public final Context context;

    public DialogShowListener(d.f dialog, EditText input, String initialText, Consumer onResult, Context context) {
        this.dialog = dialog;
        this.input = input;
        this.initialText = initialText;
        this.onResult = onResult;
        this.context = context;
    }

    @Override public final void onShow(DialogInterface i) {
        // Mode 0 dismisses only after the input validates, so invalid text leaves it open with an
        // error set on the field.
        dialog.i(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener(input, dialog, initialText, onResult, 0));
        input.setOnEditorActionListener(new EditorActionListener(dialog));
        input.requestFocus();
        input.post(new LookupError(dialog, input, context, 8));
    }
}
