/*
 * Checks that a WAV byte array is 16-bit PCM, mono or stereo, and returns a rebuilt file. The
 * rebuilt file has LEAD_MS of leading and TAIL_MS of trailing zero bytes and carries an "lsgp"
 * marker chunk. The chunk walk records where the format and data bodies start. Their header fields
 * are then checked before the padding sizes are derived. Input whose marker and zeroed ends check
 * out is returned as is, so a second call does not pad again. Any malformed or unsupported input
 * throws IOException.
 */
package com.briveren.app;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class TtsAudioGuard {
    static final int LEAD_MS = 300;
    static final int TAIL_MS = 350;
    static final int MAX_FILE = 8_200_000;
    private static final int VERSION = 1;

    static byte[] protect(byte[] wav) throws IOException {
        if (wav.length < 44 || wav.length > MAX_FILE || !tag(wav, 0, "RIFF") || !tag(wav, 8, "WAVE")) throw invalid();
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field leaves out its own 8-byte header, so adding 8 must give the exact
        // array length.
        long declared = Integer.toUnsignedLong(in.getInt(4)) + 8;
        if (declared != wav.length) throw invalid();
        int format = -1, formatSize = 0, data = -1, dataSize = 0; boolean protectedAudio = false;
        for (int offset = 12; offset < wav.length;) {
            if (wav.length - offset < 8) throw invalid();
            long size = Integer.toUnsignedLong(in.getInt(offset + 4));
            // Chunk bodies are padded to an even length. A 17-byte chunk at offset 12 gives next =
            // 12 + 8 + 17 + 1 = 38. The sum is a long, so a huge declared size fails the bounds
            // check and does not wrap.
            long next = offset + 8L + size + (size & 1L);
            if (next > wav.length) throw invalid();
            if (tag(wav, offset, "fmt ")) {
                if (format != -1 || size < 16 || size > 4096) throw invalid();
                format = offset + 8; formatSize = (int) size;
            } else if (tag(wav, offset, "data")) {
                if (data != -1 || size == 0) throw invalid();
                data = offset + 8; dataSize = (int) size;
            } else if (tag(wav, offset, "lsgp")) {
                // Marker chunk written by this guard: audio already carries silent padding.
                if (protectedAudio || size != 12 || in.getInt(offset + 8) != VERSION || in.getInt(offset + 12) != LEAD_MS || in.getInt(offset + 16) != TAIL_MS) throw invalid();
                protectedAudio = true;
            }
            offset = (int) next;
        }
        if (format < 0 || data < 0) throw invalid();
        int audioFormat = Short.toUnsignedInt(in.getShort(format));
        int channels = Short.toUnsignedInt(in.getShort(format + 2));
        int rate = in.getInt(format + 4);
        int byteRate = in.getInt(format + 8);
        int blockAlign = Short.toUnsignedInt(in.getShort(format + 12));
        int bits = Short.toUnsignedInt(in.getShort(format + 14));
        // Block alignment and byte rate must agree with the channel count and rate. The data
        // length must also be a whole number of frames.
        if (audioFormat != 1 || channels < 1 || channels > 2 || rate < 8_000 || rate > 48_000 || bits != 16 || blockAlign != channels * 2 || byteRate != rate * blockAlign || dataSize % blockAlign != 0) throw invalid();
        // The frame count is truncated before it is multiplied by blockAlign, so the padding stays
        // frame-aligned. At 22050 Hz mono the lead is 6615 × 2 = 13230 bytes and the tail is 7717
        // × 2 = 15434 bytes.
        int lead = rate * LEAD_MS / 1000 * blockAlign;
        int tail = rate * TAIL_MS / 1000 * blockAlign;
        if (protectedAudio) {
            // Marked audio must be longer than both pads, and both ends must be all zero bytes.
            if (dataSize <= lead + tail) throw invalid();
            for (int i = 0; i < lead; i++) if (wav[data + i] != 0) throw invalid();
            for (int i = 0; i < tail; i++) if (wav[data + dataSize - tail + i] != 0) throw invalid();
            return wav;
        }
        // The header bytes come from several parts: 12 for RIFF and WAVE, 8 for the fmt header,
        // the format body plus its pad byte, 20 for the marker chunk and 8 for the data header. A
        // 16-byte format gives 64 bytes. Chunks other than fmt and data are not copied.
        int chunk = formatSize + 20 + (formatSize & 1) + 20 + 8;
        int newSize = dataSize + lead + tail;
        if (chunk + (long) newSize > MAX_FILE) throw invalid();
        // ByteBuffer.allocate zero-fills the array, and that fill supplies the silent samples.
        ByteBuffer out = ByteBuffer.allocate(chunk + newSize).order(ByteOrder.LITTLE_ENDIAN);
        put(out, "RIFF"); out.putInt(out.capacity() - 8); put(out, "WAVEfmt ");
        out.putInt(formatSize); out.put(wav, format, formatSize);
        if ((formatSize & 1) != 0) out.put((byte) 0);
        put(out, "lsgp"); out.putInt(12).putInt(VERSION).putInt(LEAD_MS).putInt(TAIL_MS);
        // Skipping ahead leaves zeroed bytes as leading silence; the tail stays zero as well.
        put(out, "data"); out.putInt(newSize); ((Buffer) out).position(out.position() + lead);
        out.put(wav, data, dataSize);
        return out.array();
    }

    /**
     * The bounds test makes a truncated or negative offset return false rather than throw.
     */
    private static boolean tag(byte[] data, int offset, String expected) {
        return offset >= 0 && data.length - offset >= 4 && new String(data, offset, 4, StandardCharsets.US_ASCII).equals(expected);
    }
    private static void put(ByteBuffer b, String value) { b.put(value.getBytes(StandardCharsets.US_ASCII)); }
    private static IOException invalid() { return new IOException("千问发音数据不完整或格式不兼容，请重试"); }
}
