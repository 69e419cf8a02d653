package com.briveren.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import app.ui.DashScopeTtsClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Reads words and sentences aloud. With a saved Qwen key it uses Qwen TTS (qwen3-tts-flash) in the
 * chosen voice; otherwise the phone's TextToSpeech in US English. Either way the speed of the
 * profile applies. Qwen audio passes TtsAudioGuard and is kept in a small cache, named by voice,
 * language and text, and verified again whenever it is reused. Every request raises the
 * generation, so callbacks of a stopped request do nothing; status messages arrive on the main
 * thread.
 */
public final class Speaker {
    private static final int CACHE_FILES = 48;
    private static final String REPLAY = "发音未能播放，缓存已清理，请再点一次听发音。";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final DashScopeTtsClient cloud = new DashScopeTtsClient();
    private final File cache;
    private final TextToSpeech tts;
    /** Set once the phone's engine has US English. */
    private boolean ready;
    private volatile int generation;
    /** The request in progress, so a repeated tap does not restart it. */
    private String current = "";
    private String utterance = "";
    private Consumer<String> status;
    private Consumer<String> error;
    private MediaPlayer player;

    Speaker(Context context) {
        this.context = context.getApplicationContext();
        cache = new File(this.context.getCacheDir(), "tts");
        tts = new TextToSpeech(this.context, this::initialised);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {
                handler.post(() -> {
                    if (id.equals(utterance)) report("手机发音 · 播放中");
                });
            }

            @Override public void onDone(String id) {
                handler.post(() -> {
                    if (id.equals(utterance)) done("手机发音 · 播放完成");
                });
            }

            @Override public void onError(String id) {
                handler.post(() -> {
                    if (id.equals(utterance)) fail("手机发音未能完成，请重新播放或检查英语语音包");
                });
            }
        });
    }

    private void initialised(int code) {
        if (code != TextToSpeech.SUCCESS) return;
        int language = tts.setLanguage(Locale.US);
        ready = language != TextToSpeech.LANG_MISSING_DATA && language != TextToSpeech.LANG_NOT_SUPPORTED;
    }

    /** The engine that pronounce() uses now, for button labels. */
    String route() {
        return new SecureAiSettings(context).hasKey(AiProvider.QWEN) ? "千问 TTS" : "手机发音";
    }

    /** Uses the saved settings; only failures are shown, as a notice. */
    void pronounce(String text) {
        start(text, new TtsSettings(context).snapshot(), true, null, message -> AppNotice.show(context, message));
    }

    public void pronounce(String text, Consumer<String> status) {
        start(text, new TtsSettings(context).snapshot(), true, status, status);
    }

    /** Reads the user's own practice text with the phone's speech at the given speed. */
    void speak(String text, float speed, Consumer<String> status) {
        TtsProfile saved = new TtsSettings(context).snapshot();
        start(text, new TtsProfile(saved.voice, saved.language, speed), false, status, status);
    }

    /** Plays a sample with draft settings that are not saved yet. */
    void preview(String text, TtsProfile profile, Consumer<String> status) {
        start(text, profile, true, status, status);
    }

    public void stop() {
        generation++;
        current = "";
        utterance = "";
        status = null;
        error = null;
        handler.removeCallbacksAndMessages(null);
        HttpURLConnection connection = cloud.connection;
        if (connection != null) connection.disconnect();
        if (player != null) {
            player.release();
            player = null;
        }
        tts.stop();
    }

    void close() {
        stop();
        tts.shutdown();
        executor.shutdownNow();
    }

    /** onStatus may be null when only failures are wanted. */
    private void start(String text, TtsProfile profile, boolean online, Consumer<String> onStatus, Consumer<String> onError) {
        String request = online + ":" + profile.voice + ":" + profile.language + ":" + profile.speed + ":" + text;
        if (request.equals(current)) {
            if (onStatus != null) onStatus.accept("正在准备或播放这段发音，请稍等");
            return;
        }
        stop();
        String key;
        try {
            SecureAiSettings settings = new SecureAiSettings(context);
            key = online && settings.hasKey(AiProvider.QWEN) ? settings.snapshot(AiProvider.QWEN).key : "";
        } catch (IOException unreadable) {
            // A stored key that cannot be read is not replaced by the phone's voice unasked.
            onError.accept("无法读取千问语音配置，请重新保存 Key");
            return;
        }
        current = request;
        status = onStatus;
        error = onError;
        int token = generation;
        if (!key.isEmpty()) {
            report("正在生成千问发音…");
            executor.execute(() -> synthesize(text, profile, key, token));
            return;
        }
        if (!ready) {
            fail("手机发音尚未就绪，请稍后重试，或配置千问语音 Key / 英语语音包");
            return;
        }
        utterance = "briveren-" + token;
        tts.setPitch(1f);
        tts.setSpeechRate(profile.speed);
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utterance) == TextToSpeech.ERROR) {
            fail("手机发音未能播放，请重试或配置千问语音 Key");
        }
    }

    /** Worker thread: finds or fetches the guarded audio, then plays it on the main thread. */
    private void synthesize(String text, TtsProfile profile, String key, int token) {
        File file = null;
        String problem = null;
        try {
            file = new File(cache, name(profile.voice + "\n" + profile.language + "\n" + text) + ".wav");
            if (file.isFile()) {
                TtsAudioGuard.protect(Files.readAllBytes(file.toPath()));
                file.setLastModified(System.currentTimeMillis());
            } else {
                byte[] wav = TtsAudioGuard.protect(cloud.synthesize(text, key, profile.voice, profile.language, () -> token == generation));
                store(file, wav);
            }
        } catch (IOException failure) {
            if (file != null && file.isFile()) {
                file.delete();
                problem = REPLAY;
            } else {
                problem = failure.getMessage() != null && failure.getMessage().startsWith("千问")
                        ? failure.getMessage() : "千问发音未完成，请检查网络后重试";
            }
        } catch (Exception failure) {
            problem = "千问发音未完成，请检查网络后重试";
        }
        File audio = file;
        String message = problem;
        handler.post(() -> {
            if (token != generation) return;
            if (message != null) fail(message);
            else play(audio, profile.speed, token);
        });
    }

    private void play(File file, float speed, int token) {
        try {
            MediaPlayer current = new MediaPlayer();
            player = current;
            current.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            current.setDataSource(file.getAbsolutePath());
            current.setOnPreparedListener(prepared -> {
                if (token != generation) return;
                // Pitch stays at 1, so a slower speed keeps the voice.
                current.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(1f));
                current.start();
                report("千问 TTS · 播放中");
            });
            current.setOnCompletionListener(finished -> {
                if (token == generation) done("千问 TTS · 播放完成");
            });
            current.setOnErrorListener((failed, what, extra) -> {
                if (token != generation) return true;
                // Audio that the player rejects is not kept for the next tap.
                file.delete();
                fail(REPLAY);
                return true;
            });
            current.prepareAsync();
        } catch (Exception failure) {
            file.delete();
            fail(REPLAY);
        }
    }

    /** Writes through a temporary file, so a half-written file never looks cached. */
    private void store(File file, byte[] wav) throws IOException {
        if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("千问发音未能保存，请检查手机存储空间");
        File part = new File(cache, file.getName() + ".part");
        Files.write(part.toPath(), wav);
        if (!part.renameTo(file)) throw new IOException("千问发音未能保存，请检查手机存储空间");
        File[] files = cache.listFiles((folder, name) -> name.endsWith(".wav"));
        if (files == null || files.length <= CACHE_FILES) return;
        // The least recently used files go first.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length - CACHE_FILES; i++) files[i].delete();
    }

    private static String name(String value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format(Locale.ROOT, "%02x", b));
        }
        return out.toString();
    }

    private void report(String message) {
        if (status != null) status.accept(message);
    }

    private void done(String message) {
        Consumer<String> target = status;
        stop();
        if (target != null) target.accept(message);
    }

    private void fail(String message) {
        Consumer<String> target = error;
        stop();
        if (target != null) target.accept(message);
    }
}
