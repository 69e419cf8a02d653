/*
 * Counts started activities to notice when the app comes to the foreground. It logs "app_open" at
 * most once per 30-minute window, and "screen_view" for a fixed set of screens. onActivityStarted
 * and onActivityStopped share activityCount, so one instance must receive both callbacks. Every
 * start, and the stop that brings the count to zero, calls scheduleFlush(1) on the shared
 * MetricsQueue while holding that queue's monitor.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.briveren.app.FeedbackActivity;
import com.briveren.app.PrivacyActivity;
import com.briveren.app.UpdateActivity;
import com.briveren.app.VideoWordsActivity;

public final class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities currently between onStart and onStop; 0 means none of the app's
     * activities is started.
     */
    public int activityCount;
    /**
     * elapsedRealtime of the last logged "app_open", or 0 before the first one.
     */
    public long lastOpenTime;

    @Override public final void onActivityStarted(Activity activity) {
        MetricsQueue metrics = MetricsQueue.getInstance(activity);
        // The post-increment compares the old count, so only the change from 0 to 1 can log.
        // 1,800,000 ms is 30 minutes: coming back after 10 minutes logs nothing, while coming back
        // after 31 minutes logs again.
        if (this.activityCount++ == 0 && (this.lastOpenTime == 0L || SystemClock.elapsedRealtime() - this.lastOpenTime > 1_800_000L)) {
            metrics.track("app_open", null, null);
            lastOpenTime = SystemClock.elapsedRealtime();
        }
        // The subclass checks run top to bottom; any activity not in this list yields null and
        // gets no screen_view event.
        String screen = activity instanceof VideoWordsActivity ? "video" :
                activity instanceof FeedbackActivity ? "feedback" :
                activity instanceof PrivacyActivity ? "privacy" :
                activity instanceof UpdateActivity ? "updates" : null;
        if (screen != null) metrics.track("screen_view", "screen", screen);
        synchronized (metrics) {
            metrics.scheduleFlush(1);
        }
    }

    @Override public final void onActivityStopped(Activity activity) {
        // Clamped at 0 so an unmatched stop cannot push the count negative, which would stop the
        // next start from counting as a foreground entry.
        this.activityCount = Math.max(0, this.activityCount - 1);
        if (this.activityCount == 0) {
            MetricsQueue metrics = MetricsQueue.getInstance(activity);
            synchronized (metrics) {
                metrics.scheduleFlush(1);
            }
        }
    }

    @Override public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public final void onActivityResumed(Activity activity) {}
    @Override public final void onActivityPaused(Activity activity) {}
    @Override public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public final void onActivityDestroyed(Activity activity) {}
}
