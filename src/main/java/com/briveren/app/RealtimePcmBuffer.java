/*
 * Queues 24 kHz mono PCM16 for one response at a time and hands it to a playback writer piece by
 * piece. A producer calls begin, then append for each piece, then finish at the end. The writer
 * reads next, writes part of that chunk to hardware and reports the byte count with wrote. Guard
 * silence goes before the first piece and after the last, primed says when playback may start, and
 * completed reports once when rendering has caught up with every written frame.
 */
package com.briveren.app;

import java.util.ArrayDeque;

/** Bounded playback queue that pads each response with trailing silence after its final byte. */
final class RealtimePcmBuffer {
    static final int MAX_BYTES = 480_000;          // 10 seconds of 24 kHz mono PCM16.
    static final int PREBUFFER_BYTES = 4_800;      // 100 ms of 24 kHz mono PCM16.

    /**
     * One queued array; offset counts the bytes already consumed through wrote, so the writer
     * resumes at pcm[offset].
     */
    static final class Chunk {
        final byte[] pcm;
        int offset;

        Chunk(byte[] pcm) {
            this.pcm = pcm;
        }
    }

    private final ArrayDeque<Chunk> chunks = new ArrayDeque<>();
    private final int guardBytes;
    private String response = "";
    private int queued;
    private int speechBytes;
    private boolean pending;
    private boolean notified;
    private boolean hasAudio;
    private boolean ended;
    private long writtenFrames;

    RealtimePcmBuffer(int hardwareBufferBytes) {
        if (hardwareBufferBytes <= 0 || hardwareBufferBytes > 48_000
                || (hardwareBufferBytes & 1) != 0) {
            throw new IllegalArgumentException("Invalid audio buffer");
        }
        // For example, a 3,840-byte hardware buffer gives 4,800 guard bytes and 9,600 gives 9,600;
        // only even sizes up to 48,000 pass, so every guard holds whole frames.
        guardBytes = Math.max(hardwareBufferBytes, PREBUFFER_BYTES);
    }

    void begin(String id) {
        // Separate an unfinished previous response from the new one with silence.
        if (hasAudio && !ended) enqueue(new byte[guardBytes]);
        response = id;
        notified = false;
        hasAudio = false;
        ended = false;
        speechBytes = 0;
    }

    boolean append(String id, byte[] pcm) {
        if (!matches(id) || ended) return true; // Audio for another or finished response is ignored.
        if (pcm.length == 0 || (pcm.length & 1) != 0) {
            throw new IllegalArgumentException("Incomplete PCM frame");
        }
        // The first piece of a response must also fit its leading guard, e.g. 2,000 bytes with a
        // 4,800 guard needs 6,800 free bytes.
        int reserve = pcm.length + (hasAudio ? 0 : guardBytes);
        if (queued + reserve > MAX_BYTES || chunks.size() >= 1_024) {
            return false; // Queue full; queued audio is never overwritten.
        }
        if (!hasAudio) enqueue(new byte[guardBytes]);
        enqueue(pcm);
        pending = true;
        hasAudio = true;
        speechBytes += pcm.length;
        return true;
    }

    void finish(String id) {
        if (matches(id) && !ended) {
            ended = true;
            if (hasAudio) enqueue(new byte[guardBytes]);
        }
    }

    private boolean matches(String id) {
        // An empty id matches the current response; after clear nothing matches until begin sets a
        // non-empty id.
        return !response.isEmpty() && (id.isEmpty() || response.equals(id));
    }

    private void enqueue(byte[] pcm) {
        chunks.addLast(new Chunk(pcm));
        queued += pcm.length;
    }

    Chunk next() {
        return chunks.peekFirst();
    }

    void wrote(int bytes) {
        Chunk chunk = next();
        if (chunk == null || bytes < 0 || (bytes & 1) != 0 || bytes > chunk.pcm.length - chunk.offset) {
            throw new IllegalArgumentException("Invalid PCM transfer");
        }
        chunk.offset += bytes;
        queued -= bytes;
        // Two bytes per frame, so 960 bytes adds 480 frames, the unit that completed compares with
        // renderedFrames.
        writtenFrames += bytes / 2L;
        if (chunk.offset == chunk.pcm.length) chunks.removeFirst();
    }

    boolean primed() {
        // Only appended speech counts, not guard silence, so a short reply that has ended is
        // primed even below 100 ms.
        return speechBytes >= PREBUFFER_BYTES || ended;
    }

    boolean pending() {
        return pending && !notified;
    }

    boolean completed(long renderedFrames) {
        if (!pending() || !ended || !chunks.isEmpty() || renderedFrames < writtenFrames) return false;
        // Everything written, including the trailing silence, has been rendered; report once.
        notified = true;
        return true;
    }

    long writtenFrames() {
        return writtenFrames;
    }

    int queuedBytes() {
        return queued;
    }

    void clear() {
        chunks.clear();
        queued = 0;
        speechBytes = 0;
        writtenFrames = 0;
        response = "";
        pending = false;
        notified = false;
        hasAudio = false;
        ended = false;
    }
}
