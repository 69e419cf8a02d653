/*
 * Runs small deferred callbacks that each carry one int. The constructor stores target, int value
 * and tag, and run() casts the target according to the tag. Several cases treat the int as a
 * generation or job number captured when the callback was scheduled. They act only if it still
 * matches the target's current number, so a stale timeout does nothing. Tag 1 (a replaced
 * playback), tag 3 (the transcription timeout) and tag 4 (the capture duration) now live in
 * AudioSequencePlayer, VideoAudioService and VideoWordsActivity.
 */
package app.ui.compat;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.briveren.app.ReviewShareActivity;

/** Runs one of several deferred actions that carry an int argument, selected by {@code tag}. */
public final class CallbackRunnable implements Runnable {
    public final int tag;
    public final Object target;
    public final int index;

    /**
     * The argument order is target, index, tag. The default branch covers every tag other than 0
     * to 4.
     */
    public CallbackRunnable(Object target, int index, int tag) {
        this.tag = tag;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (tag) {
            case 0:
                ((ValueReceiver) target).setValue(index);
                return;
            case 2:
                ReviewShareActivity reviewShareActivity = (ReviewShareActivity) target;
                // Reports a card-generation failure only when the screen is alive and no newer
                // attempt has started, then re-enables the save button as a retry.
                if (!reviewShareActivity.destroyed && index == reviewShareActivity.generation) {
                    reviewShareActivity.statusText.setText("学习卡未能生成，点击重试即可。");
                    reviewShareActivity.cardReady = false;
                    reviewShareActivity.refreshButtons();
                    reviewShareActivity.saveButton.setText("重新生成");
                    reviewShareActivity.saveButton.setEnabled(true);
                    return;
                }
                return;
            default:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) target;
                // Nothing happens when no view is returned.
                View view = (View) sideSheetBehavior.p.get();
                if (view != null) {
                    sideSheetBehavior.y(view, index, false);
                    return;
                }
                return;
        }
    }
}
