/*
 * One queued PCM array plus the count of its bytes already consumed.
 */
package app.ui;

public final class PcmChunk {
    public final byte[] data;
    public int offset;

    public PcmChunk(byte[] data) {
        this.data = data;
    }
}
