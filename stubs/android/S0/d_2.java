/*
 * Stand-in (stubs/) for Play services' OnSuccessListener under the name the app's minified capture
 * code implements: n is onSuccess.
 */
package S0;

import com.google.android.gms.tasks.OnSuccessListener;

public interface d_2 extends OnSuccessListener<Object> {
    void n(Object result);

    @Override default void onSuccess(Object result) {
        n(result);
    }
}
