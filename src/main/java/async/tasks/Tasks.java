package async.tasks;

import concurrent.Guard;

/**
 * Holds the shared instance that tasks use when registering their own listeners.
 */
public abstract class Tasks {

    /**
     * Shared instance passed as the executor of internally registered listeners.
     */
    public static final Guard lock = new Guard();
}
