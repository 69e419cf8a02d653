/*
 * Adapts a Runnable to a Choreographer frame callback and ignores the frame time. Kind 0 casts the
 * runnable to MultiTaskRunnable before running it, so any other runnable would throw; every other
 * kind runs it directly.
 */
package app.animation;

import android.view.Choreographer;

public final class RunnableFrameCallback implements Choreographer.FrameCallback {
    public final int kind;
    public final java.lang.Runnable runnable;
    public RunnableFrameCallback(java.lang.Runnable runnable, int i) { this.kind = i; this.runnable = runnable; }
        @Override // android.view.Choreographer.FrameCallback
    public final void doFrame(long j) {
                switch (this.kind) {
            case 0:
                ((MultiTaskRunnable) this.runnable).run();
                break;
            default:
                this.runnable.run();
                break;
        }
    }
}
