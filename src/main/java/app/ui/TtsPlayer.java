/*
 * Drives spoken playback of text, either through the cloud synthesizer when a saved API key exists
 * or through the platform TextToSpeech engine otherwise. speakText is the entry point: it
 * deduplicates requests, stops whatever is playing, splits the text into chunks and starts
 * speakSegment at chunk 0. speakSegment either reports completion or plays one chunk, handing
 * later chunks to callback objects. The shared generation counter ties these calls together:
 * stopPlayback bumps it, and any call carrying an older value is ignored. Status and completion
 * messages both flow through the onDone consumer.
 */
package app.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Consumer;

public final class TtsPlayer {
    public final Context context;
    public final CloudSynthesizer cloudSynth;
    public final LocalSynthesizer localSynth;
    public final TextToSpeech tts;
    /**
     * Gates local playback: without an API key, speakText refuses to start while this is false.
     */
    public boolean ready = false;
    /**
     * Voice, language, speed and text of the request in progress, or empty when idle; an identical
     * request is rejected while it is set.
     */
    public String currentKey = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cancellation token: speakText captures it, stopPlayback increments it, and speakSegment
     * drops any call whose genId no longer matches.
     */
    public int generation;
    public String utteranceId = "";
    public PendingPlayback pendingPlayback;
    public Consumer onDone;
    public Consumer onError;

    /**
     * Keeps the application context, so the player does not hold on to the wrapper passed in; the
     * TextToSpeech engine reports readiness asynchronously to TtsInitListener.
     */
    public TtsPlayer(ContextWrapper wrapper) {
        this.context = wrapper.getApplicationContext();
        this.cloudSynth = new CloudSynthesizer(this.context);
        this.localSynth = new LocalSynthesizer(this.context, false);
        this.tts = new TextToSpeech(this.context, new TtsInitListener(this));
        this.tts.setOnUtteranceProgressListener(new TtsCallbacks(this));
    }

