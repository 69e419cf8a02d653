/*
 * Handles a click on a result button in one of two modes. In copy mode it puts the entry's second
 * field on the clipboard as plain text. In save mode it stores the entry in the vocabulary
 * database with a source label that includes the translation direction. The button's text always
 * changes to show the outcome, and in save mode the button is also disabled.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import core.TranslationResult;

public final class CopyOrSaveClickListener implements View.OnClickListener {

    public final LookupResultCallback holder;
    /**
     * True selects the clipboard copy. False selects saving to the vocabulary database.
     */
    public final boolean copyOnly;
    public final StringRecord entry;
    public final MaterialButton button;
    public final String sourceLabel;
    public final TranslationResult direction;

    public CopyOrSaveClickListener(LookupResultCallback holder, boolean copyOnly, StringRecord entry, MaterialButton button, String sourceLabel, TranslationResult Hrz) {
        this.holder = holder;
        this.copyOnly = copyOnly;
        this.entry = entry;
        this.button = button;
        this.sourceLabel = sourceLabel;
        this.direction = Hrz;
    }

    @Override
    public final void onClick(View view) {
        VoiceQueryController listener = holder.host;
        TextView mButton = button;
        // Copy mode leaves the button enabled, so it can be clicked again.
        if (copyOnly) {
            Context contextX = listener.context;
            String clipAPK = "clipboard";
            ClipboardManager clipboardiPK = (ClipboardManager) contextX.getSystemService(clipAPK);
            String varSourceWord = "整句译文";
            // Only the entry's second field is copied, under a fixed clip label.
            String varSourceSentence = entry.second;
            ClipData clipWord = ClipData.newPlainText(varSourceWord, varSourceSentence);

            clipboardiPK.setPrimaryClip(clipWord);
            mButton.setText("已复制 ✓");
        } else {
            VocabularyDatabase vocabularyDatabase = listener.vocabulary;
            String word = entry.first;
            StringRecord break_word = entry;
            String sentence_trnslate = break_word.second;
            String exmAPI = entry.third;
            String scores = entry.note;
            String UserInputString = sourceLabel;
            String seperated = " · ";
            StringBuilder contentBuilder = new StringBuilder();
            // The stored source is sourceLabel, " · ", and a direction label chosen by
            // direction.toEnglish. For example, sourceLabel "Camera" with toEnglish true gives
            // "Camera · 中译英".
            StringBuilder inputStringBuilder = contentBuilder.append(UserInputString).append(seperated);

            boolean chineseDes = direction.toEnglish;
            String exceptMainMeaning;
            if (chineseDes) {
                exceptMainMeaning = "中译英";
            } else {
                exceptMainMeaning = "英译中";
            }

            UserInputString = inputStringBuilder.append(exceptMainMeaning).toString();
            // saveWord's boolean decides which text the button shows: a success label when true,
            // an already-in-word-book label when false.
            boolean saved = vocabularyDatabase.saveWord(word, sentence_trnslate, exmAPI, scores, UserInputString);

            // The |= only ever sets resultShown to true; a failed save never clears it.
            listener.resultShown |= saved;

            CharSequence meaning = "已在生词本 ✓";
            if (saved) {
                meaning = "已加入 ✓";
            }

            mButton.setText(meaning);
            // The button is disabled whether or not the save reported a new entry.
            mButton.setEnabled(false);
        }
    }
}
