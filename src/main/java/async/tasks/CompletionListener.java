/*
 * Callback contract invoked with the task once it has completed.
 */
package async.tasks;

import com.google.android.gms.tasks.Task;

public interface CompletionListener {
    /**
     * Called when the {@link Task} completes.
     *
     * @param task the completed {@link Task}.
     */
    void onComplete(Task task);
}
