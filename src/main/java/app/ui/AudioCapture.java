/*
 * Records 16-bit mono PCM, one session at a time. The source is the microphone at 16 kHz, or other
 * apps' media playback at 48 kHz when a MediaProjection is supplied. start builds and starts an
 * AudioRecord, creates a temp .wav file in the cache, publishes the session and starts a
 * background thread (record) with the listener. stop signals that thread by clearing the
 * session's recording flag and stopping the recorder.
 */
package app.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.briveren.app.VideoAudioService;

import java.io.File;
import java.io.IOException;

public final class AudioCapture {
    /**
     * Non-null while a capture is registered; start refuses to begin another while it is set.
     */
    public AudioRecorderState session;

    /**
     * Clears the flag before stopping the recorder. Exceptions from stop are swallowed. Does
     * nothing when no session exists.
     */
    public final void stop() {
        if (session != null) {
            session.recording = false;
            try {
                session.recorder.stop();
            } catch (Exception ignored) {
            }
        }
    }
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final void start(VideoAudioService context, MediaProjection projection,
            int maxSeconds, VideoSpeechCallback listener) throws IOException {
        if (this.session != null) {
            throw new IOException("请先结束当前截取");
        }
        AudioRecorderState current = new AudioRecorderState();
        current.recording = true;
        // Without a projection the rate is 16 kHz; with one it is 48 kHz, even on API levels below
        // Q where the microphone is used instead.
        current.sampleRate = projection == null ? 16_000 : 48_000;
        current.channels = 1;
        current.maxSeconds = maxSeconds;
        try {
            int minimum = AudioRecord.getMinBufferSize(current.sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code when the rate, channel and encoding
            // combination is unsupported.
            if (minimum <= 0) {
                throw new IOException();
            }
            AudioRecord.Builder builder = new AudioRecord.Builder().setAudioFormat(
                    new AudioFormat.Builder().setSampleRate(current.sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(minimum, 32_768));
            // With a projection, capture other apps' playback instead of the microphone
            if (projection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setAudioPlaybackCaptureConfig(
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                        .excludeUid(android.os.Process.myUid()).build());
            } else {
                builder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            current.recorder = builder.build();
            if (current.recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException();
            }
            context.getSharedPreferences("video_words_v1", Context.MODE_PRIVATE);
            File directory = new File(context.getCacheDir(), "video-words");
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("无法创建本机音频缓存");
            }
            current.outputFile = File.createTempFile("capture-", ".wav", directory);
            current.recorder.startRecording();
            // startRecording can fail without throwing, so the recording state is checked
            // explicitly.
            if (current.recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException();
            }
            // The session is published only after recording is confirmed and just before the
            // reader thread starts.
            this.session = current;
            new Thread(() -> record(current, listener), "video-audio-capture").start();
        } catch (Exception error) {
            if (current.recorder != null) {
                current.recorder.release();
            }
            if (current.outputFile != null) {
                current.outputFile.delete();
            }
            throw new IOException("无法开始收音，请检查录音权限或其他 App 是否占用音频。");
        }
    }

    /**
     * Streams the recorder into the WAV file until the session stops, the writer is full or the
     * deadline passes, then checks what was written; runs on the capture thread.
     */
    private void record(AudioRecorderState state, VideoSpeechCallback callback) {
        String error = null;
        try {
            // Try-with-resources closes the writer even when the loop throws.
            try (WavWriter writer = new WavWriter(
                    state.outputFile,
                    state.sampleRate,
                    state.channels,
                    state.maxSeconds
            )) {

                byte[] sampleData = new byte[8192];
                // The deadline is maxSeconds multiplied by 1000 ms from the start of
                // capture.
                long deadline =
                        SystemClock.elapsedRealtime() +
                                state.maxSeconds * 1000L;
                while (state.recording &&
                        SystemClock.elapsedRealtime() < deadline) {
                    // Each read asks for up to 8192 bytes.
                    int read =
                            state.recorder.read(sampleData, 0, sampleData.length);
                    if (read < 0) {
                        if (state.recording) {
                            throw new IOException();
                        }
                        break;
                    }
                    // A zero-byte read goes straight to the next read, which is
                    // bounded only by the recording flag and the deadline.
                    if (read <= 0) {
                        continue;
                    }
                    // Capture ends early as soon as writeSamples returns false.
                    if (!writer.writeSamples(sampleData, read)) {
                        break;
                    }
                }
                // Checks run in priority order. Fewer than 16000 written means too
                // short; a peak below 64 or fewer than 160 loud samples means no sound.
                // Error stays null only if both pass.
                if (writer.written < 16000) {
                    error = "截取不足一秒，请播放一小段英文后再结束。";
                } else if (
                        writer.peak < 64 || writer.loudCount < 160) {
                    error = "没有录到声音。请确认视频正在播放；若视频禁止内录，可改用外放收音或导入手机录屏。";
                }
            } catch (Exception e) {
                error = "音频截取中断，请重新开始。";
            }

        } finally {
            // The recorder is stopped (errors ignored) and released even if creating
            // the writer failed.
            state.recording = false;
            try {
                state.recorder.stop();
            } catch (Exception ignored) {
            }
            state.recorder.release();
        }
        // The error, or null on success, goes to the callback on the capture handler
        // through finish.
        String result = error;
        handler.post(() -> finish(state, result, callback));
    }

    /** Ends a capture on the main thread: keeps its file as the task's clip or reports the error. */
    private void finish(AudioRecorderState state, String error, VideoSpeechCallback callback) {
        // A session is current only if capture still points at this state and no stop was
        // requested; a stale one just deletes its file, with no callback or message.
        boolean current = this.session == state && !state.stopRequested;
        if (!current) {
            state.outputFile.delete();
            return;
        }
        // Clearing session first means any later completion for this same state counts as
        // stale.
        this.session = null;
        File audioFile = state.outputFile;
        if (error == null) {
            // If the service's current job has moved on, this recording belongs to no
            // active job, so its file is dropped without a message.
            if (callback.jobId != callback.service.generation) {
                audioFile.delete();
                return;
            }
            // The projection stops before the file goes to the store; if saving fails, the
            // file is deleted and an error is shown in place of the status.
            callback.service.stopProjection();
            try {
                callback.service.analysis.setAudioFile(audioFile);
                callback.service.finishTask("\u97f3\u9891\u5df2\u5f55\u597d\uff0c\u70b9\u51fb\u8f6c\u6210\u82f1\u6587\u6587\u5b57");
            } catch (Exception saveError) {
                audioFile.delete();
                callback.service.failTask("\u672c\u6bb5\u97f3\u9891\u672a\u80fd\u4fdd\u5b58\uff0c\u8bf7\u91cd\u65b0\u622a\u53d6\u3002");
            }
        } else {
            // After an error the file is always deleted, but the error is shown only if
            // this job is still the current one.
            audioFile.delete();
            if (callback.jobId == callback.service.generation) {
                callback.service.failTask(error);
            }
        }
    }
}
