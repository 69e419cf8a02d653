/*
 * Stand-in (stubs/) for Play services' OnFailureListener under the name the app's minified capture
 * code implements: b is onFailure.
 */
package S0;

import com.google.android.gms.tasks.OnFailureListener;

public interface c_2 extends OnFailureListener {
    void b(Exception e);

    @Override default void onFailure(Exception e) {
        b(e);
    }
}
