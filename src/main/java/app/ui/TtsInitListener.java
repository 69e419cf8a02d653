/*
 * Finishes TtsPlayer setup when the engine reports that it is ready. Only a status of 0 (success)
 * selects US English.
 */
package app.ui;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final TtsPlayer controller;

    public TtsInitListener(TtsPlayer controller) {
        this.controller = controller;
    }

    @Override
    public final void onInit(int status) {
        int result;
        TtsPlayer ttsPlayer = controller;
        if (status == 0) {
            result = ttsPlayer.tts.setLanguage(Locale.US);
        } else {
            return;
        }
        // The player becomes ready unless setLanguage reported missing data (-1) or an unsupported
        // language (-2). A failed init returns earlier and leaves ready unchanged.
        ttsPlayer.ready = result != -1 && result != -2;
    }
}
