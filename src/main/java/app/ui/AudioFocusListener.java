/*
 * Reacts to losing audio focus: mode 0 stops an AudioSequencePlayer and tells its listener. A
 * negative change value means focus was lost.
 */
package app.ui;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int mode;
    public final Object target;
    public final int id;

    public AudioFocusListener(Object target, int id, int mode) {
        this.mode = mode;
        this.target = target;
        this.id = id;
    }

    @Override
    public final void onAudioFocusChange(int change) {
        switch (mode) {
            case 0:
                AudioSequencePlayer player = (AudioSequencePlayer) target;
                // The id must match the player's current generation, so a listener left over from
                // an earlier playback cannot stop newer audio.
                if (id == player.generation && change < 0) {
                    MessageSink sink = player.listener;
                    player.stop();
                    if (sink != null) sink.showMessage("播放已中断，可重新播放");
                }
                break;
        }
    }
}
