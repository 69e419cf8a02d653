/*
 * Mode 0 runs one entry of a runnable array on a MainActivity, but only while that activity is
 * still resumed, alive and on the UI version captured when the task was made. Mode 1, the realtime
 * microphone loop, moved into com.briveren.app.RealtimeConversation.
 */
package app.ui;

import com.briveren.app.MainActivity;

public final class InputLoopTask implements Runnable {

    public final int mode;

    /**
     * The activity's uiVersion captured at creation.
     */
    public final int version;

    /**
     * An index into the runnable array.
     */
    public final int slot;

    public final Object owner;

    public final Object resource;

    public InputLoopTask(MainActivity mainActivity, int version, Runnable[] runnables, int slot) {
        this.mode = 0;
        this.owner = mainActivity;
        this.version = version;
        this.resource = runnables;
        this.slot = slot;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                // A changed uiVersion or a finishing or destroyed activity drops the action
                // instead of running it.
                if (mainActivity.resumed && this.version == mainActivity.uiVersion && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    ((Runnable[]) this.resource)[this.slot].run();
                }
                return;
        }
    }
}
