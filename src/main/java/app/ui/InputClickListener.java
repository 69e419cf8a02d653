/*
 * Handles the confirm click of a text-input dialog in one of three modes, each reading the trimmed
 * field text. Mode 0 checks a sentence and opens the word detail dialog, mode 1 replaces the
 * activity's custom text, and any other mode starts a text lookup. Input that fails the first
 * check puts an error on the field and keeps the dialog open.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import com.briveren.app.MainActivity;

import java.io.IOException;

public final class InputClickListener implements View.OnClickListener {
    public final d.f dialog;
    public final EditText inputField;
    public final MainActivity activity;
    public final int mode;

    public InputClickListener(int mode, EditText inputField, MainActivity activity, d.f dialog) {
        this.mode = mode;
        this.activity = activity;
        this.inputField = inputField;
        this.dialog = dialog;
    }

    @Override public final void onClick(View view) {
        MainActivity activity = this.activity;
        d.A_2 dialog = this.dialog;
        EditText inputField = this.inputField;
        switch (mode) {
            case 0: {
                int defaultTab = MainActivity.defaultTab;
                String inputSentence = inputField.getText().toString().trim();
                String sentence;
                try {
                    // A rejected sentence arrives as an IOException, and its message becomes the
                    // field's error.
                    sentence = LingoHelpers.validateTranslateInput(inputSentence);
                } catch (IOException e) {
                    inputField.setError(e.getMessage());
                    return;
                }
                // From here on the dialog is gone, so a failure in the second check is shown in a
                // separate styled dialog instead of on the field.
                dialog.dismiss();
                boolean looksNatural = LingoHelpers.looksLikeSentence(sentence);
                String normalizedEnglish;
                try {
                    normalizedEnglish = LingoHelpers.validateTranslateInput(sentence);
                } catch (IOException e) {
                    TranslationDialog styledDialog = LingoHelpers.createStyledDialog(activity);
                    styledDialog.addHeader("暂时无法完成");
                    String message = e.getMessage();
                    ((d.b)styledDialog.params).f = message;
                    styledDialog.setPositiveAction("知道了", null);
                    styledDialog.show();
                    return;
                }
                // The shown text falls back to normalizedEnglish only when the checked sentence is
                // empty; the second argument is a fixed source label.
                activity.showWordDetailDialog(
                        sentence.isEmpty() ? normalizedEnglish : sentence,
                        "\u624b\u52a8\u8f93\u5165",
                        normalizedEnglish,
                        sentence,
                        looksNatural
                );
                return;
            }
            case 1: {
                int defaultTab = MainActivity.defaultTab;
                String extractedText = inputField.getText().toString().trim();
                // Text that is blank, or from which extractWords finds no words, is refused before
                // any activity state changes.
                if (extractedText.isEmpty() || LingoHelpers.extractWords(extractedText).isEmpty()) {
                    inputField.setError("请输入英文内容");
                    return;
                }
                dialog.dismiss();
                // Recording state is reset and sentenceIndex set to 0, so the activity starts
                // again from the first sentence of the new text.
                activity.resetRecordingState();
                activity.sentenceIndex = 0;
                // The stored text is capped at 2000 characters: a 2500-character paste keeps its
                // first 2000, and a 300-character one is kept whole.
                int maxLength = Math.min(2000, extractedText.length());
                activity.customText = extractedText.substring(0, maxLength);
                activity.recordingNotice = "";
                activity.renderScreen();
                return;
            }
            default: {
                int defaultTab = MainActivity.defaultTab;
                String wordInput = inputField.getText().toString().trim();
                if (LingoHelpers.extractWords(wordInput).isEmpty()) {
                    inputField.setError("请输入英文");
                    return;
                }
                dialog.dismiss();
                // The whole trimmed input is passed on, not only the words that extractWords
                // found.
                activity.startTextLookup(wordInput, "\u624b\u52a8\u8f93\u5165");
                return;
            }
        }
    }
}
