/*
 * Stand-in (stubs/) for a Play services task listener registration, under the name the app's
 * minified capture code uses: one listener with the executor it runs on. A success listener hears
 * only a success, a failure listener only a failure, a completion listener either.
 */
package S0;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.Executor;

public final class g_2 {
    private final Executor executor;
    private final OnSuccessListener<Object> success;
    private final OnFailureListener failure;
    private final OnCompleteListener<Object> completion;

    public g_2(Executor executor, OnFailureListener listener) {
        this(executor, null, listener, null);
    }

    @SuppressWarnings("unchecked")
    g_2(Executor executor, OnSuccessListener<?> listener) {
        this(executor, (OnSuccessListener<Object>) listener, null, null);
    }

    @SuppressWarnings("unchecked")
    g_2(Executor executor, OnCompleteListener<?> listener) {
        this(executor, null, null, (OnCompleteListener<Object>) listener);
    }

    private g_2(Executor executor, OnSuccessListener<Object> success, OnFailureListener failure, OnCompleteListener<Object> completion) {
        this.executor = executor;
        this.success = success;
        this.failure = failure;
        this.completion = completion;
    }

    @SuppressWarnings("unchecked")
    void dispatch(j_2<?> task) {
        if (completion != null) executor.execute(() -> completion.onComplete((j_2<Object>) task));
        else if (success != null && task.successful()) executor.execute(() -> success.onSuccess(task.result()));
        else if (failure != null && !task.successful()) executor.execute(() -> failure.onFailure(task.exception()));
    }
}
