/*
 * Posted runnable for a RealtimeSession that shows conversation text in the activity. Kind 0 is an
 * interim update, skipped when the text equals the last one shown. Any other kind ends the session
 * and then shows the text. Both drop the update when the session generation has changed since
 * posting.
 */
package app.ui;

import com.briveren.app.MainActivity;

public final class DeferredUpdate implements Runnable {
    public final int kind;
    public final RealtimeSession owner;
    public final int requestId;
    public final String query;

    public DeferredUpdate(RealtimeSession session, int requestId, String query, int kind) {
        this.kind = kind;
        this.owner = session;
        this.requestId = requestId;
        this.query = query;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                RealtimeSession session = this.owner;
                int requestId = this.requestId;
                String text = this.query;
                if (requestId != session.generation) {
                    return;
                }
                // pendingText remembers the last interim text, so repeating the same text does not
                // update the UI again.
                if (session.callback != null && !text.equals(session.pendingText)) {
                    session.pendingText = text;
                    RecordingUiCallback uiCallback = session.callback;
                    uiCallback.getClass();
                    int tabIndex = MainActivity.defaultTab;
                    uiCallback.activity.updateConversationUi(text);
                    return;
                }
                return;
            }
            default: {
                RealtimeSession session = this.owner;
                int requestId = this.requestId;
                String text = this.query;
                if (requestId == session.generation) {
                    // Only an active session is ended; the callback is read before session.reset()
                    // runs so the final text can still be shown.
                    if (session.active) {
                        RecordingUiCallback uiCallback = session.callback;
                        session.reset();
                        if (uiCallback != null) {
                            int tabIndex = MainActivity.defaultTab;
                            uiCallback.activity.updateConversationUi(text);
                        }
                    }
                    return;
                }
                break;
            }
        }
    }
}