    /**
     * Setting released before cancel and shutdownNow keeps speakSegment from submitting further
     * work to the executor once it has been shut down.
     */
    public void release() {
        stopPlayback();
        this.cloudSynth.released = true;
        this.cloudSynth.cancel();
        this.cloudSynth.executor.shutdownNow();
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }
    }

    /**
     * Plays texts[index] only; continuation to later chunks happens through the callback objects
     * created here, which carry the same genId.
     */
    public void speakSegment(ArrayList<String> texts, int index, String apiKey, VoiceOption config, int genId, Consumer onDone, Consumer onError) {
        if (genId != this.generation) return;
        // Past the last chunk the whole chain is finished and all per-request state is cleared; an
        // empty list reports completion at once.
        if (index >= texts.size()) {
            this.currentKey = "";
            this.utteranceId = "";
            this.pendingPlayback = null;
            this.onError = null;
            this.onDone = null;
            KeyedRunner.clearKey(this);
            String status;
            if (apiKey.isEmpty()) {
                status = "手机发音 · 播放完成";
            } else {
                status = "千问 TTS · 播放完成";
            }
            onDone.accept(status);
            return;
        }

        String text = texts.get(index);
        // Shown only for multi-chunk text, e.g. index 1 of 3 chunks gives " · 2/3".
        String progress = texts.size() > 1 ? " · " + (index + 1) + "/" + texts.size() : "";

        if (!apiKey.isEmpty()) {
            onDone.accept("正在生成千问发音…" + progress);
            SegmentCallback segmentDone = new SegmentCallback(this, genId, config, texts, index, apiKey, onDone, onError, progress);
            // Unlike currentKey this omits speed, so two requests that differ only in speed share
            // a cloud request key.
            String requestKey = config.voice + ":" + config.language + ":" + text;
            // Nothing is requested once released or while the same voice, language and text is the active request
            if (!this.cloudSynth.released && !requestKey.equals(this.cloudSynth.activeKey)) {
                this.cloudSynth.cancel();
                this.cloudSynth.activeKey = requestKey;
                // The 60 second deferred task and the synthesis task both carry the synthesizer's
                // generation read here, tying them to this one request.
                int requestGen = this.cloudSynth.generation;
                this.cloudSynth.handler.postDelayed(new DeferredActionTask(requestGen, 1, this.cloudSynth, segmentDone), 60000L);
                this.cloudSynth.executor.execute(new SynthesisTask(this.cloudSynth, text, config, requestGen, apiKey, segmentDone));
            }
            return;
        }

        // With no key the local engine is used, and onDone first receives a status hint rather
        // than a completion.
        onDone.accept("手机发音 · 配置千问语音 Key 后使用千问 TTS");
        this.utteranceId = "briveren-" + genId + "-" + index;
        this.onDone = onDone;
        this.onError = onError;
        // Captures this chunk's arguments so the chain can be continued from the utterance
        // callbacks.
        this.pendingPlayback = new PendingPlayback(this, texts, index, apiKey, config, genId, onDone, onError);
        this.tts.setPitch(1.0f);
        this.tts.setSpeechRate(config.speed);
        // Queue mode 0 is QUEUE_FLUSH, so anything the engine still had queued is dropped.
        int result = this.tts.speak(text, 0, null, this.utteranceId);
        // -1 is TextToSpeech.ERROR; playback state is reset before the error is reported.
        if (result == -1) {
            stopPlayback();
            onError.accept("手机发音未能播放，请重试或配置千问语音 Key");
        }
    }

    public void speakText(String text, VoiceOption config, Consumer onDone, Consumer onError) {
        String key = config.voice + ":" + config.language + ":" + config.speed + ":" + text;
        if (!this.currentKey.isEmpty() && this.currentKey.equals(key)) {
            onDone.accept("正在准备或播放这段发音，请稍等");
            return;
        }
        // Must precede reading generation below, so the new request gets the incremented value and
        // older callbacks become stale.
        stopPlayback();

        ArrayList<String> texts;
        try {
            texts = LingoHelpers.splitIntoChunks(text);
        } catch (IOException e) {
            onError.accept(e.getMessage());
            return;
        }

        String apiKey;
        try {
            // Any failure reading the stored configuration aborts the request with a message
            // instead of falling back to local speech.
            AiPrefStore prefs = new AiPrefStore(this.context, 0);
            AiServiceConfig configDefault = prefs.loadDefaultConfig();
            apiKey = (String) configDefault.apiKey;
        } catch (Exception e) {
            onError.accept("无法读取千问语音配置，请重新保存 Key");
            return;
        }

        if (apiKey.isEmpty() && !this.ready) {
            onError.accept("手机发音尚未就绪，请稍后重试，或配置千问语音 Key / 英语语音包");
            return;
        }

        int genId = this.generation;
        this.currentKey = key;

        // Posted before the first segment starts, so it covers the whole chain.
        DeferredActionTask timeoutTask = new DeferredActionTask(genId, 2, this, onDone);
        KeyedRunner.postKeyed(timeoutTask, this);

        speakSegment(texts, 0, apiKey, config, genId, onDone, onError);
    }

    public void speakSaved(String text) {
        // Missing entries fall back to the defaults given here; a stored value of the wrong type
        // throws ClassCastException and the whole option reverts to VoiceOption.DEFAULT.
        SharedPreferences prefs = this.context.getSharedPreferences("tts_preferences_v1", 0);
        VoiceOption config;
        try {
            String voice = prefs.getString("voice", "Aiden");
            String language = prefs.getString("language", "English");
            float speed = prefs.getFloat("speed", 1.0f);
            config = new VoiceOption(voice, language, speed);
        } catch (RuntimeException e) {
            config = VoiceOption.DEFAULT;
        }
        // Status and completion messages are discarded here; only errors reach a consumer.
        speakText(text, config, new NoOpConsumer(), new ResultConsumer(1, this));
    }

    public void speakSavedWith(String text, Consumer onResult) {
        SharedPreferences prefs = this.context.getSharedPreferences("tts_preferences_v1", 0);
        VoiceOption config;
        try {
            String voice = prefs.getString("voice", "Aiden");
            String language = prefs.getString("language", "English");
            float speed = prefs.getFloat("speed", 1.0f);
            config = new VoiceOption(voice, language, speed);
        } catch (RuntimeException e) {
            config = VoiceOption.DEFAULT;
        }
        // The single consumer receives status, completion and error messages alike.
        speakText(text, config, onResult, onResult);
    }

    public void stopPlayback() {
        KeyedRunner.clearKey(this);
        this.utteranceId = "";
        this.pendingPlayback = null;
        this.onError = null;
        this.onDone = null;
        // Removes every callback and message posted to the main handler, not just those of the
        // current request.
        this.mainHandler.removeCallbacksAndMessages(null);
        this.generation++;
        this.currentKey = "";
        this.cloudSynth.cancel();
        this.localSynth.stop();
        if (this.tts != null) {
            this.tts.stop();
        }
    }

}
