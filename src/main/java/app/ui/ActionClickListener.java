/*
 * Click handler whose mode selects one of four actions, and the four Object slots hold different
 * things in each mode. Mode 0 validates a translate input and passes a changed value to a
 * Consumer. Modes 1 and 2 add a word to the vocabulary database under a list label chosen by
 * level, then disable the control that triggered it. Mode 3 saves an AI key entered in a field.
 * Mode 0 now lives in DialogShowListener.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.briveren.app.MainActivity;


public final class ActionClickListener implements View.OnClickListener {

    public final KeyEvent.Callback target;

    @Override
    public final void onClick(View view) {
        // This label is shown when saveWord returns false; a true result replaces it with the
        // "added" label.
        Object alreadyText = "已在生词本 ✓";
        switch (this.mode) {
            case 1 -> {
                VocabularyDatabase db = ((MainActivity) this.target).wordDatabase;
                    WordEntry wordEntry = (WordEntry) this.dialog;
                    // Mode 1 is built by the generic constructor, so dialog holds the WordEntry
                    // and payload holds the button. A level of "cet4" picks the first list label,
                    // and any other value picks the second.
                    boolean saved = db.saveWord(wordEntry.text, wordEntry.language, "", wordEntry.source, ((String) this.level).equals("cet4") ? "四级词汇表" : "六级词汇表");
                    TextView button = (MaterialButton) this.payload;
                    if (saved) {
                        alreadyText = "已加入 ✓";
                    }
                    button.setText((CharSequence) alreadyText);
                    button.setEnabled(false);
            }
            case 2 -> {
                VocabularyDatabase db = ((MainActivity) this.target).wordDatabase;
                    WordEntry wordEntry = (WordEntry) this.payload;
                    boolean saved = db.saveWord(wordEntry.text, wordEntry.language, "", wordEntry.source, ((String) this.level).equals("cet4") ? "四级词汇表" : "六级词汇表");
                    d.f dialogInstance = (d.f) this.dialog;
                    if (saved) {
                        alreadyText = "已加入 ✓";
                    }
                    // Mode 2 shows the outcome on the view returned by i(BUTTON_POSITIVE) and
                    // disables it, so this entry cannot be submitted twice.
                    dialogInstance.i(DialogInterface.BUTTON_POSITIVE).setText((CharSequence) alreadyText);
                    dialogInstance.i(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
            default -> {
                AiPrefStore store = (AiPrefStore) this.payload;
                    EditText input = (EditText) this.target;
                    d.f dialog2 = (d.f) this.dialog;
                    MainActivity a = (MainActivity) this.level;
                    try {
                        String enteredKey = input.getText().toString();
                        // The entered text is saved as the key for slot 1, together with that
                        // slot's current model; the field is then cleared before dismiss.
                        store.saveAiConfig(1, store.getModel(1), enteredKey, false);
                        input.setText("");
                        dialog2.dismiss();
                        // Tab 3 is redrawn only while it is selected.
                        if (a.selectedTab == 3) a.renderScreen();

                    } catch (Exception ex) {
                        // Any exception keeps the input open and shows the exception's message on
                        // the field, or a generic retry message when the message is null.
                        String msg = ex.getMessage();
                        input.setError(msg != null ? msg : "配置未保存，请重试");

                    }
            }
        }
    }

    /**
     * Generic constructor, used for modes 0 and 1. The caller must pass objects that match the
     * casts of the chosen mode.
     */
    public ActionClickListener(KeyEvent.Callback obj, Object obj2, String str, Object obj3, int i) {
        this.mode = i;
        this.target = obj;
        this.dialog = obj2;
        this.level = str;
        this.payload = obj3;
    }

    public final int mode;
    public final Object dialog;
    public final Object level;
    public final Object payload;

    public ActionClickListener(MainActivity activity, WordEntry entry, String level, d.f dialog) {
        this.mode = 2;
        this.target = activity;
        this.payload = entry;
        this.level = level;
        this.dialog = dialog;
    }

    public ActionClickListener(MainActivity activity, AiPrefStore store, EditText input, d.f dialog) {
        this.mode = 3;
        this.level = activity;
        this.payload = store;
        this.target = input;
        this.dialog = dialog;
    }
}
