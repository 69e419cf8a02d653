/*
 * Handles two kinds of taps on MainActivity chosen by mode. Mode 0 opens a detail dialog for the
 * ReviewItem in payload. Any other mode starts a word review round for the current deck, or
 * disables the MaterialButton in payload when nothing is left to review. The dialog's read-aloud
 * and delete buttons delegate to ReviewItemDialogClickListener modes 0 and 1 with the same item.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.briveren.app.MainActivity;

import java.util.ArrayList;

public final class SentenceClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object payload;

    public SentenceClickListener(MainActivity mainActivity, Object payload, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.payload = payload;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String message;
        int mode = this.mode;
        Object payload = this.payload;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                int defaultTab = MainActivity.defaultTab;
                TranslationDialog createStyledDialog = LingoHelpers.createStyledDialog(mainActivity);
                ReviewItem reviewItem = (ReviewItem) payload;
                createStyledDialog.addHeader(reviewItem.title);
                // The note leads the message only when it is non-empty, so an item without one
                // starts directly with its body. For example, body "A" and detail "B" give
                // "A\n\nB".
                if (!reviewItem.note.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(reviewItem.note);
                    sb.append("\n\n");
                    sb.append(reviewItem.body);
                    sb.append("\n\n");
                    sb.append(reviewItem.detail);
                    message = sb.toString();
                } else {
                    message = reviewItem.body + "\n\n" + reviewItem.detail;
                }
                d.b alertParams = (d.b) createStyledDialog.params;
                alertParams.f = message;
                createStyledDialog.setPositiveAction("朗读原句", new ReviewItemDialogClickListener(mainActivity, reviewItem, 0));
                ReviewItemDialogClickListener dialogClickListener2 = new ReviewItemDialogClickListener(mainActivity, reviewItem, 1);
                // The delete label and its listener are written straight into params fields k and
                // l, beside the positive and negative actions.
                alertParams.k = "删除";
                alertParams.l = dialogClickListener2;
                createStyledDialog.setNegativeAction("关闭", null);
                createStyledDialog.show();
                return;
            default:
                VocabularyDatabase vocabularyDatabase = mainActivity.wordbookStore;
                String deckName = mainActivity.deckName;
                // Words from listProgressWords(2, ...) come first. They are copied into a new
                // list, so the additions below do not alter the list the store returned.
                ArrayList arrayList = new ArrayList(vocabularyDatabase.listProgressWords(2, deckName, ""));
                ArrayList<WordProgressKey> listProgressWords = vocabularyDatabase.listProgressWords(1, deckName, "");
                // Caps the batch at 20. For example, 15 words from the first list and 10 from the
                // second give 15 plus the first 5 of the second, 20 in all. With 25 in the first
                // list, the batch is trimmed to 20 and the loop adds nothing.
                if (arrayList.size() > 20) {
                    arrayList = new ArrayList(arrayList.subList(0, 20));
                }
                for (WordProgressKey wordProgressKey : listProgressWords) {
                    if (arrayList.size() >= 20) {
                        break;
                    }
                    arrayList.add(wordProgressKey);
                }
                // An empty batch means both lists were empty, so the button is disabled with a
                // finished message instead of opening a review.
                if (arrayList.isEmpty()) {
                    TextView materialButton = (MaterialButton) payload;
                    materialButton.setText("本轮学习已完成");
                    materialButton.setEnabled(false);
                    return;
                }
                // Review starts at index 0 with a QuizSession sized to the batch and bound to the
                // same deck.
                mainActivity.showWordReviewCard(mainActivity.deckName, arrayList, 0, new QuizSession(arrayList.size(), mainActivity.deckName));
                return;
        }
    }
}
