/*
 * Starts a prepared MediaPlayer at the requested speed, but only while it still belongs to the
 * AudioSequencePlayer's current generation. On success the listener is told the speed. A runtime
 * failure while setting parameters or starting stops the player and asks the user to play
 * again.
 */
package app.ui;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

public final class PlaybackStartListener implements MediaPlayer.OnPreparedListener {
    public final AudioSequencePlayer player;
    public final int token;
    public final MediaPlayer mediaPlayer;
    public final boolean[] startedFlags;
    public final float speed;

    public PlaybackStartListener(AudioSequencePlayer player, int token, MediaPlayer mediaPlayer, boolean[] startedFlags, float speed) {
        this.player = player;
        this.token = token;
        this.mediaPlayer = mediaPlayer;
        this.startedFlags = startedFlags;
        this.speed = speed;
    }

    @Override
    public final void onPrepared(MediaPlayer ignored) {
        // A mismatched token or a different player means this callback belongs to an older
        // request, so it does nothing.
        if (token != player.generation || player.mediaPlayer != mediaPlayer) return;
        // Sets the shared one-element array so code holding the same array can see that
        // preparation finished.
        startedFlags[0] = true;
        try {
            // Pitch stays at 1.0, so only the tempo changes; with speed 1.25 the status shows the
            // speed as 1.25 followed by ×.
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(1.0f));
            mediaPlayer.start();
            MessageSink sink = player.listener;
            if (sink != null) sink.display("播放中 · " + speed + "×");
        } catch (RuntimeException ex) {
            MessageSink sink = player.listener;
            player.stop();
            if (sink != null) sink.showText("音频输出未能启动，请重新播放。");
        }
    }
}
