/*
 * Kind 0 ends a realtime session when another player takes the audio over. The playback loop and
 * the timeout checks moved into com.briveren.app.RealtimeConversation.
 */
package app.ui;

public final class AudioPlaybackTask implements Runnable {
    public final int kind;
    public final RealtimeSession session;
    public final int token;

    public AudioPlaybackTask(RealtimeSession session, int token, int kind) {
        this.kind = kind;
        this.session = session;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                RealtimeSession session = this.session;
                int token = this.token;
                if (token == session.generation && session.active) {
                    session.postError(token, "\u5df2\u5207\u6362\u5230\u53d1\u97f3\u6216\u542c\u529b\u64ad\u653e\uff0c\u5bf9\u8bdd\u5df2\u7ed3\u675f");
                    return;
                }
                return;
            }
        }
    }
}
