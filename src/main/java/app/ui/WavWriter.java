/*
 * Streams interleaved 16-bit little-endian PCM into a WAV file as mono 16 kHz samples. Each
 * complete input frame is averaged across channels and linearly resampled from sampleRate to 16
 * kHz. Output is buffered 4096 samples at a time, while peak and loudCount record the signal
 * level. The constructor reserves header space, writeSamples is called repeatedly, and close
 * flushes the buffer and writes the header with the final data size.
 */
package app.ui;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class WavWriter implements Closeable {
    /**
     * Bytes of the current frame collected so far; a frame split across two writeSamples calls is
     * completed on the next call.
     */
    public int framePos;
    public int outPos;
    public int written;
    public int loudCount;
    public int peak;
    public long frameCount;
    /**
     * Position of the next output sample, in units where one input frame is 16000 and one output
     * sample is sampleRate.
     */
    public long nextPos;
    public int lastLevel;
    public boolean closed;
    public final byte[] outBuffer = new byte[8192];
    public final int sampleRate;
    public final int channels;
    public final int maxSamples;
    public final byte[] frame;
    public final RandomAccessFile file;

    public WavWriter(File file, int sampleRate, int channels, int maxSeconds) throws IOException {
        // Rejects rates outside 8000 to 192000 Hz, channel counts outside 1 to 8 and durations
        // outside 1 to 120 seconds.
        if (sampleRate < 8000 || sampleRate > 192000 || channels < 1 || channels > 8 || maxSeconds < 1 || maxSeconds > 120) {
            throw new IOException("\u97f3\u9891\u683c\u5f0f\u6216\u65f6\u957f\u4e0d\u53ef\u7528");
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
        // The limit counts output samples at 16 kHz, so 120 seconds allows 1,920,000 samples
        // whatever the input rate.
        this.maxSamples = maxSeconds * 16000;
        this.frame = new byte[channels * 2];
        this.file = new RandomAccessFile(file, "rw");
        // Truncates any previous content of the file.
        this.file.setLength(0L);
        // Reserve space for the WAV header
        this.file.write(new byte[44]);
    }

    public final boolean writeSamples(byte[] samples, int len) throws IOException {
        // len must not exceed samples.length and the writer must still be open.
        if (this.closed || len < 0 || samples.length - len < 0) {
            throw new IOException("\u97f3\u9891\u8bfb\u53d6\u4e2d\u65ad");
        }
        for (int index = 0; index < len && this.written < this.maxSamples; index++) {
            byte b = samples[index];
            int pos = this.framePos;
            int next = pos + 1;
            this.framePos = next;
            this.frame[pos] = b;
            if (next == this.frame.length) {
                this.framePos = 0;
                // Mix the 16-bit channels of one frame down to mono
                long sum = 0L;
                for (int k = 0; k < this.channels; k++) {
                    byte lo = this.frame[k * 2];
                    byte hi = this.frame[k * 2 + 1];
                    // hi is sign-extended while lo is masked, giving the signed little-endian
                    // 16-bit value.
                    short sample = (short) ((hi << 8) | (lo & 255));
                    sum += sample;
                }
                // Integer division rounds toward zero.
                int frameAvg = (int) (sum / this.channels);
                long currentIndex = this.frameCount * 16000L;
                int targetRate = this.sampleRate;
                if (this.frameCount == 0L) {
                    this.writeSample(frameAvg);
                    // The first frame is written directly; the next output sample falls one output
                    // period later, at sampleRate in these units.
                    this.nextPos = targetRate;
                } else {
                    // Linearly interpolate output samples at 16 kHz between the previous and current frame
                    while (this.nextPos <= currentIndex && this.written < this.maxSamples) {
                        // delta runs from 1 to 16000 across the gap since the previous frame. At
                        // 48000 Hz frame 0 writes one sample, frames 1 and 2 none, and frame 3
                        // gives delta 16000, i.e. its own level. At 8000 Hz frame 1 writes a
                        // midpoint, then its own level.
                        long delta = this.nextPos - (this.frameCount - 1) * 16000L;
                        int v = (int) ((frameAvg - this.lastLevel) * delta / 16000L + this.lastLevel);
                        this.writeSample(v);
                        this.nextPos += targetRate;
                    }
                }
                this.lastLevel = frameAvg;
                this.frameCount++;
            }
        }
        // Returns false once the sample limit is reached, after which further input is ignored.
        return this.written < this.maxSamples;
    }

    public final void writeSample(int v) throws IOException {
        int abs = Math.abs(v);
        this.peak = Math.max(this.peak, abs);
        // Samples with magnitude 64 or more count as loud.
        if (abs >= 64) {
            this.loudCount++;
        }
        int pos = this.outPos;
        // Stored little-endian; the casts keep the low 16 bits.
        this.outBuffer[pos] = (byte) v;
        this.outBuffer[pos + 1] = (byte) (v >> 8);
        int end = pos + 2;
        this.outPos = end;
        this.written++;
        // Flushes when the 8192-byte buffer is full, i.e. every 4096 samples.
        if (end == this.outBuffer.length && end > 0) {
            this.file.write(this.outBuffer, 0, end);
            this.outPos = 0;
        }
    }

    @Override
    public final void close() throws IOException {
        RandomAccessFile raf = this.file;
        // Closing twice does nothing.
        if (this.closed) {
            return;
        }
        this.closed = true;
        try {
            if (this.outPos > 0) {
                raf.write(this.outBuffer, 0, this.outPos);
                this.outPos = 0;
            }
            raf.seek(0L);
            // The header is built from the data size in bytes, two per written sample, and written
            // over the space reserved at the start.
            raf.write(LingoHelpers.makeWavHeader(this.written * 2));
        } finally {
            // The file is closed even if flushing or writing the header fails.
            raf.close();
        }
    }
}
