/*
 * Sets up the input once it is shown. The positive button checks the text, the keyboard search
 * action presses that same button, the field takes focus, and the keyboard is asked for on the
 * field's queue.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.function.Consumer;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final String initialText;
    public final Consumer onResult;
    public final Context context;

    public DialogShowListener(AlertDialog dialog, EditText input, String initialText, Consumer onResult, Context context) {
        this.dialog = dialog;
        this.input = input;
        this.initialText = initialText;
        this.onResult = onResult;
        this.context = context;
    }

    @Override public final void onShow(DialogInterface dialogInterface) {
        // submit dismisses only after the input validates, so invalid text leaves it open with an
        // error set on the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> submit());
        input.setOnEditorActionListener(new EditorActionListener(dialog));
        input.requestFocus();
        input.post(this::showKeyboard);
    }

    private void submit() {
        String value;
        try {
            value = LingoHelpers.validateTranslateInput(input.getText().toString());
        } catch (IOException ex) {
            input.setError(ex.getMessage());
            return;
        }
        dialog.dismiss();
        // The value is compared with the initial text after collapseSpaces; an
        // unchanged entry dismisses without calling the Consumer.
        if (!value.equals(LingoHelpers.collapseSpaces(initialText))) {
            onResult.accept(value);
        }
    }

    private void showKeyboard() {
        // The keyboard is requested only while the dialog is showing and the field is
        // still attached to a window; otherwise nothing happens.
        if (dialog.isShowing()) {
            if (!input.isAttachedToWindow()) return;

            InputMethodManager inputMethodManager = context.getSystemService(InputMethodManager.class);
            inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
