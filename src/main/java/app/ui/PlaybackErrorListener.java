/*
 * Handles a MediaPlayer error for one playback generation: an error in the current generation
 * stops the player and shows a retry hint, and an error from an older generation is ignored.
 */
package app.ui;

import android.media.MediaPlayer;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final AudioSequencePlayer player;
    public final int token;

    public PlaybackErrorListener(AudioSequencePlayer player, int token) {
        this.player = player;
        this.token = token;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        if (token != player.generation) return true;
        MessageSink sink = player.listener;
        player.stop();
        if (sink != null) sink.showText("音频未能播放，请重试；在线素材也可打开来源页面。");
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
