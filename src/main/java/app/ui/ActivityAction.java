/*
 * Runnable that applies one of three actions to the main activity, chosen by type: 0 sets the list
 * filter, zeroes the pending count and re-renders; 1 handles a recognition timeout; any other type
 * sets the search filter and refreshes.
 */
package app.ui;

import com.briveren.app.MainActivity;

public final class ActivityAction implements Runnable {
    public final int type;
    public final MainActivity activity;
    public final int value;

    public ActivityAction(MainActivity activity, int value, int type) {
        this.type = type;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                this.activity.listFilter = value;
                this.activity.pendingCount = 0;
                this.activity.renderScreen();
                break;
            }
            case 1: {
                // Acts only if no newer recognition has started since this was scheduled: value 7
                // against generation 8 does nothing.
                if (this.value == this.activity.recognitionGeneration) {
                    this.activity.stopSpeechRecognizer();
                    this.activity.speechStatusText.setText("手机识别超时，可以重试或改用在线识别。");
                }
                break;
            }
            default: {
                this.activity.searchFilter = value;
                this.activity.refreshContent();
            }
        }
    }
}
