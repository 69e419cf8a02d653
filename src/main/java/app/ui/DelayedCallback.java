/*
 * Delivers one posted level value to a RecordingCallback, but only if the run still sees the same
 * session.
 */
package app.ui;

import app.audio.CacheCleanupTask;

/**
 * Level callback for RecordingCallback.onLevelChanged dispatch.
 */
public final class DelayedCallback implements Runnable {
    public final CacheCleanupTask owner;
    public final RecordingState token;
    public final RecordingCallback callback;
    public final float value;

    public DelayedCallback(CacheCleanupTask owner, RecordingState token,
                           RecordingCallback callback, float value) {
        this.owner = owner;
        this.token = token;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        // This is an identity check: a post from an ended or replaced session, or one after a stop
        // request, is dropped.
        if (owner.activeSession == token
                && token.recording
                && !token.stopRequested) {
            callback.onLevelChanged(value);
        }
    }
}
