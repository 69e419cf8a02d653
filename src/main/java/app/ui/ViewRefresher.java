/*
 * Runnable with three self-rescheduling modes, chosen by kind. Mode 0 refreshes the analytics
 * screen's controls and status from MetricsQueue, and polls every 400 ms while a deletion is
 * running. Mode 1 ends a record button's pulse once its surface is no longer busy, checking every
 * 150 ms. Any other mode updates a wheel's elapsed-time label every 250 ms while the wheel is
 * active. Each mode stops by not reposting itself.
 */
package app.ui;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.briveren.app.AnalyticsActivity;

import java.util.Locale;

public final class ViewRefresher implements Runnable {
    public final int kind;
    public final KeyEvent.Callback target;

    public ViewRefresher(KeyEvent.Callback target, int kind) {

        this.kind = kind;

        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AnalyticsActivity activity = (AnalyticsActivity) this.target;
                MetricsQueue analytics = MetricsQueue.getInstance(activity);

                View usageCheckBox = ((AnalyticsActivity) this.target).usageCheckBox;

                boolean closed;
                // closed is read under the MetricsQueue lock that ActionClickListener4 holds while
                // it changes the flag; it is read again before each use.
                synchronized (analytics) {
                    closed = analytics.closed;
                }
                boolean value = !closed;

                usageCheckBox.setEnabled(value);

                TextView deleteButton = ((AnalyticsActivity) this.target).deleteButton;

                boolean closed2;
                synchronized (analytics) {
                    closed2 = analytics.closed;
                }
                boolean value2 = !closed2;
                deleteButton.setEnabled(value2);

                // userId is read outside the lock; an empty value leaves the status text
                // unchanged.
                boolean userIdEmpty = analytics.userId.isEmpty();
                if (!userIdEmpty) {
                    String userId = analytics.userId;
                    activity.statusText.setText(userId);
                }

                boolean closed3;
                synchronized (analytics) {
                    closed3 = analytics.closed;
                }
                // The runnable reposts itself, so polling continues until closed is cleared.
                if (closed3) {
                    ((AnalyticsActivity) this.target).handler.postDelayed(this, 400L);
                }
                break;
            case 1:
                RecordButton button = (RecordButton) this.target;
                boolean pulsing = button.pulsing;
                // A button that is not pulsing ends the cycle immediately.
                if (pulsing) {

                    boolean busy = button.controller.host.surface.busy;
                    if (!busy) {
                        // The flag is cleared before invalidate, so the redraw and refreshState
                        // see the non-pulsing state.
                        button.pulsing = false;
                        button.invalidate();
                        button.refreshState();
                    } else {
                        button.handler.postDelayed(this, 150L);
                    }
                }
                break;
            default:
                SpinnerWheelView wheel = (SpinnerWheelView) this.target;

                boolean active = wheel.active;
                if (active) {
                    long time = SystemClock.elapsedRealtime();
                    long elapsed = time - wheel.startTime;
                    // Example: 7300 ms elapsed gives 7 whole seconds, shown as "00:07"; minutes
                    // are split out, so 75 s shows as "01:15".
                    Object[] args = new Object[]{elapsed / 60000L, (elapsed / 1000L) % 60L};
                    String duration = String.format(Locale.ROOT, "%02d:%02d", args);
                    wheel.timer.setText(duration);
                    wheel.handler.postDelayed(this, 250L);
                }
                break;
        }
    }
}
