/*
 * Runs a one-shot step on click. The first click to find firedFlags[0] false sets it, saves the
 * activity's scroll position, dismisses the picker dialog and posts an AudioRecordTask with slot,
 * actions and count to the main handler. Later clicks do nothing.
 */
package app.ui;

import android.view.View;

import com.briveren.app.MainActivity;

/**
 * Runs the follow-up task only on the first click that sees the shared flag unset.
 */
public final class OnceClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Only element 0 is used, so listeners sharing one array fire once between them.
     */
    public final boolean[] firedFlags;
    public final int slot;
    public final Runnable[] actions;
    public final int count;

    public OnceClickListener(MainActivity activity, boolean[] firedFlags, int slot, Runnable[] actions, int count) {
        this.activity = activity;
        this.firedFlags = firedFlags;
        this.slot = slot;
        this.actions = actions;
        this.count = count;
    }

    @Override
    public final void onClick(View v) {
        MainActivity target = activity;
        if (!firedFlags[0]) {
            firedFlags[0] = true;
            target.saveScrollPosition();
            target.dismissPickerDialog();
            target.mainHandler.post(new AudioRecordTask(target, slot, actions, count));
        }
    }
}
