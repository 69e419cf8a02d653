/*
 * Stand-in for Play services' Task (stubs/), as ML Kit's text recognizer hands it back: work that
 * finishes later. Listeners added here run on the main thread once it has finished. Its one
 * implementation is S0.j_2, the name the app's minified capture code uses.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
