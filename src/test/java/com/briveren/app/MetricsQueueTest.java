/*
 * Checks that MetricsQueue records nothing while disabled and, once enabled, queues and sends
 * screen events, which the local server records per install id and MetricsRoute reads back. The
 * singleton is cleared before each test so getInstance builds a fresh queue, and its executor is
 * shut down after.
 */
package com.briveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.ui.MetricsQueue;

import com.briveren.stubs.MetricsRoute;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MetricsQueueTest {
    @Before public void host() throws Exception {
        Host.start();
        MetricsQueue.instance = null;
    }

    @After public void close() {
        MetricsQueue.getInstance(RuntimeEnvironment.getApplication()).executor.shutdownNow();
    }

    @Test public void queuesAndSendsScreenEventsOnlyOnceEnabled() throws Exception {
        MetricsQueue metrics = MetricsQueue.getInstance(RuntimeEnvironment.getApplication());
        ActivityController<PrivacyActivity> privacy = Robolectric.buildActivity(PrivacyActivity.class).setup();
        assertFalse(metrics.isEnabled());
        assertEquals(0, metrics.queue.length());
        privacy.pause().stop();

        // reset(true) enables it; the feedback screen then queues two events, app_open and
        // screen_view:feedback.
        metrics.reset(true);
        Robolectric.buildActivity(FeedbackActivity.class).setup();
        assertEquals(2, metrics.queue.length());
        String install = metrics.prefs.getString("id", "");
        // Polls for up to 20 seconds, idling the main looper every 50 ms, until the executor has
        // drained the queue.
        for (long end = System.currentTimeMillis() + 20_000; metrics.queue.length() > 0 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("app_open", "screen_view:feedback"), MetricsRoute.events(install));
    }
}
