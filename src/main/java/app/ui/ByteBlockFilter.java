/*
 * Passes a byte stream through in whole two-byte units, only for a chosen identity string and only
 * while not suppressed. setTarget picks the identity and resets the carried byte and the
 * suppression flag. b() sets the flag and c() clears it; while it is set, a() does nothing and
 * filterBytes returns an empty array.
 */
package app.ui;

import androidx.appcompat.widget.ActionBarContextView;

public final class ByteBlockFilter implements J.O_2 {
    public Object target;
    public int pendingByte;
    public boolean suppressed;

    @Override
    public final void a() {
        if (!suppressed) {
            ActionBarContextView actionMode = (ActionBarContextView) target;
            actionMode.k = null;
            ActionBarContextView.b(actionMode, pendingByte);
        }
    }

    @Override
    public final void b() {
        suppressed = true;
    }

    @Override
    public final void c() {
        ActionBarContextView.a((ActionBarContextView) target);
        suppressed = false;
    }

    public final byte[] filterBytes(String currentIdentity, byte[] stream) {
        // Output flows only when the target is non-empty and the caller's identity is either empty
        // or equal to the target.
        boolean active = !((String) target).isEmpty() && (currentIdentity.isEmpty() || currentIdentity.equals((String) target));
        if (!active || suppressed) return new byte[0];
        int hasPendingByte = pendingByte >= 0 ? 1 : 0;
        int sourceLength = stream.length + hasPendingByte;
        // Only whole byte pairs are emitted; an odd trailing byte is carried over to the next call.
        int evenSourceLength = sourceLength & (-2);
        byte[] output = new byte[evenSourceLength];
        int sourceOffset = 0;
        if (pendingByte >= 0 && evenSourceLength > 0) {
            output[0] = (byte) pendingByte;
            sourceOffset = 1;
        }
        int copyLength = evenSourceLength - sourceOffset;
        if (copyLength > 0) System.arraycopy(stream, 0, output, sourceOffset, copyLength);
        // Example: with no carried byte and 5 input bytes, 4 are returned and the fifth is kept; a
        // following 2-byte call returns that kept byte plus the first new one and keeps the
        // second. Empty input leaves the carried byte unchanged.
        pendingByte = (sourceLength & 1) != 0 ? (stream.length > 0 ? stream[stream.length - 1] & 255 : pendingByte) : -1;
        return output;
    }

    public final void setTarget(String target) {
        // Setting the same target again keeps the carried byte, unless suppressed, in which case
        // the state is reset.
        if (!target.equals((String)this.target) || suppressed) {
            this.target = target;
            pendingByte = -1;
            suppressed = false;
        }
    }
}
