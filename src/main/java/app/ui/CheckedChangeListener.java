/*
 * Handles a checked-state change in one of two ways, chosen by mode: regenerating a share card,
 * or syncing a chip with its selection state. Showing the feedback device hint (mode 0) and saving
 * the automatic-update preference (mode 2) now live in FeedbackActivity and UpdateActivity. The target is cast to the type each mode expects, so the mode must match
 * the object passed in.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;
import com.briveren.app.ReviewShareActivity;

import checkable.ChipOwner;
import selection.SelectionState;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final KeyEvent.Callback target;

    public CheckedChangeListener(KeyEvent.Callback callback, int mode) {
        this.mode = mode;
        this.target = callback;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        KeyEvent.Callback callback = this.target;
        switch (this.mode) {
            case 1:
                ReviewShareActivity reviewShareActivity = (ReviewShareActivity) callback;
                // The saved URI is cleared before regeneration, so it never refers to a card built
                // with the old setting.
                reviewShareActivity.savedUri = null;
                reviewShareActivity.generateCard();
                return;
            default:
                Chip chip = (Chip) callback;
                ChipOwner chipOwner = chip.o;
                if (chipOwner != null) {
                    SelectionState selectionState = (SelectionState) ((androidx.lifecycle.B_2) chipOwner).g;
                    // Listeners are notified only when select or deselect reports a change, so a
                    // repeated event with the same state stays quiet.
                    if (z ? selectionState.select(chip) : selectionState.deselect(chip, selectionState.fallback)) {
                        selectionState.notifyChanged();
                    }
                }
                // A listener stored on the chip still receives the event afterwards.
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = chip.n;
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(compoundButton, z);
                    return;
                }
                return;
        }
    }
}
