/*
 * Handles a checked-state change in one of four ways, chosen by mode: showing or hiding a text
 * view, regenerating a share card, saving the automatic-update preference, or syncing a chip with
 * its selection state. The target is cast to the type each mode expects, so the mode must match
 * the object passed in.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.briveren.app.FeedbackActivity;
import com.briveren.app.ReviewShareActivity;
import com.briveren.app.UpdateActivity;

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
            case 0:
                int i = FeedbackActivity.NO_FLAGS;
                ((TextView) callback).setVisibility(z ? 0 : 8);
                return;
            case 1:
                ReviewShareActivity reviewShareActivity = (ReviewShareActivity) callback;
                // The saved URI is cleared before regeneration, so it never refers to a card built
                // with the old setting.
                reviewShareActivity.savedUri = null;
                reviewShareActivity.generateCard();
                return;
            case 2:
                ((UpdateActivity) callback).updater.prefs.edit().putBoolean("automatic", z).apply();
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
