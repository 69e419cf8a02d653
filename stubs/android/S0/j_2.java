/*
 * Stand-in (stubs/) for Play services' Task implementation, under the name the app's minified
 * capture code uses: a(executor, listener) is addOnSuccessListener, b the queue of listeners
 * waiting for the end, j() hands a finished task to them. ML Kit's recognizer (zzn) finishes it
 * through setResult or setException, once.
 */
package S0;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public final class j_2<TResult> extends Task<TResult> {
    public final h_2 b = new h_2();
    private final Object lock = new Object();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public j_2<TResult> a(Executor executor, OnSuccessListener<? super TResult> listener) {
        b.g(new g_2(executor, listener));
        j();
        return this;
    }

    @Override public j_2<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return a(f.a, listener);
    }

    @Override public j_2<TResult> addOnFailureListener(OnFailureListener listener) {
        b.g(new g_2(f.a, listener));
        j();
        return this;
    }

    @Override public j_2<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        b.g(new g_2(f.a, listener));
        j();
        return this;
    }

    /** Listeners added before the task finished wait in the queue until it does. */
    public void j() {
        synchronized (lock) {
            if (!complete) return;
        }
        b.flush(this);
    }

    public void setResult(TResult value) {
        finish(value, null);
    }

    public void setException(Exception error) {
        finish(null, error);
    }

    private void finish(TResult value, Exception error) {
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            exception = error;
        }
        b.flush(this);
    }

    boolean successful() {
        synchronized (lock) {
            return exception == null;
        }
    }

    TResult result() {
        synchronized (lock) {
            return result;
        }
    }

    Exception exception() {
        synchronized (lock) {
            return exception;
        }
    }
}
