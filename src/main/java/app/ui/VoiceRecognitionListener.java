/*
 * Forwards SpeechRecognizer callbacks to one SpeechSession, tagged with the sessionId it was
 * created for. Every callback first checks isCurrent, so events from a replaced recognizer are
 * ignored. It updates status text and a level meter and maps error codes to messages. On a result
 * it stores the text, tears the recognizer down, and either submits the text immediately or waits
 * for the button to be released.
 */
package app.ui;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public final class VoiceRecognitionListener implements RecognitionListener {
    public final int sessionId;
    public final SpeechSession owner;

    public VoiceRecognitionListener(SpeechSession owner, int sessionId) {
        this.owner = owner;
        this.sessionId = sessionId;
    }

    @Override public final void onBeginningOfSpeech() {
    }
    @Override public final void onBufferReceived(byte[] buffer) {
    }
    /**
     * No status change once the user has released (stopping) or a result has been taken
     * (finished).
     */
    @Override public final void onEndOfSpeech() {
        int session = sessionId;
        SpeechSession context = this.owner;
        if (context.isCurrent(session) && !context.stopping
                && !context.finished) {
            VoiceCallback receiver = context.callback;
            receiver.showStatus("正在识别 · 松手后查询");
        }
    }
    /**
     * Errors after a result are ignored. Any code other than permission or language, including
     * no-match and timeout, gets the generic retry message.
     */
    @Override public final void onError(int error) {
        int session = sessionId;
        SpeechSession context = this.owner;
        if (context.isCurrent(session) && !context.finished) {
            String receiver;
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                receiver = "请允许麦克风权限，再按住说话";
            } else if (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                    || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) {
                receiver = "手机语音服务没有可用的语言模型。可以配置千问语音，或输入查词。";
            } else {
                receiver = "没有识别到语音，请重新按住说话；也可以输入查词或配置千问语音。";
            }
            context.fail(receiver);
        }
    }
    @Override public final void onEvent(int eventType, Bundle data) {
    }
    @Override public final void onPartialResults(Bundle partialResults) {
    }
    @Override public final void onReadyForSpeech(Bundle params) {
        int session = sessionId;
        SpeechSession context = this.owner;
        if (context.isCurrent(session) && !context.stopping
                && !context.finished) {
            VoiceCallback receiver = context.callback;
            receiver.showStatus("请说话 · 松手查询，上滑取消");
        }
    }
    /**
     * Only the top hypothesis is used.
     */
    @Override public final void onResults(Bundle results) {
        int session = sessionId;
        SpeechSession context = this.owner;
        if (!context.isCurrent(session) || context.finished) {
            return;
        }
        ArrayList<String> values = results.getStringArrayList(
                SpeechRecognizer.RESULTS_RECOGNITION);
        // A missing, empty or whitespace-only top result is reported as not heard.
        if (values == null || values.isEmpty() || values.get(0).trim().isEmpty()) {
            context.fail("没有听清，请重新按住说话");
            return;
        }
        context.pendingText = values.get(0).trim();
        // Marked finished before the recognizer is torn down, so later callbacks for this session
        // fall through their finished checks.
        context.finished = true;
        // Cancels and destroys the recognizer, ignoring exceptions, and drops the reference so it
        // is not reused.
        if (context.recognizer != null) {
            try {
                context.recognizer.cancel();
                context.recognizer.destroy();
            } catch (Exception ignored) {
            }
            context.recognizer = null;
        }
        // Submit right away if the button was already released
        if (context.stopping) {
            context.submitResult(context.pendingText);
        } else {
            VoiceCallback receiver = context.callback;
            receiver.showStatus("已听到内容 · 松手查询，上滑取消");
        }
    }
    @Override public final void onRmsChanged(float rmsdB) {
        int session = sessionId;
        SpeechSession context = this.owner;
        if (context.isCurrent(session) && !context.stopping) {
            // Maps rmsdB onto 0..1 with (rmsdB + 2) / 12, clamped: -2 dB gives 0, 4 dB gives 0.5,
            // and 10 dB or more gives 1.
            context.callback.showLevel(Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f)));
        }
    }
}
