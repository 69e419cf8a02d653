/*
 * Handles a dialog button click in one of two modes. Mode 0 accepts a privacy notice: it may reset
 * the metrics queue once, records acceptance in preferences, then runs the follow-up listener. Any
 * other mode treats which as a voice index: it replaces the held VoiceOption with one using that
 * voice while keeping language and speed, relabels the button, runs the change callback and
 * dismisses the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.google.android.material.button.MaterialButton;
import com.briveren.app.MainActivity;

import java.util.Arrays;

import util.Texts;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public final int mode;

    public final Object target;

    public final KeyEvent.Callback view;

    public final Runnable callback;

    public DialogClickHandler(Object obj, KeyEvent.Callback callback, Runnable runnable, int i) {
        this.mode = i;
        this.target = obj;
        this.view = callback;
        this.callback = runnable;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                MetricsQueue metricsQueue = (MetricsQueue) this.target;
                MainActivity mainActivity = (MainActivity) this.view;
                ActionClickListener2 listener = (ActionClickListener2) this.callback;
                // The nested lock on the same object is reentrant. The reset happens only if the
                // user was never asked, metrics are not enabled and the queue is not closed.
                synchronized (metricsQueue) {
                    boolean asked;
                    synchronized (metricsQueue) {
                        asked = metricsQueue.prefs.getBoolean("asked", false);
                    }
                    if (!asked && !metricsQueue.isEnabled() && !metricsQueue.closed) {
                        metricsQueue.reset(true);
                    }
                }
                // Writes 2 to accepted_policy in the privacy_notice_v1 preferences. apply saves it
                // in the background.
                mainActivity.getSharedPreferences("privacy_notice_v1", 0).edit().putInt("accepted_policy", 2).apply();
                listener.run();
                return;
            default:
                ((VoiceOption[]) this.target)[0] = new VoiceOption(VoiceOption.VOICE_NAMES[which], ((VoiceOption[]) this.target)[0].language, ((VoiceOption[]) this.target)[0].speed);
                StringBuilder builder = new StringBuilder();
                VoiceOption voiceOption = ((VoiceOption[]) this.target)[0];
                voiceOption.getClass();
                // The label is found by the voice's position in VOICE_NAMES, so VOICE_LABELS must
                // stay in the same order.
                String label = Texts.concat(builder, VoiceOption.VOICE_LABELS[Arrays.asList(VoiceOption.VOICE_NAMES).indexOf(voiceOption.voice)], "  ›");
                ((MaterialButton) this.view).setText(label);
                ((VoiceOptionChangedAction) this.callback).run();
                // The dialog is dismissed only after the callback has run with the updated option.
                dialogInterface.dismiss();
                return;
        }
    }
}
