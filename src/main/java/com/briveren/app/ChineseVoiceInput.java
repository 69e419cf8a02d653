/*
 * Runs one press-and-hold voice capture. With an API key it records audio and sends it to an
 * online transcriber; with an empty key it uses the platform SpeechRecognizer. start begins
 * capture, release is called when the user lets go and either finishes the recording or uses the
 * recognizer's text, and cancel aborts. Outcomes reach the caller through Result. Every start runs
 * cancel, which bumps generation; each callback checks the ticket it captured against generation,
 * so callbacks from an earlier session are ignored. Main-looper timers enforce a 30-second hold
 * cap and a recognition timeout.
 */
package com.briveren.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

final class ChineseVoiceInput {
    /**
     * level has a no-op default, so callers that show no meter need only implement the other three
     * methods.
     */
    interface Result {
        void status(String message);
        default void level(float value) {}
        void ready(String text);
        void failed(String message);
    }

    /**
     * Injected through the second constructor, so the online transcription path can be replaced.
     */
    interface Transcriber {
        void recognize(File file, String apiKey, OnlineSpeech.Result result);
        void cancel();
        void close();
    }

    /**
     * Delegates each call to one OnlineSpeech instance that it owns.
     */
    private static final class QwenTranscriber implements Transcriber {
        private final OnlineSpeech online = new OnlineSpeech();

        @Override
        public void recognize(File file, String apiKey, OnlineSpeech.Result result) {
            online.recognizeAuto(file, apiKey, result);
        }

        @Override
        public void cancel() {
            online.cancel();
        }

        @Override
        public void close() {
            online.close();
        }
    }

    private final Activity activity;
    private final ShadowRecorder recorder;
    private final Transcriber online;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by every cancel; a callback whose captured ticket differs belongs to an ended
     * session.
     */
    private int generation;
    private boolean active;
    /**
     * Set once the user has let go after the minimum hold; it decides whether a finished recording
     * or recognizer result is used or held back.
     */
    private boolean released;
    /**
     * Set when the platform recognizer has delivered text; later errors and results from it are
     * then ignored.
     */
    private boolean systemFinal;
    private boolean cloud;
    /**
     * elapsedRealtime at start, used for the minimum-hold check in release.
     */
    private long started;
    /**
     * Recording handed to the transcriber; cancel deletes it, including the cancel run by complete
     * and fail.
     */
    private File file;
    private Result result;
    private SpeechRecognizer speech;
    /**
     * Platform recognizer text heard before release, completed as soon as the user lets go.
     */
    private String pending = "";

    ChineseVoiceInput(Activity activity) {
        this(activity, new QwenTranscriber());
    }

    ChineseVoiceInput(Activity activity, Transcriber online) {
        this.activity = activity;
        this.recorder = new ShadowRecorder(activity);
        this.online = online;
    }

