/*
 * Receives callbacks for one speech recognition attempt and writes progress, errors or results to
 * the activity's status text. Every callback that acts first checks sessionId against
 * activity.recognitionGeneration, so a listener left from an earlier attempt cannot overwrite the
 * current status. Errors and results both stop the recognizer before showing text.
 */
package app.ui;

import com.briveren.app.MainActivity;

import java.util.ArrayList;

public final class SpeechResultListener implements android.speech.RecognitionListener {
    public final MainActivity activity; public final int sessionId; public final String sourceText;
    public SpeechResultListener(MainActivity activity, int sessionId, String sourceText) { this.activity = activity; this.sessionId = sessionId; this.sourceText = sourceText; }
    @Override public final void onReadyForSpeech(android.os.Bundle params) { if (sessionId == activity.recognitionGeneration) { activity.speechStatusText.setText("请读出当前句子，读完后稍等片刻…"); } }
    @Override public final void onBeginningOfSpeech() {}
    @Override public final void onRmsChanged(float rmsdB) {}
    @Override public final void onBufferReceived(byte[] buffer) {}
    @Override public final void onEndOfSpeech() { if (sessionId == activity.recognitionGeneration) activity.speechStatusText.setText("正在识别…"); }
    @Override public final void onError(int error) { if (sessionId != activity.recognitionGeneration) return;
        // No-match and timeout share one message, as do the two language errors; insufficient
        // permission has its own. Any other code gets a message with the numeric code appended, so
        // error 5 shows 5 in parentheses.
        String message = error == android.speech.SpeechRecognizer.ERROR_NO_MATCH || error == android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT ? "没有听清英语，请靠近麦克风重试；也可以录音后使用在线识别。" : error == android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "麦克风权限不可用，请在应用权限中允许。" : error == android.speech.SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || error == android.speech.SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ? "手机识别服务没有可用英语模型。可改用录音回听或千问在线识别。" : "手机语音服务未完成识别（" + error + "）。可使用上方录音回听或千问在线识别。";
        activity.stopSpeechRecognizer(); activity.speechStatusText.setText(message); }
    @Override public final void onResults(android.os.Bundle results) { if (sessionId != activity.recognitionGeneration) return;
        // The recognizer is stopped before the result check, so it is released even when the
        // result is empty.
        ArrayList<String> texts = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION); activity.stopSpeechRecognizer();
        // Null, empty and whitespace-only first candidates all count as no result.
        if (texts == null || texts.isEmpty() || texts.get(0).trim().isEmpty()) { activity.speechStatusText.setText("未获得英语识别结果，请重试。"); return; }
        // Only the top candidate is kept, and it is compared against the sentence the user was
        // asked to read.
        activity.recordingNotice = texts.get(0); activity.speechStatusText.setText("识别文本：" + activity.recordingNotice + "\n\n" + UiHelper.compareSpokenText(sourceText, activity.recordingNotice)); }
    @Override public final void onPartialResults(android.os.Bundle partialResults) {}
    @Override public final void onEvent(int eventType, android.os.Bundle params) {}
}
