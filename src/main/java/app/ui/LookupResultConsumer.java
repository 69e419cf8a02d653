/*
 * Applies a looked-up string in one of two ways chosen by kind. Kind 0 feeds it into a WordPanel's
 * selection as either a sentence or a secondary track. Any other kind writes it into a TextView,
 * but only while the BottomDialog target is still showing.
 */
package app.ui;

import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.function.Consumer;

public final class LookupResultConsumer implements Consumer {
    public final int kind;
    public final Object target;
    public final Object payload;

    public LookupResultConsumer(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void accept(Object value) {
        String text = (String) value;
        switch (kind) {
            case 0:
                WordPanel wordPanel = (WordPanel) target;
                SelectionController selectionController = wordPanel.state;
                LookupItem lookupItem = (LookupItem) payload;
                // hasSelection is cleared whenever the item is still selectable, even if the
                // result then turns out to match the original word.
                if (selectionController.isSelectable(lookupItem)) {
                    wordPanel.hasSelection = false;
                    // The selectability check is repeated here together with released. A result
                    // equal to the item's word changes nothing.
                    if (!selectionController.released && selectionController.isSelectable(lookupItem) && !lookupItem.text.equals(text)) {
                        boolean isSentence = lookupItem.isSentence;
                        boolean freeTranslation = lookupItem.freeTranslation;
                        // Sentence items, or results that look like sentences, replace the whole
                        // selection and stop here.
                        if (isSentence || LingoHelpers.looksLikeSentence(text)) {
                            selectionController.updateSelection(text, "", true, freeTranslation);
                            return;
                        }
                        String word = lookupItem.text;
                        String sentence = lookupItem.sentence;
                        // When the item's context sentence just repeats its word, the new string
                        // stands in as its own sentence. For example, word "run" with sentence
                        // "run" and a result of "runs" calls obtainTrack("runs", "runs", false,
                        // freeTranslation).
                        LookupItem track = selectionController.obtainTrack(text, sentence.equals(word) ? text : sentence, false, freeTranslation);
                        selectionController.secondaryTrack = track;
                        selectionController.secondaryPending = true;
                        // Only a track with status 0 triggers a request, but onChanged runs in
                        // every case.
                        if (track.revision == 0) {
                            selectionController.requestTrack(track);
                        }
                        selectionController.onChanged.run();
                        return;
                    }
                    return;
                }
                return;
            default:
                // Results that arrive after the dialog has closed are ignored.
                if (((BottomSheetDialog) target).isShowing()) {
                    ((TextView) payload).setText(text);
                    return;
                }
                return;
        }
    }
}
