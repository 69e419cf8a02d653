/*
 * When one queued clip finishes, schedules a PlaybackCompletionTask on the player's handler
 * after delay milliseconds. The task carries the queue, index, speed, loop and fromPath
 * settings unchanged.
 */
package app.ui;

import android.media.MediaPlayer;

import java.util.List;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioSequencePlayer player;
    public final int token;
    public final MediaPlayer mediaPlayer;
    public final List queue;
    public final int index;
    public final float speed;
    public final boolean loop;
    public final boolean fromPath;
    public final int delay;

    public PlaybackCompletionListener(AudioSequencePlayer player, int token, MediaPlayer mediaPlayer, List queue, int index, float speed, boolean loop, boolean fromPath, int delay) {
        this.player = player;
        this.token = token;
        this.mediaPlayer = mediaPlayer;
        this.queue = queue;
        this.index = index;
        this.speed = speed;
        this.loop = loop;
        this.fromPath = fromPath;
        this.delay = delay;
    }

    @Override
    public final void onCompletion(MediaPlayer ignored) {
        // Completions from an older generation or a replaced player are ignored, so nothing is
        // scheduled for them.
        if (token != player.generation || player.mediaPlayer != mediaPlayer) return;
        // The token and player are handed to the task along with the rest, so the task has the
        // same values this listener checked.
        player.handler.postDelayed(
            new PlaybackCompletionTask(player, token, mediaPlayer, queue, index, speed, loop, fromPath, delay),
            delay
        );
    }
}
