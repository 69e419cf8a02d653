/*
 * Only a loss of focus reaches the owner, and each loss calls onRecordingInterrupted again; this
 * listener does not check whether anything is recording.
 */
package app.ui;

import android.view.ViewTreeObserver;

/** 窗口失去焦点时通知所属控制器。 */
public final class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final VoiceQueryController owner;
    public WindowFocusListener(VoiceQueryController owner) { this.owner = owner; }

    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            owner.onRecordingInterrupted();
        }
    }
}
