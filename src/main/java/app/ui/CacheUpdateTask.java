/*
 * Applies one transcript update from a RealtimeSession to the conversation log cache, then
 * schedules a UI refresh. Updates from an older session generation are dropped. Each message is
 * cached under a speaker prefix plus its id: non-final pieces are appended and a final piece
 * replaces the text. The cache keeps at most 40 messages, and refreshes are coalesced through the
 * activity's recordingPending flag.
 */
package app.ui;

import app.animation.MultiTaskRunnable;

import com.briveren.app.MainActivity;

import java.util.LinkedHashMap;

import app.ui.StringAppender;

public final class CacheUpdateTask implements Runnable {
    public final RealtimeSession owner;
    public final int requestId;
    public final String messageId;
    public final boolean fromUser;
    public final String text;
    public final boolean isFinal;

    public CacheUpdateTask(RealtimeSession session, int requestId, String messageId, boolean fromUser, String text, boolean isFinal) {
        this.owner = session;
        this.requestId = requestId;
        this.messageId = messageId;
        this.fromUser = fromUser;
        this.text = text;
        this.isFinal = isFinal;
    }

    @Override
    public final void run() {
        RealtimeSession session = this.owner;
        int requestId = this.requestId;
        String messageId = this.messageId;
        boolean fromUser = this.fromUser;
        String text = this.text;
        boolean isFinal = this.isFinal;
        // A generation mismatch means the session was restarted after this task was posted, so the
        // update is discarded.
        if (requestId != session.generation) {
            return;
        }
        RecordingUiCallback recordingUiCallback = session.callback;
        if (recordingUiCallback != null) {
            MainActivity mainActivity = recordingUiCallback.activity;
            VoiceInputCallback voiceInputCallback = mainActivity.conversationLog;
            voiceInputCallback.getClass();
            if (messageId != null && !messageId.isEmpty() && text != null && !text.isEmpty()) {
                // The prefix keeps user and assistant messages with the same id apart, e.g. id m1
                // from the user becomes key u:m1.
                String prefix = fromUser ? "u:" : "a:";
                String key = prefix.concat(messageId);
                LinkedHashMap map = (LinkedHashMap) voiceInputCallback.cache;
                ViewState existing = (ViewState) map.get(key);
                if (existing == null) {
                    existing = new ViewState(fromUser);
                    map.put(key, existing);
                    // Drop the oldest entry once more than 40 are cached
                    if (map.size() > 40) {
                        // LinkedHashMap iterates in insertion order and existing keys are never
                        // put again, so this removes the message added first.
                        Object firstKey = map.keySet().iterator().next();
                        map.remove(firstKey);
                    }
                }
                // Once an entry is final, later non-final pieces are ignored while a final piece
                // still overwrites; pieces Hel and lo give Hello, then a final Hello. replaces it.
                if (!existing.checked || isFinal) {
                    String updatedText;
                    if (isFinal) {
                        updatedText = text;
                    } else {
                        updatedText = StringAppender.join(new StringBuilder(), existing.label, text);
                    }
                    // Text is cut to its first 4000 characters.
                    int maxLen = Math.min(4000, updatedText.length());
                    existing.label = updatedText.substring(0, maxLen);
                    existing.checked = isFinal;
                }
            }
            // While recordingPending is set, further updates skip scheduling, so a burst of
            // updates shares one refresh posted 100 ms later.
            if (!mainActivity.recordingPending) {
                mainActivity.recordingPending = true;
                mainActivity.mainHandler.postDelayed(new MultiTaskRunnable(4, recordingUiCallback), 100L);
            }
        }
    }
}
