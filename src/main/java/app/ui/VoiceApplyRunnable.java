/*
 * Saves the chosen voice, stops any preview, dismisses the dialog and runs the callback, in that
 * order. If any step throws, its message appears in the error view instead.
 */
package app.ui;

import android.widget.TextView;

public final class VoiceApplyRunnable implements Runnable {
    public final AiPrefStore owner;
    public final VoiceOption[] voices;
    public final TtsPlayer tracker;
    public final b1.k_2 dialog;
    public final ActionClickListener2 onApplied;
    public final TextView errorView;

    public VoiceApplyRunnable(AiPrefStore owner, VoiceOption[] voices, TtsPlayer tracker, b1.k_2 dialog, ActionClickListener2 onApplied, TextView errorView) {
        this.owner = owner;
        this.voices = voices;
        this.tracker = tracker;
        this.dialog = dialog;
        this.onApplied = onApplied;
        this.errorView = errorView;
    }

    @Override
    public final void run() {
        AiPrefStore prefStore = owner;
        // Only index 0 of the array is read, so the option it holds at the moment run executes is
        // the one saved.
        VoiceOption[] voiceOptionArr = voices;
        TtsPlayer ttsTracker = tracker;
        d.A_2 baseDialog = dialog;
        ActionClickListener2 actionClickListener2 = onApplied;
        try {
            prefStore.saveVoiceSettings(voiceOptionArr[0]);
            ttsTracker.stopPlayback();
            baseDialog.dismiss();
            actionClickListener2.run();
        } catch (Exception e) {
            errorView.setText(e.getMessage());
        }
    }
}
