/*
 * Runs one of two UpdateActivity actions chosen by mode, so one Runnable type can be posted for
 * either. Mode 0 calls checkForUpdate(null) on the activity's updater, and every other mode calls
 * installUpdate.
 */
package app.ui;

import com.briveren.app.UpdateActivity;

public final class UpdateRunnable implements Runnable {
    public final UpdateActivity activity;
    public final int mode;

    public UpdateRunnable(UpdateActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public final void run() {
        switch (mode) {
            case 0: {
                activity.updater.checkForUpdate(null);
                return;
            }
            default: {
                activity.installUpdate();
                return;
            }
        }
    }
}
