/*
 * Pairs a listener with the executor it should run on. The constructor overload fixes the kind.
 * When dispatched, it posts a PostedRunnable carrying this registration and the task, but only if
 * the task's outcome matches the kind.
 */
package async.tasks;

import runner.PostedRunnable;

import java.util.concurrent.Executor;

/**
 * A listener registered on a {@link Task}; once the task is done it is handed to its executor.
 */
public final class CallbackRegistration {

    /**
     * Kind of listener: 0 completion, 1 failure, 2 success.
     */
    public final int kind;
    /**
     * Per-registration monitor, held only briefly in dispatch while the listener is checked.
     */
    public final Object lock;
    public final Executor executor;
    public final Object listener;

    public CallbackRegistration(Executor executor, CompletionListener listener) {
        kind = 0;
        lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public CallbackRegistration(Executor executor, FailureListener listener) {
        kind = 1;
        lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public CallbackRegistration(Executor executor, SuccessListener listener) {
        kind = 2;
        lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * Dispatch resolution of the {@link Task} to the {@link #listener}.
     *
     * @param task the {@link Task} to resolve.
     */
    public final void dispatch(Task task) {
        switch (kind) {
            case 0:
                synchronized (this.lock) {
                }
                // Completion listeners are posted for every outcome, including failure and
                // cancellation, with no listener check.
                this.executor.execute(new PostedRunnable(this, task, 9, false));
                return;
            case 1:
                // Failure listeners run only when the task did not succeed and was not canceled,
                // so a canceled task is skipped here.
                if (!task.isSuccessful() && !task.canceled) {
                    synchronized (this.lock) {
                        if (this.listener == null) {
                            return;
                        }
                    }
                    this.executor.execute(new PostedRunnable(this, task, 10, false));
                }
                return;
            default:
                // Any kind other than 0 or 1 is treated as a success listener. A null listener
                // makes kinds 1 and 2 post nothing.
                if (task.isSuccessful()) {
                    synchronized (this.lock) {
                        if (this.listener == null) {
                            return;
                        }
                    }
                    this.executor.execute(new PostedRunnable(this, task, 11, false));
                }
                return;
        }
    }

}
