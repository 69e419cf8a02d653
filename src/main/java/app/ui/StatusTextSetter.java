/*
 * Sends a status message to one of two MainActivity text views: kind 1 writes the recording
 * status, and any other kind writes the review status.
 */
package app.ui;

import com.briveren.app.MainActivity;

import status.StatusSink;

public final class StatusTextSetter implements MessageSink, StatusSink {
    public final int kind;
    public final MainActivity activity;

    public StatusTextSetter(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void display(String message) {
        switch (kind) {
            case 1:
                activity.recordingStatusText.setText(message);
                return;
            default:
                // The review status view is null-checked here, but the recording one is not.
                if (activity.reviewStatusText != null) activity.reviewStatusText.setText(message);
                return;
        }
    }
}
