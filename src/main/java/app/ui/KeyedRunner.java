/*
 * Keeps at most one pending task, tagged with a key. postKeyed stores the new task without running
 * it, and runs the task it replaces only when the key changes: directly when called on the main
 * thread, otherwise by posting it to the main looper. A task replaced under the same key is
 * discarded. clearKey drops the pending task when its key is still the current one.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

public abstract class KeyedRunner {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static Object key;
    public static Runnable pending;

    public static void postKeyed(Runnable task, Object key) {
        Runnable previous;
        synchronized (KeyedRunner.class) {
            // Keys are compared by reference. With the same key, the older task is superseded and
            // never runs: post(A,k1), post(B,k1), post(C,k2) runs only B, and C stays pending.
            if (KeyedRunner.key == key) {
                previous = null;
            } else {
                previous = pending;
            }
            KeyedRunner.key = key;
            pending = task;
        }
        // The replaced task runs outside the synchronized block, so it never runs while holding
        // the class lock.
        if (previous != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                previous.run();
            } else {
                handler.post(previous);
            }
        }
    }

    public static synchronized void clearKey(Object expectedKey) {
        // Only the current key clears the state; a stale key leaves the newer pending task in
        // place.
        if (key == expectedKey) {
            key = null;
            pending = null;
        }
    }
}
