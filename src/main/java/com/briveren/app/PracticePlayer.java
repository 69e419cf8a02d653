package com.briveren.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Plays practice clips one after another with MediaPlayer: the per-sentence lesson assets, or a
 * recorded file. Every start and stop raises the generation, and each listener and timeout
 * carries the value it was made with, so callbacks of an older playback do nothing. All calls and
 * status messages are on the main thread.
 */
final class PracticePlayer {
    private static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();

    private final Context context;
    private final AudioManager audio;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private AudioFocusRequest focus;
    private Consumer<String> status;
    private int generation;

    PracticePlayer(Context context) {
        this.context = context.getApplicationContext();
        audio = context.getSystemService(AudioManager.class);
    }

    /** Plays asset clips in order at the given speed; with loop it starts over after the last. */
    void assets(List<String> paths, float speed, boolean loop, Consumer<String> status) {
        start(paths, speed, loop, false, status);
    }

    /** Plays a recording once at normal speed. */
    void recording(File file, Consumer<String> status) {
        start(Collections.singletonList(file.getAbsolutePath()), 1f, false, true, status);
    }

    void stop() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException ignored) {
                // The rest of the cleanup still runs.
            }
            player = null;
        }
        if (focus != null) {
            audio.abandonAudioFocusRequest(focus);
            focus = null;
        }
        status = null;
    }

    private void start(List<String> clips, float speed, boolean loop, boolean file, Consumer<String> target) {
        stop();
        int token = generation;
        status = target;
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(ATTRIBUTES)
                .setOnAudioFocusChangeListener(change -> {
                    if (token == generation && change < 0) fail("播放已中断，可重新播放");
                }, handler).build();
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            fail("暂时无法播放，请结束其他音频后重试");
            return;
        }
        play(clips, 0, speed, loop, file, token);
    }

    private void play(List<String> clips, int index, float speed, boolean loop, boolean file, int token) {
        if (token != generation) return;
        if (index >= clips.size()) {
            if (loop && !clips.isEmpty()) {
                play(clips, 0, speed, true, file, token);
                return;
            }
            Consumer<String> target = status;
            stop();
            if (target != null) target.accept("播放完成");
            return;
        }
        try {
            MediaPlayer current = new MediaPlayer();
            player = current;
            boolean[] prepared = {false};
            current.setAudioAttributes(ATTRIBUTES);
            if (file) {
                current.setDataSource(clips.get(index));
            } else {
                try (AssetFileDescriptor asset = context.getAssets().openFd(clips.get(index))) {
                    current.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            }
            report("正在准备音频…");
            current.setOnPreparedListener(ready -> {
                if (token != generation || player != current) return;
                prepared[0] = true;
                try {
                    // Pitch stays at 1, so slowing down keeps the speaker's voice.
                    current.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(1f));
                    current.start();
                    report("播放中 · " + speed + "×");
                } catch (RuntimeException error) {
                    fail("音频输出未能启动，请重新播放。");
                }
            });
            current.setOnCompletionListener(done -> {
                if (token != generation || player != current) return;
                current.release();
                player = null;
                play(clips, index + 1, speed, loop, file, token);
            });
            current.setOnErrorListener((failed, what, extra) -> {
                if (token == generation) fail("音频未能播放，请重试；在线素材也可打开来源页面。");
                return true;
            });
            handler.postDelayed(() -> {
                if (token == generation && player == current && !prepared[0]) fail("音频加载超时，请重试或使用离线素材。");
            }, 15000);
            current.prepareAsync();
        } catch (Exception error) {
            fail("无法播放这段音频，请重试。");
        }
    }

    private void report(String message) {
        if (status != null) status.accept(message);
    }

    /** Stops first, so the message is the last thing the caller hears from this playback. */
    private void fail(String message) {
        Consumer<String> target = status;
        stop();
        if (target != null) target.accept(message);
    }
}
