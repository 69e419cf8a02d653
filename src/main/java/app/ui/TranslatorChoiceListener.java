/*
 * Handles a pick in a choice dialog. It stores the index in a shared one-element array, shows the
 * chosen label with a trailing arrow on the button, runs the form callback, resets the hint and
 * closes the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import StringHelpers.StringAppender;

import com.google.android.material.button.MaterialButton;

public final class TranslatorChoiceListener implements DialogInterface.OnClickListener {
    public final int[] selectionIndexes;
    public final MaterialButton choiceButton;
    public final String[] choiceLabels;
    public final ProviderFormUpdater selectionCallback;
    public final TextView hintView;

    public TranslatorChoiceListener(int[] selectionIndexes, MaterialButton choiceButton, String[] choiceLabels, ProviderFormUpdater selectionCallback, TextView textView) {
        this.selectionIndexes = selectionIndexes;
        this.choiceButton = choiceButton;
        this.choiceLabels = choiceLabels;
        this.selectionCallback = selectionCallback;
        this.hintView = textView;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int i) {
        // Anyone holding the same array can read the choice later. An index outside choiceLabels
        // throws on the label lookup after the index has already been stored.
        this.selectionIndexes[0] = i;
        MaterialButton materialButton = this.choiceButton;
        String label = StringAppender.concat(new StringBuilder(), this.choiceLabels[i], "  ›");
        materialButton.setText(label);
        this.selectionCallback.run();
        this.hintView.setText("保存后启用当前服务。没有 Key 时使用免费翻译。");
        dialog.dismiss();
    }
}
