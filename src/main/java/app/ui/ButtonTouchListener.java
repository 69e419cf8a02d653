/*
 * Handles touch events in one of two modes fixed at construction. Mode 0 drives press-and-hold
 * voice input on a VoiceQueryController: a press records the starting height, dragging up far
 * enough toggles a cancel state, and releasing either cancels or sends. Any other mode feeds
 * release times into a TapTracker. Both modes return false, so the view still gets its normal
 * touch handling.
 */
package app.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import gesture.TapTracker;

public final class ButtonTouchListener implements View.OnTouchListener {

    public final int mode;

    public final Object target;

    public ButtonTouchListener(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.mode) {
            case 0:
                VoiceQueryController voiceQueryController = (VoiceQueryController) this.target;
                // In tap mode the hold gesture is off, and the event is left entirely to the view.
                if (voiceQueryController.tapMode) {
                    return false;
                }
                int actionMasked = motionEvent.getActionMasked();
                // ACTION_DOWN: keep the raw Y of the press and clear the flags left from the
                // previous gesture.
                if (actionMasked == 0) {
                    voiceQueryController.pressScale = motionEvent.getRawY();
                    voiceQueryController.recording = false;
                    voiceQueryController.hintShown = false;
                } else if (actionMasked == 1) {
                    if (voiceQueryController.stopPending) {
                        voiceQueryController.hintShown = true;
                        voiceQueryController.stopPending = false;
                        // Lets parent views intercept touches again now that the hold is over.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        if (voiceQueryController.recording) {
                            voiceQueryController.cancelRequest();
                            voiceQueryController.setStatus("已取消，录音未发送。可以再次按住说话。");
                        } else {
                            voiceQueryController.showQuerying();
                            voiceQueryController.recognitionClient.stopListening();
                        }
                    }
                } else if (actionMasked == 2) {
                    if (voiceQueryController.stopPending) {
                        // Dragging more than 64dp above the press point arms cancellation.
                        boolean cancelling = voiceQueryController.pressScale - motionEvent.getRawY() > ((float) LingoHelpers.dpToPx(voiceQueryController.activity, 64.0f));
                        // Only a change of state updates the waveform, label, colours and haptics,
                        // so a steady drag does not repeat them on every move. Example: a press at
                        // rawY 900, where 64dp is 168 px, arms cancel once rawY drops below 732.
                        if (cancelling != voiceQueryController.recording) {
                            voiceQueryController.recording = cancelling;
                            voiceQueryController.waveformView.setActive(cancelling);
                            voiceQueryController.actionButton.setText(cancelling ? "松手取消" : "松开发送");
                            int primaryColor = cancelling ? -731439 : -1051409;
                            int secondaryColor = cancelling ? -6931144 : -12097448;
                            voiceQueryController.setButtonColors(primaryColor, secondaryColor);
                            view.performHapticFeedback(3);
                        }
                    }
                } else if ((actionMasked == 3 || actionMasked == 5) && voiceQueryController.stopPending) {
                    voiceQueryController.cancelRequest();
                    voiceQueryController.setStatus("已取消，录音未发送。");
                }
                return false;
            default:
                TapTracker tracker = (TapTracker) this.target;
                tracker.getClass();
                if (motionEvent.getAction() == 1) {
                    // Example: releases at 1000 and 1250 ms give a gap of 250, inside the window;
                    // a next release at 1700 gives 450 and counts as expired.
                    long elapsed = SystemClock.uptimeMillis() - tracker.lastUpTime;
                    boolean expired = elapsed < 0 || elapsed > 300;
                    // An expired or negative gap clears pressed before reset. In every case
                    // pressed ends true and lastUpTime becomes this release time.
                    if (expired) {
                        tracker.pressed = false;
                    }
                    tracker.reset();
                    tracker.pressed = true;
                    tracker.lastUpTime = SystemClock.uptimeMillis();
                }
                return false;
        }
    }
}
