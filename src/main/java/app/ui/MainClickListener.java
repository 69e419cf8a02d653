/*
 * Click handler for two MainActivity controls. Mode 0 toggles captureSwitch, and every other mode
 * opens the dictation dialog.
 */
package app.ui;

import android.view.View;

import com.briveren.app.MainActivity;

public final class MainClickListener implements View.OnClickListener {

    public final int mode;
    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (this.mode) {
            default: {
                activity.showDictationDialog();
                break;
            }
            case 0: {
                // The enabled check means this listener never flips a disabled switch.
                if (activity.captureSwitch.isEnabled()) {
                    activity.captureSwitch.toggle();
                }
                break;
            }
        }
    }
}
