/*
 * Runs one of three deferred checks, chosen by mode, and each acts only while the attempt it was
 * posted for is still current. token is compared with a counter on the owner, so a task left over
 * from an older attempt returns without effect. Mode 0 reports that word groups could not be read.
 * Mode 1 (the audio load timeout) now lives in AudioSequencePlayer. Any other mode completes a
 * decode by stopping TTS playback and passing the text to the request's callback.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveren.app.MainActivity;

public final class ActionRunnable implements Runnable {
    public final int mode;
    public final Object owner;
    public final int token;
    public final Object payload;
    public final Object extra;

    public ActionRunnable(Object owner, int token, Object payload, Object extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.token = token;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Also skips when the layout is no longer attached, so the message is never
                // written into a screen that has been left.
                if (this.token != ((MainActivity) this.owner).recognitionToken || !((LinearLayout) this.payload).isAttachedToWindow()) {
                    return;
                }
                ((TextView) this.extra).setText("暂时未能读取词组，请重新进入易混词。");
                return;
            default:
                AudioDecoder audioDecoder = (AudioDecoder) this.owner;
                int i = this.token;
                CaptureRequest captureRequest = (CaptureRequest) this.payload;
                String str = (String) this.extra;
                if (i == audioDecoder.generation && !audioDecoder.cancelled) {
                    // Clearing every main-handler message and lastMessage first means no message
                    // posted earlier on that handler runs after the result is delivered.
                    audioDecoder.mainHandler.removeCallbacksAndMessages(null);
                    audioDecoder.lastMessage = "";
                    TtsPlayer ttsPlayer = captureRequest.player;
                    // The callback gets the text only if the TtsPlayer has not moved to a newer
                    // generation since the request was made.
                    if (captureRequest.generation == ttsPlayer.generation) {
                        ttsPlayer.stopPlayback();
                        captureRequest.callback.accept(str);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
