/*
 * Records 16-bit mono PCM, one session at a time. The source is the microphone at 16 kHz, or other
 * apps' media playback at 48 kHz when a MediaProjection is supplied. start2 builds and starts an
 * AudioRecord, creates a temp .wav file in the cache, publishes the session and starts a
 * background thread (TaskRunnable3) with the listener. stop signals that thread by clearing the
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

import com.briveren.app.VideoAudioService;

import java.io.File;
import java.io.IOException;

public final class AudioCapture {
    /**
     * Non-null while a capture is registered; start2 refuses to begin another while it is set.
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

    public final void start2(VideoAudioService context, MediaProjection projection,
            int interruptLength, VideoSpeechCallback listener) throws IOException {
        if (this.session != null) {
            throw new IOException("请先结束当前截取");
        }
        AudioRecorderState current = new AudioRecorderState();
        current.recording = true;
        // Without a projection the rate is 16 kHz; with one it is 48 kHz, even on API levels below
        // Q where the microphone is used instead.
        current.sampleRate = projection == null ? 16_000 : 48_000;
        current.channelConfig = 1;
        current.bufferSize = interruptLength;
        try {
            int minimum = AudioRecord.getMinBufferSize(current.sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code when the rate, channel and encoding
            // combination is unsupported.
            if (minimum <= 0) {
                throw new IOException();
            }
            AudioRecord.Builder format = new AudioRecord.Builder().setAudioFormat(
                    new AudioFormat.Builder().setSampleRate(current.sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(minimum, 32_768));
            // With a projection, capture other apps' playback instead of the microphone
            if (projection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                format.setAudioPlaybackCaptureConfig(
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                        .excludeUid(android.os.Process.myUid()).build());
            } else {
                format.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            current.recorder = format.build();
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
            new Thread(new TaskRunnable3(this, current, listener, 15), "video-audio-capture").start();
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
}
