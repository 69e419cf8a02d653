/*
 * Stand-in for Play services' Task (stubs/), as ML Kit's text recognizer hands it back: work that
 * finishes later. Listeners wait in a queue until it has finished, then run on their executor, the
 * main thread unless one is given. The recognizer finishes it with setResult or setException.
 */
package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class Task<TResult> {
    private final ArrayDeque<Runnable> waiting = new ArrayDeque<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
    }

    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        return queue(() -> {
            if (exception == null) executor.execute(() -> listener.onSuccess(result));
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(TaskExecutors.MAIN_THREAD, listener);
    }

    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return queue(() -> {
            if (exception != null) executor.execute(() -> listener.onFailure(exception));
        });
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return queue(() -> TaskExecutors.MAIN_THREAD.execute(() -> listener.onComplete(this)));
    }

    public void setResult(TResult value) {
        finish(value, null);
    }

    public void setException(Exception error) {
        finish(null, error);
    }

    private void finish(TResult value, Exception error) {
        synchronized (waiting) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            exception = error;
        }
        flush();
    }

    private Task<TResult> queue(Runnable dispatch) {
        synchronized (waiting) {
            waiting.add(dispatch);
        }
        flush();
        return this;
    }

    /** Listeners added before the task finished wait in the queue until it does. */
    private void flush() {
        while (true) {
            Runnable next;
            synchronized (waiting) {
                if (!complete) return;
                next = waiting.poll();
            }
            if (next == null) return;
            next.run();
        }
    }
}
