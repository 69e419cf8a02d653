/*
 * Kind 0, the word panel's placeholder click that does nothing, now lives in WordPanel.
 */
package app.ui;

import com.briveren.app.MainActivity;

public final class EmptyTask implements Runnable {
    public final int kind;

    public EmptyTask(int kind) {
        this.kind = kind;
    }

    private void noOp() {}

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                int initialState = RecordButton.INITIAL_STATE;
                break;
            }
            default: {
                int defaultTab = MainActivity.defaultTab;
                return;
            }
        }
    }
}
