/*
 * Turns an audio byte array into a normalized WAV wrapped in an AnalysisResult. Input that already
 * parses is rebuilt directly; otherwise the bytes go through a temp file in cacheDir,
 * MediaExtractor and, for compressed tracks, a MediaCodec, before a WAV header is written around
 * the PCM. While decoding, a controller built from the caller's generation checks for cancellation
 * against a 15-second deadline. cancel() bumps generation, drops pending main-thread callbacks and
 * disconnects the current HTTP connection. trimCache prunes the cache directory by age, count and
 * total size.
 */
package app.ui;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.ui.compat.AnalysisResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AudioDecoder {
    /**
     * Fallback inputs larger than this, or shorter than the 44-byte WAV header, are rejected
     * before any temp file is written.
     */
    private static final int MAX_AUDIO_BYTES = 8_500_000;
    private static final int PCM_COPY_BUFFER_BYTES = 256 * 1024;
    /**
     * Each dequeue waits at most 10 ms, so the decode loop returns to its cancellation check
     * often.
     */
    private static final int DECODER_TIMEOUT_US = 10_000;
    private static final long DECODER_DEADLINE_MS = 15_000L;
    /**
     * trimCache deletes any file past the 48th newest, or any file reached once the running total
     * passes 24,000,000 bytes.
     */
    private static final int MAX_CACHE_FILES = 48;
    private static final long MAX_CACHE_BYTES = 24_000_000L;

    public static final Object lock = new Object();

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final File cacheDir;
    public final AiPrefStore cache;
    public final DashScopeTtsClient connectionState;
    public volatile boolean cancelled;
    /**
     * cancel() increments this; decodeToWav gets the caller's generation and passes it, with this
     * decoder, to the cancellation controller.
     */
    public volatile int generation;
    public String lastMessage = "";

    public AudioDecoder(Context context) {
        cacheDir = new File(context.getCacheDir(), "");
        connectionState = new DashScopeTtsClient();
        connectionState.requestId = "";
        cache = new AiPrefStore(context, 4);
    }

    /**
     * The connection is read into a local and the field is cleared before disconnect(), so the
     * captured connection is the one closed.
     */
    public final void cancel() {
        generation++;
        lastMessage = "";
        mainHandler.removeCallbacksAndMessages(null);
        DashScopeTtsClient connectionState = this.connectionState;
        HttpURLConnection current = connectionState.connection;
        connectionState.connection = null;
        if (current != null) {
            current.disconnect();
        }
    }

    /**
     * A parse failure marked reportable falls back to the platform decoder; any other parse
     * failure is rethrown. Every fallback failure surfaces as a non-reportable
     * AudioParseException, except an IOException from creating the temp file.
     */
    public final AnalysisResult decodeToWav(byte[] compressed, int requestGeneration) throws IOException {
        // Use the input directly when it already parses; otherwise fall back to the platform decoder if allowed.
        try {
            return new AnalysisResult(LingoHelpers.rebuildWavWithCues(compressed), 19, "pcm");
        } catch (AudioParseException e) {
            if (!e.reportable) {
                throw e;
            }
        }
        File cacheDir = this.cacheDir;
        EnumFileTypeInfo controller = new EnumFileTypeInfo(this, requestGeneration, 1);

        if (compressed.length < 44 || compressed.length > MAX_AUDIO_BYTES) throw new AudioParseException("ANDROID_INPUT_SIZE", false);
        // This call sits outside the try, so nothing needs deleting if it fails.
        File input = File.createTempFile("decode-", ".wav", cacheDir);

        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        byte[] normalized;
        try {
            long deadline = SystemClock.elapsedRealtime() + DECODER_DEADLINE_MS;
            // MediaExtractor is given a file path, so the bytes are written out first; the ".wav"
            // suffix is used whatever the real format is.
            try (FileOutputStream output = new FileOutputStream(input)) { output.write(compressed); }
            LingoHelpers.checkCancelled(controller, deadline);
            extractor.setDataSource(input.getAbsolutePath());

            int trackIndex = -1;
            MediaFormat inputFormat = null;
            // Only the first track whose MIME type starts with "audio/" is used; any later tracks
            // are ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { trackIndex = i; inputFormat = format; break; }
            }
            if (trackIndex < 0) throw new AudioParseException("ANDROID_NO_AUDIO", false);
            extractor.selectTrack(trackIndex);

            String mime = inputFormat.getString(MediaFormat.KEY_MIME);
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            // Raw PCM tracks need no codec; each sample is copied straight into pcm.
            if ("audio/raw".equals(mime)) {
                ByteBuffer buffer = ByteBuffer.allocate(PCM_COPY_BUFFER_BYTES);
                while (true) {
                    LingoHelpers.checkCancelled(controller, deadline);
                    buffer.clear();
                    int read = extractor.readSampleData(buffer, 0);
                    if (read < 0) break;
                    // Position and limit frame exactly the bytes just read, so copyBytes takes
                    // only those.
                    buffer.position(0);
                    buffer.limit(read);
                    LingoHelpers.copyBytes(pcm, buffer, read);
                    extractor.advance();
                }
            } else {
                // This asks the decoder for 16-bit output; the encoding actually used is read
                // later from the output format.
                inputFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                codec = MediaCodec.createDecoderByType(mime);
                codec.configure(inputFormat, null, null, 0);
                codec.start();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                MediaFormat outputFormat = inputFormat;
                boolean inputDone = false;
                boolean outputDone = false;
                // Input feeding and output draining are interleaved in one loop until the decoder
                // emits a buffer flagged end-of-stream.
                while (!outputDone) {
                    LingoHelpers.checkCancelled(controller, deadline);
                    if (!inputDone) {
                        int inputIndex = codec.dequeueInputBuffer(DECODER_TIMEOUT_US);
                        if (inputIndex >= 0) {
                            ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                            if (inputBuffer == null) throw new IOException();
                            inputBuffer.clear();
                            int read = extractor.readSampleData(inputBuffer, 0);
                            // End of input is sent as an empty buffer carrying the end-of-stream
                            // flag; later the decoder echoes that flag on an output buffer.
                            if (read < 0) {
                                codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                // Negative sample times are clamped to 0.
                                codec.queueInputBuffer(inputIndex, 0, read, Math.max(0L, extractor.getSampleTime()), 0);
                                extractor.advance();
                            }
                        }
                    }
                    int outputIndex = codec.dequeueOutputBuffer(info, DECODER_TIMEOUT_US);
                    // The latest output format is kept, because sample rate, channel count and
                    // encoding are read from it after decoding.
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        outputFormat = codec.getOutputFormat();
                        continue;
                    }
                    // Other negative results, such as "try again later", go round the loop again
                    // after the cancellation check.
                    if (outputIndex < 0) continue;
                    // The finally block returns the output buffer to the codec even if copying
                    // throws.
                    try {
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                        // Empty buffers and codec-config buffers are not audio, so they are
                        // skipped.
                        if (outputBuffer != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            outputBuffer.position(info.offset);
                            outputBuffer.limit(info.offset + info.size);
                            LingoHelpers.copyBytes(pcm, outputBuffer, info.size);
                        }
                        outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    } finally { codec.releaseOutputBuffer(outputIndex, false); }
                }
                inputFormat = outputFormat;
            }
            LingoHelpers.checkCancelled(controller, deadline);
            int sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // When no encoding key is present, 16-bit PCM is assumed.
            int encoding = inputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) ? inputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
            // Float maps to 32 bits, 8-bit to 8 and 16-bit to 16; any other encoding gives 0 and
            // is rejected below.
            int bitsPerSample = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 32 : encoding == AudioFormat.ENCODING_PCM_8BIT ? 8 : encoding == AudioFormat.ENCODING_PCM_16BIT ? 16 : 0;
            // The PCM must be whole frames. For stereo 16-bit, a frame is 2*16/8 = 4 bytes, so 10
            // bytes gives 10 % 4 = 2 and is rejected.
            if (bitsPerSample == 0 || channelCount < 1 || channelCount > 2 || sampleRate < 8_000 || sampleRate > 192_000 || pcm.size() == 0 || pcm.size() % (channelCount * bitsPerSample / 8) != 0) throw new AudioParseException("ANDROID_PCM_LAYOUT", false);
            // The capacity is 44 header bytes plus the data, plus one zero pad byte when the data
            // length is odd. For example, mono 8-bit with 1001 bytes gives 1046.
            ByteBuffer wav = ByteBuffer.allocate(44 + pcm.size() + (pcm.size() & 1)).order(ByteOrder.LITTLE_ENDIAN);
            // Fields are little-endian: the RIFF size is capacity - 8, the fmt length is 16, and
            // the format code is 3 for float and 1 otherwise. The byte rate is
            // rate*channels*bits/8, e.g. 44100*2*16/8 = 176400, and the block align is
            // channels*bits/8.
            wav.put(new byte[] {}).putInt(wav.capacity() - 8).put(new byte[] {})
                    .putInt(16).putShort((short) (encoding == AudioFormat.ENCODING_PCM_FLOAT ? 3 : 1)).putShort((short) channelCount)
                    .putInt(sampleRate).putInt(sampleRate * channelCount * bitsPerSample / 8).putShort((short) (channelCount * bitsPerSample / 8)).putShort((short) bitsPerSample)
                    .put(new byte[] {}).putInt(pcm.size()).put(pcm.toByteArray());
            normalized = LingoHelpers.normalizeWav(wav.array());
        } catch (AudioParseException e) { throw e; } catch (Exception e) { throw new AudioParseException("ANDROID_DECODE", false); }
        finally {
            // stop and release each have their own try, so a failing stop still lets release run;
            // the extractor and temp file are cleaned up in every case.
            if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} try { codec.release(); } catch (Exception ignored) {} }
            try { extractor.release(); } catch (Exception ignored) {}
            input.delete();
        }
        // The "android-decoder" label, against "pcm" above, tells callers which path produced the
        // audio.
        return new AnalysisResult(LingoHelpers.rebuildWavWithCues(normalized), 19, "android-decoder");
    }

    /**
     * listFiles returns null if the directory cannot be listed, and then nothing is trimmed. The
     * running total includes the kept file and already-deleted files, so once the limit is passed
     * every older file goes. For example, with three 10 MB files the third brings the total to 30
     * MB and is deleted.
     */
    public final void trimCache(File keep) {
        File[] entries = cacheDir.listFiles(new CacheFileFilter());
        if (entries == null) { return; }
        // Newest first; keep the given file and drop entries beyond the count or size limit.
        Arrays.sort(entries, Comparator.comparingLong(new LongValueSelector(1)).reversed());
        long bytes = 0;
        for (int i = 0; i < entries.length; i++) {
            bytes += entries[i].length();
            if (!entries[i].equals(keep) && (i >= MAX_CACHE_FILES || bytes > MAX_CACHE_BYTES)) {
                entries[i].delete();
            }
        }
    }
}
