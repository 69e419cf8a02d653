/*
 * Delivers text-to-speech events to a TtsPlayer only when expectedText still equals the player's
 * current utteranceId, so events from utterances that have since been replaced are ignored. Kind 0
 * stops playback and reports an error, kind 1 runs the pending playback task, and any other kind
 * reports that playback is under way.
 */
package app.ui;

import java.util.function.Consumer;

public final class SpeechCallbackRunnable implements Runnable {
    public final int kind;
    public final TtsCallbacks owner;
    public final String expectedText;

    public SpeechCallbackRunnable(TtsCallbacks owner, String expectedText, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.expectedText = expectedText;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TtsPlayer ttsPlayer = owner.host;
                if (expectedText.equals(ttsPlayer.utteranceId)) {
                    Consumer consumer = ttsPlayer.onError;
                    if (consumer != null) {
                        // Playback is stopped before the error consumer is called, and only when a
                        // consumer is set.
                        ttsPlayer.stopPlayback();
                        // The message asks the user to replay, or to check the phone's English
                        // voice pack.
                        consumer.accept("手机发音未能完成，请重新播放或检查英语语音包");
                        return;
                    }
                    return;
                }
                return;
            case 1:
                TtsPlayer ttsPlayer2 = owner.host;
                if (expectedText.equals(ttsPlayer2.utteranceId)) {
                    ReviewRecordTask reviewRecordTask = ttsPlayer2.pendingPlayback;
                    if (reviewRecordTask != null) {
                        reviewRecordTask.run();
                        return;
                    }
                    return;
                }
                return;
            default:
                TtsPlayer ttsPlayer3 = owner.host;
                if (expectedText.equals(ttsPlayer3.utteranceId)) {
                    Consumer consumer2 = ttsPlayer3.onDone;
                    if (consumer2 != null) {
                        // The status text reads "phone pronunciation · playing".
                        consumer2.accept("手机发音 · 播放中");
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
