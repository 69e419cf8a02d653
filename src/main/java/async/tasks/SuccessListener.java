/*
 * Callback contract that receives only the result value of a task that completed successfully.
 */
package async.tasks;

public interface SuccessListener {
    /**
     * Called when the {@link Task} completes successfully.
     *
     * @param result the result returned by the {@link Task}
     */
    void onSuccess(Object result);
}
