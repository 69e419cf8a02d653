/*
 * Holds the background pieces for speech work: a preference-backed value holder, a single-thread
 * executor, a main-looper handler and a callback bound to this controller. close and cancelPending
 * are synchronized, so they cannot interleave on the pending field.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import app.callback.FileCallback;

import com.briveren.app.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SpeechController implements AutoCloseable {
    public final ValueHolder valueHolder;
    public final ExecutorService executor;
    public final Handler mainHandler;
    public final FileCallback callback;
    /**
     * At most one pending state is held; cancelPending flags it and sets this back to null, and
     * does nothing when it is already null.
     */
    public PendingState pending;
    public boolean closed;

    public SpeechController(MainActivity activity) {
        AiPrefStore prefStore = new AiPrefStore(activity, 0);
        ValueHolder ai = new ValueHolder(prefStore);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.valueHolder = ai;
        this.callback = new FileCallback(this);
    }

    @Override
    public synchronized void close() {
        this.closed = true;
        this.cancelPending();
        // Runs after cancelPending so the pending state is flagged before shutdownNow tries to
        // interrupt the executor's running task.
        this.executor.shutdownNow();
    }

    public synchronized void cancelPending() {
        PendingState pending = this.pending;
        if (pending != null) {
            // Sets ready on the object itself before the field is dropped, so any holder of the
            // same object sees the flag.
            pending.ready = true;
            if (pending.job != null) {
                pending.job.d();
            }
            this.pending = null;
        }
    }
}
