/*
 * Hands each text-to-speech progress callback to the host's mainHandler as a
 * SpeechCallbackRunnable. The handler runs it on its own thread, not the callback's. The tag is 2
 * for onStart, 1 for onDone and 0 for onError.
 */
package app.ui;

import android.speech.tts.UtteranceProgressListener;

public final class TtsCallbacks extends UtteranceProgressListener {

    public final TtsPlayer host;

    public TtsCallbacks(TtsPlayer host){
        this.host = host;
    }

    @Override public void onStart(String utteranceId){
        host.mainHandler.post(new SpeechCallbackRunnable(this, utteranceId, 2));
    }

    @Override public void onDone(String utteranceId){
        host.mainHandler.post(new SpeechCallbackRunnable(this, utteranceId, 1));
    }

    @Override public void onError(String utteranceId){
        host.mainHandler.post(new SpeechCallbackRunnable(this, utteranceId, 0));
    }
}