    void start(String apiKey, Result target) throws IOException {
        // Clears any previous session first and bumps generation, so the ticket taken next is new.
        cancel();
        final int ticket = generation;
        active = true;
        released = false;
        systemFinal = false;
        pending = "";
        result = target;
        // apiKey must not be null; an empty key selects the platform recognizer.
        cloud = !apiKey.isEmpty();
        started = SystemClock.elapsedRealtime();
        try {
            if (cloud) {
                recorder.start(new ShadowRecorder.Result() {
                    @Override
                    public void level(float value) {
                        if (current(ticket) && !released) result.level(value);
                    }

                    @Override
                    public void ready(File recording) {
                        // A recording that arrives for a stale session, or without a release, is
                        // deleted and never transcribed.
                        if (!current(ticket) || !released) {
                            recording.delete();
                            return;
                        }
                        file = recording;
                        online.recognize(recording, apiKey, new OnlineSpeech.Result() {
                            @Override
                            public void ready(String text) {
                                if (current(ticket)) complete(text);
                            }

                            @Override
                            public void failed(String message) {
                                if (current(ticket)) fail(message);
                            }
                        });
                    }

                    @Override
                    public void failed(String message) {
                        if (current(ticket)) fail(message);
                    }
                });
                // Handler for the platform path begins here; it runs only when no API key was
                // given.
                target.status("正在听 · 可说中文或英文，松手查询，上滑取消");
            } else {
                // Checked before creating the recognizer so the user gets a specific message
                // instead of a generic start failure.
                if (!SpeechRecognizer.isRecognitionAvailable(activity))
                    throw new IOException("手机没有可用的语音识别服务。可以配置千问语音，或点按底部按钮输入查词。");
                speech = SpeechRecognizer.createSpeechRecognizer(activity);
                speech.setRecognitionListener(new RecognitionListener() {
                    @Override
                    public void onReadyForSpeech(Bundle params) {
                        if (current(ticket) && !released && !systemFinal)
                            target.status("请说话 · 松手查询，上滑取消");
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                    }

                    @Override
                    public void onRmsChanged(float value) {
                        // Maps RMS dB to 0–1: -2 gives 0, 4 gives 0.5, 10 and above give 1.
                        if (current(ticket) && !released)
                            target.level(Math.max(0, Math.min(1, (value + 2f) / 12f)));
                    }

                    @Override
                    public void onBufferReceived(byte[] buffer) {
                    }

                    @Override
                    public void onEndOfSpeech() {
                        if (current(ticket) && !released && !systemFinal)
                            target.status("正在识别 · 松手后查询");
                    }

                    @Override
                    public void onError(int error) {
                        // After a final result the recognizer is destroyed, so any later error is
                        // ignored.
                        if (!current(ticket) || systemFinal) return;
                        String message;
                        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
                            message = "请允许麦克风权限，再按住说话";
                        else if (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                                || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
                            message = "手机语音服务没有可用的语言模型。可以配置千问语音，或输入查词。";
                        else
                            message = "没有识别到语音，请重新按住说话；也可以输入查词或配置千问语音。";
                        fail(message);
                    }

                    @Override
                    public void onResults(Bundle b) {
                        if (!current(ticket) || systemFinal) return;
                        ArrayList<String> items = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (items == null || items.isEmpty() || items.get(0).trim().isEmpty()) {
                            fail("没有听清，请重新按住说话");
                            return;
                        }
                        pending = items.get(0).trim();
                        // The text is kept until release; if the user has already let go, it is
                        // completed at once.
                        systemFinal = true;
                        destroySpeech();
                        if (released) complete(pending);
                        else target.status("已听到内容 · 松手查询，上滑取消");
                    }

                    @Override
                    public void onPartialResults(Bundle b) {
                    }

                    @Override
                    public void onEvent(int type, Bundle b) {
                    }
                });

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
                // On Android 14 and later, detection and switching between Chinese and US English
                // are enabled, so either language is accepted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true);
                    intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, "balanced");
                    intent.putStringArrayListExtra(
                            RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES,
                            new ArrayList<>(Arrays.asList("zh-CN", "en-US")));
                    intent.putStringArrayListExtra(
                            RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES,
                            new ArrayList<>(Arrays.asList("zh-CN", "en-US")));
                }
                speech.startListening(intent);
                target.status("正在启动语音识别 · 松手查询，上滑取消");
            }
            // Cap on holding: after 30 seconds without release the session fails. release removes
            // this timer.
            handler.postDelayed(() -> {
                if (current(ticket) && !released) fail("一次最多说 30 秒，已取消，请重新按住说话");
            }, 30000);
        } catch (Exception error) {
            // Cancelling releases anything already started; any non-IO exception becomes a generic
            // message.
            cancel();
            throw new IOException(error instanceof IOException ? error.getMessage()
                    : "无法启动语音，请检查麦克风或点按输入查词");
        }
    }

    void release() {
        // Calls with no active session or after an earlier release do nothing.
        if (!active || released) return;
        // Minimum hold is 1000 ms for recording and 350 ms for the platform recognizer; letting go
        // after 600 ms in recording mode fails the session.
        long minimum = cloud ? 1000 : 350;
        if (SystemClock.elapsedRealtime() - started < minimum) {
            fail(cloud ? "请按住说话至少一秒，再松手查询" : "按住时间太短，请重新说一次");
            return;
        }
        released = true;
        handler.removeCallbacksAndMessages(null);
        // Captured so the timeout below fires only if this same session is still running.
        int ticket = generation;
        if (cloud) {
            result.status("正在上传并识别语音…");
            recorder.finish();
        } else {
            // The recognizer already gave text while the button was held, so no further
            // recognition is needed.
            if (!pending.isEmpty()) {
                complete(pending);
                return;
            }
            result.status("正在识别语音…");
            try {
                if (speech != null) speech.stopListening();
            } catch (Exception error) {
                fail("语音识别未完成，请重试或输入查词");
                return;
            }
        }
        // Recognition timeout is 60 seconds for upload and transcription and 15 seconds for the
        // platform recognizer.
        handler.postDelayed(() -> {
            if (current(ticket)) fail("语音识别超时，请重试或输入查词");
        }, cloud ? 60000 : 15000);
    }

    private boolean current(int ticket) {
        return active && ticket == generation;
    }

    private void complete(String value) {
        // Taken before cancel, which sets result to null.
        Result target = result;
        cancel();
        target.ready(value);
    }

    private void fail(String message) {
        Result target = result;
        cancel();
        if (target != null) target.failed(message);
    }

    private void destroySpeech() {
        if (speech != null) {
            try {
                speech.cancel();
                speech.destroy();
            } catch (Exception ignored) {
            }
            speech = null;
        }
    }

    void cancel() {
        // Bumped first, so callbacks set off by the cancels below are already stale.
        generation++;
        active = false;
        released = false;
        handler.removeCallbacksAndMessages(null);
        recorder.cancel();
        online.cancel();
        destroySpeech();
        if (file != null) {
            file.delete();
            file = null;
        }
        result = null;
        pending = "";
    }

    void close() {
        cancel();
        online.close();
    }
}
