/*
 * Stand-in (stubs/) for Play services' main-thread executor, under the name the app's minified
 * capture code uses: runs each command on the main looper.
 */
package G;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class n_2 implements Executor {
    @Override public void execute(Runnable command) {
        new Handler(Looper.getMainLooper()).post(command);
    }
}
