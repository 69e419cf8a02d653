/*
 * Queues PCM audio for one source at a time and tracks how much of it has been played. A writer
 * calls setSource, then write for each piece; a player takes bytes from the head chunk and reports
 * them through consume. Lengths must always be even, and each two bytes count as one frame.
 */
package app.ui;

import java.util.ArrayDeque;

public final class PcmBuffer {
    public final ArrayDeque<PcmChunk> chunks = new ArrayDeque<>();
    public final int bufferSize;
    public String sourceId = "";
    public int bytesWritten;
    public int queuedBytes;
    public long framesPlayed;
    public boolean finished;
    public boolean started;
    public boolean stopped;
    public boolean hasData;

    public PcmBuffer(int i) {
        // The size must be a positive even byte count up to 48000. Anything below 4800 is raised
        // to 4800, so 1000 gives 4800.
        if (i <= 0 || i > 48000 || (i & 1) != 0) {
            throw new IllegalArgumentException("Invalid audio buffer");
        }
        this.bufferSize = Math.max(i, 4800);
    }

    public final boolean write(String requestId, byte[] data) {
        // Returns true without queuing when no source is set, the id names another source, or
        // playback has stopped. An empty requestId matches the current source.
        if (this.sourceId.isEmpty() || (!requestId.isEmpty() && !this.sourceId.equals(requestId)) || this.stopped) {
            return true;
        }
        if (!(data.length == 0 || (data.length & 1) != 0)) {
            // The first frame of a source is preceded by one buffer of silence
            int headerBytes = this.started ? 0 : this.bufferSize;
            // Returns false when the queue would pass 480000 bytes or 1024 chunks. With size 4800
            // and an empty queue, a first 2000-byte write needs 6800 bytes and is accepted.
            if (this.queuedBytes + data.length + headerBytes <= 480000 && this.chunks.size() < 1024) {
                if (!this.started) {
                    enqueue(new byte[this.bufferSize]);
                }
                enqueue(data);
                this.hasData = true;
                this.started = true;
                this.bytesWritten += data.length;
                return true;
            }
            return false;
        }
        throw new IllegalArgumentException("Incomplete PCM frame");
    }

    public final void setSource(String requestId) {
        // Setting the same id again is a no-op unless the source was stopped, in which case it
        // restarts.
        if (requestId.equals(this.sourceId) && !this.stopped) {
            return;
        }
        // Ends the previous source with one buffer of silence
        if (this.started && !this.stopped) {
            enqueue(new byte[this.bufferSize]);
        }
        this.sourceId = requestId;
        this.finished = false;
        this.started = false;
        this.stopped = false;
        this.bytesWritten = 0;
    }

    public final void enqueue(byte[] data) {
        this.chunks.addLast(new PcmChunk(data));
        this.queuedBytes += data.length;
    }

    public final boolean hasPendingAudio() {
        boolean z;
        if (!this.hasData || this.finished) {
            z = false;
        } else {
            z = true;
        }
        return z;
    }

    public final void consume(int i) {
        int i2;
        PcmChunk pcmChunk = this.chunks.peekFirst();
        if (pcmChunk != null && i >= 0) {
            if ((i & 1) == 0) {
                i2 = i;
                // Bytes must be even and must fit in the head chunk. Consuming 100 bytes of a
                // 4800-byte chunk leaves offset 100 and adds 50 frames.
                if (i2 <= pcmChunk.data.length - pcmChunk.offset) {
                    int i3 = pcmChunk.offset + i2;
                    pcmChunk.offset = i3;
                    this.queuedBytes -= i2;
                    this.framesPlayed += (long) (i2 / 2);
                    if (i3 == pcmChunk.data.length) {
                        this.chunks.removeFirst();
                        return;
                    }
                    return;
                }
            } else {
                i2 = i;
            }
            throw new IllegalArgumentException("Invalid PCM transfer");
        }
        throw new IllegalArgumentException("Invalid PCM transfer");
    }
}
