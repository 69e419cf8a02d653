/*
 * Advances an AudioSequencePlayer to the next queue entry after one segment finishes, carrying the
 * speed, loop, fromPath and delay settings over unchanged.
 */
package app.ui;

import android.media.MediaPlayer;

import java.util.List;

public final class PlaybackCompletionTask implements Runnable {
    public final AudioSequencePlayer owner;
    public final int token;
    public final MediaPlayer player;
    public final List queue;
    public final int index;
    public final float speed;
    public final boolean loop;
    public final boolean fromPath;
    public final int delay;

    public PlaybackCompletionTask(AudioSequencePlayer owner, int token, MediaPlayer player, List queue, int index, float speed, boolean loop, boolean fromPath, int delay) {
        this.owner = owner;
        this.token = token;
        this.player = player;
        this.queue = queue;
        this.index = index;
        this.speed = speed;
        this.loop = loop;
        this.fromPath = fromPath;
        this.delay = delay;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AudioSequencePlayer audioSequencePlayer = this.owner;
        // Both checks drop stale completions. A changed generation means a newer playback began,
        // and a different player means this one was already replaced. For example, a matching task
        // with index 2 releases its player and plays index 3.
        if (this.token == audioSequencePlayer.generation && audioSequencePlayer.mediaPlayer == this.player) {
            this.player.release();
            audioSequencePlayer.mediaPlayer = null;
            audioSequencePlayer.playFrom(this.queue, this.index + 1, this.speed, this.loop, this.fromPath, this.delay, this.token);
        }
    }
}
