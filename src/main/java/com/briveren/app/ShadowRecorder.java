package com.briveren.app;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.ui.LingoHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a 16 kHz mono 16-bit WAV in the cache, for shadowing and voice
 * lookup. A worker thread writes the file; levels and the result arrive on the main thread. A
 * recording stops at finish(), after two minutes or at 3,840,000 bytes of audio, whichever comes
 * first, and one shorter than a second fails.
 */
final class ShadowRecorder {
    interface Result {
        default void level(float value) {}
        void ready(File file);
        void failed(String message);
    }

    private static final int RATE = 16000;
    /** Two minutes of 16 kHz 16-bit mono. */
    private static final int MAX_BYTES = RATE * 2 * 120;
    private static final int MIN_BYTES = RATE * 2;

    /** One take. The worker stops when running is cleared; cancelled drops its result. */
    private static final class Take {
        final AudioRecord record;
        final File file;
        volatile boolean running = true;
        volatile boolean cancelled;

        Take(AudioRecord record, File file) {
            this.record = record;
            this.file = file;
        }
    }

    private final File folder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Take take;

    ShadowRecorder(Context context) {
        folder = new File(context.getCacheDir(), "recordings");
    }

    /** Starts a new take, ending any earlier one without its callbacks. */
    void start(Result result) throws IOException {
        cancel();
        int buffer = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 8192);
        AudioRecord record = null;
        File file = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException();
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException();
            file = File.createTempFile("shadow-", ".wav", folder);
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException();
        } catch (Exception error) {
            // SecurityException without the permission, IllegalArgumentException or a busy device.
            if (record != null) record.release();
            if (file != null) file.delete();
            throw new IOException("无法开始收音，请检查录音权限或其他 App 是否占用音频。");
        }
        Take current = new Take(record, file);
        take = current;
        new Thread(() -> capture(current, result), "shadow-recorder").start();
    }

    /** Ends the take; the file arrives through ready() or failed(). */
    void finish() {
        if (take != null) take.running = false;
    }

    /** Ends the take without a callback and deletes its file. Files already handed out stay. */
    void cancel() {
        if (take == null) return;
        take.cancelled = true;
        take.running = false;
        take = null;
    }

    boolean isRecording() {
        return take != null;
    }

    private void capture(Take current, Result result) {
        int total = 0;
        boolean written = false;
        try (RandomAccessFile out = new RandomAccessFile(current.file, "rw")) {
            // Room for the header, written once the data length is known.
            out.write(new byte[44]);
            byte[] chunk = new byte[4096];
            long end = SystemClock.elapsedRealtime() + 120_000;
            while (current.running && total < MAX_BYTES && SystemClock.elapsedRealtime() < end) {
                int read = current.record.read(chunk, 0, Math.min(chunk.length, MAX_BYTES - total));
                if (read < 0) {
                    if (current.running) throw new IOException();
                    break;
                }
                if (read == 0) continue;
                out.write(chunk, 0, read);
                total += read;
                float level = level(chunk, read);
                handler.post(() -> {
                    if (take == current) result.level(level);
                });
            }
            out.seek(0);
            out.write(LingoHelpers.makeWavHeader(total));
            written = true;
        } catch (IOException error) {
            written = false;
        } finally {
            try {
                current.record.stop();
            } catch (RuntimeException ignored) {
                // release() below still frees the microphone.
            }
            current.record.release();
        }
        boolean saved = written && total >= MIN_BYTES;
        handler.post(() -> {
            if (current.cancelled || take != current) {
                current.file.delete();
                return;
            }
            take = null;
            if (saved) {
                result.ready(current.file);
            } else {
                current.file.delete();
                result.failed("录音太短或麦克风中断，请录制至少一秒后重试。");
            }
        });
    }

    /** RMS of the 16-bit little-endian samples, scaled by 5 and capped at 1. */
    private static float level(byte[] data, int length) {
        double sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            double sample = (short) (data[i + 1] << 8 | data[i] & 0xff) / 32768.0;
            sum += sample * sample;
        }
        return Math.min(1f, (float) Math.sqrt(sum / Math.max(1, length / 2)) * 5f);
    }
}
