/*
 * Long-press handler whose mode picks the target. Mode 0 stops the floating capture, mode 1 starts
 * voice recording, and the default starts speech listening.
 * Mode 0 now lives in CaptureService.
 */
package app.ui;

import android.view.View;

public final class LongClickListener implements View.OnLongClickListener {

    public final Object target;

    @Override
    public final boolean onLongClick(View view) {
        switch (this.mode) {
            case 1 -> {
                VoiceQueryController c = (VoiceQueryController) this.target;
                    // In tap mode the long press returns false, leaving the event unconsumed.
                    if (c.tapMode) return false;
                    c.hintShown = true;
                    // hintShown is set first, and the result of startRecording is kept in
                    // stopPending.
                    c.stopPending = c.startRecording();
                    return true;
            }
            default -> {
                RecordingUiCallback cb = (RecordingUiCallback) this.target;
                    // Listening starts only while the activity is resumed, but the press is
                    // consumed either way.
                    if (cb.activity.resumed) {
                        cb.activity.speechController.startListening();
                    }
                    return true;
            }
        }
    }

    public LongClickListener(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    public final int mode;
}
