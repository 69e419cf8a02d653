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
    public final void accept(Object obj) {
        String str = (String) obj;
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
                    if (!selectionController.released && selectionController.isSelectable(lookupItem) && !lookupItem.text.equals(str)) {
                        boolean z = lookupItem.isSentence;
                        boolean z2 = lookupItem.freeTranslation;
                        // Sentence items, or results that look like sentences, replace the whole
                        // selection and stop here.
                        if (z || LingoHelpers.looksLikeSentence(str)) {
                            selectionController.updateSelection(str, "", true, z2);
                            return;
                        }
                        String str2 = lookupItem.text;
                        String str3 = lookupItem.sentence;
                        // When the item's context sentence just repeats its word, the new string
                        // stands in as its own sentence. For example, word "run" with sentence
                        // "run" and a result of "runs" calls obtainTrack("runs", "runs", false,
                        // freeTranslation).
                        LookupItem lookupItemObtainTrack = selectionController.obtainTrack(str, str3.equals(str2) ? str : str3, false, z2);
                        selectionController.secondaryTrack = lookupItemObtainTrack;
                        selectionController.secondaryPending = true;
                        // Only a track with status 0 triggers a request, but onChanged runs in
                        // every case.
                        if (lookupItemObtainTrack.revision == 0) {
                            selectionController.requestTrack(lookupItemObtainTrack);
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
                    ((TextView) payload).setText(str);
                    return;
                }
                return;
        }
    }
}
