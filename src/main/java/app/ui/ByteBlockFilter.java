/*
 * b() sets the suppression flag and c() clears it; while it is set, a() does nothing. The
 * two-byte audio filter (filterBytes, setTarget) moved into com.briveren.app.RealtimeConversation.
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
}
