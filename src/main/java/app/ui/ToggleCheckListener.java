/*
 * Handles check changes for two switches on MainActivity, chosen by mode. Mode 0 turns screen
 * capture on or off. Any other mode stores the "enabled" preference and redraws the current tab,
 * keeping its scroll position.
 */
package app.ui;

import android.widget.CompoundButton;
import android.widget.ScrollView;

import com.briveren.app.CaptureService;
import com.briveren.app.MainActivity;

public final class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final MainActivity activity;

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.mode) {
            case 0 -> {
                MainActivity activity = this.activity;
                    // Changes made while syncingToggle is set are ignored, so only changes made
                    // outside that window start or stop capture.
                    if (!activity.syncingToggle) {
                        boolean wasCapturing = CaptureService.capturing;
                        activity.updateCaptureStatus();
                        activity.captureStatus = "";
                        // If capture is running or a request is pending, the switch turns capture
                        // off. Otherwise capture starts when the service instance exists or is
                        // enabled, and the setup dialog is shown when neither holds.
                        if (wasCapturing || activity.capturePending) {
                            activity.cancelCaptureRequest();
                            CaptureService.stopFloating(activity);
                        } else if (CaptureService.instance != null || CaptureService.isServiceEnabled(activity)) {
                            activity.startCaptureSession();
                        } else {
                            CaptureService.stopFloating(activity);
                            activity.showCaptureSetupDialog(true);
                        }
                        activity.updateCaptureStatus();
                    }
            }
            default -> {
                MainActivity activity = this.activity;
                    activity.featureGate.prefs.edit().putBoolean("enabled", isChecked).apply();
                    // The scroll offset is read from the old ScrollView before renderScreen
                    // replaces the tab content; it is 0 when the first child is not a ScrollView.
                    int scrollY = activity.tabContainer.getChildAt(0) instanceof ScrollView s ? s.getScrollY() : 0;
                    activity.renderScreen();
                    if (activity.tabContainer.getChildAt(0) instanceof ScrollView next) {
                        // The scroll is posted to the new ScrollView's queue, so it runs after
                        // renderScreen has finished rather than inside this call.
                        next.post(new ScrollToRunnable(next, scrollY, 0));
                    }
            }
        }
    }

    public ToggleCheckListener(MainActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    public final int mode;
}
