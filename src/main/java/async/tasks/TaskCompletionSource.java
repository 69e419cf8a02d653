/*
 * Lets outside code complete a task it owns, either standalone or chained to another task's
 * success through relays. Failing the task sets the exception once under the task lock and then
 * flushes the task's queued listeners.
 */
package async.tasks;

import common.ResultCallback2;

import concurrent.Guard;

import support.Relay;

/**
 * Holds a {@link Task} that is completed from the outside.
 */
public final class TaskCompletionSource {

    /**
     * The task controlled by this source.
     */
    public final Task mTask = new Task();

    public TaskCompletionSource() {
    }

    /**
     * Creates a source and registers a handler for it on the task held by the given relay.
     */
    public TaskCompletionSource(Relay capturedStart) {

        // Nests this source inside two relays and registers the outer one as a success listener on
        // the captured task, with Tasks.lock as its executor.
        Relay callerStart = new Relay(20, this);
        Relay segmentStop = new Relay(18, callerStart);

        Guard guard = Tasks.lock;
        ((Task) capturedStart.target).addOnSuccessListener(guard, segmentStop);

    }

    /**
     * Forces the task into a failed state with the given exception.
     *
     * @param exception the exception that caused the task to fail.
     * @return       {@code true} if the exception is successfully set, {@code false} if the task was already completed.
     */
    public boolean trySetException(Exception exception) {
        Task task = this.mTask;
        ResultCallback2.checkNotNull(exception, "Exception must not be null");
        // The completion check and the completion mark happen under the task lock, so among
        // concurrent callers only the first returns true.
        synchronized (task.lock) {
            if (task.complete) {
                return false;
            }
            task.complete = true;
            task.exception = exception;
        }
        // Listeners are flushed after the lock is released, so none of them runs while task.lock
        // is held.
        task.listeners.flushListeners(task);
        return true;
    }
}
