/*
 * Holds one background executor, a main-looper handler and the connection in flight, with a
 * generation counter that cancel increments.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HttpRequestRunner {
    /**
     * A single-thread executor runs queued tasks one at a time, in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile int generation;
    public volatile HttpURLConnection connection;

    // Bumps the generation and drops the connection that is in flight.
    public void cancel() {
        generation++;
        // The field is read once into a local, so the null check and disconnect act on the same
        // connection even if another thread replaces it.
        HttpURLConnection active = connection;
        if (active != null) {
            active.disconnect();
        }
        connection = null;
    }
}
