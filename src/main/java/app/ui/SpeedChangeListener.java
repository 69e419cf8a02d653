/*
 * Turns slider moves into a new speed for the first VoiceOption in a shared array, updates the
 * speed label, then runs the preview callback.
 */
package app.ui;

import android.widget.TextView;

import java.util.Locale;

public final class SpeedChangeListener {
    public final VoiceOption[] speeds;
    public final TextView label;
    public final PreviewRunnable onChanged;

    public SpeedChangeListener(VoiceOption[] speeds, TextView label, PreviewRunnable onChanged) {
        this.speeds = speeds;
        this.label = label;
        this.onChanged = onChanged;
    }

    public final void onSpeedChanged(w1.e view, float value) {
        w1.g_2 slider = (w1.g_2) view;
        // Rounds to two decimals, so 1.237 becomes 1.24. Locale.ROOT keeps the label as "1.24×"
        // whatever the device language.
        float round = Math.round(value * 100.0f) / 100.0f;
        Object voiceNames = VoiceOption.VOICE_NAMES;
        VoiceOption[] speeds = this.speeds;
        // A new VoiceOption replaces the array slot, keeping voice and language, so every holder
        // of the same array sees the new speed.
        speeds[0] = new VoiceOption(speeds[0].voice, speeds[0].language, round);
        this.label.setText(String.format(Locale.ROOT, "%.2f×", Float.valueOf(round)));
        this.onChanged.run();
    }
}
