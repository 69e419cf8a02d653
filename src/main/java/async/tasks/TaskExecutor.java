/*
 * Executor that runs a command inline on the caller's thread for mode 0 and on a fresh thread for
 * any other mode.
 */
package async.tasks;

import java.util.concurrent.Executor;

/**
 * Runs commands directly (mode 0) or on a new thread (any other mode).
 */
public final class TaskExecutor implements Executor {

    public final int mode;

    public TaskExecutor() {
        // Instances created by this constructor always start a new thread per command.
        mode = 1;
    }

    @Override
    public final void execute(Runnable command) {
        switch (mode) {
            case 0:
                command.run();
                return;
            default:
                new Thread(command).start();
                return;
        }
    }

}
