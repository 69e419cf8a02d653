/*
 * Posted callback whose mode picks one of several deferred actions. Each one first checks that the
 * state it was scheduled for is still current: a tab's ScrollView, or a decoder or player
 * generation. Modes 3 and 4 (an import's result) now live in ExtractAudioTask. The constructor takes the index or token first and the mode second, so
 * DeferredActionTask(5, 0, owner, view) means mode 0 with index 5.
 */
package app.ui;

import android.widget.ScrollView;

import com.briveren.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.function.Consumer;

public final class DeferredActionTask implements Runnable {

    public final Object owner;

    public final int index;
    public final Object data;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> {
                MainActivity activity = (MainActivity) this.owner;
                int idx = this.index;
                    // The scroll is restored only if the same tab is still rendered and the same
                    // ScrollView is still its first child; switching tabs in between makes this a
                    // no-op.
                    if (activity.renderedTab == idx && activity.tabContainer.getChildAt(0) == (ScrollView) this.data) {
                        ((ScrollView) this.data).scrollTo(0, activity.scrollPositions[idx]);
                    }
            }
            case 1 -> {
                AudioDecoder c = (AudioDecoder) this.owner;
                int generation = this.index;
                // Nothing happens if the decoder has moved to a newer generation, was cancelled,
                // or has an empty lastMessage.
                if (generation != c.generation || c.cancelled || c.lastMessage.isEmpty()) {
                    return;
                }
                c.cancel();
                // After the decoder is cancelled, the timeout is reported only if the player has
                // not started a newer generation since the callback was made.
                if (((SegmentCallback) this.data).generation != ((SegmentCallback) this.data).player.generation) {
                    return;
                }
                ((SegmentCallback) this.data).player.stopPlayback();
                ((SegmentCallback) this.data).onError.accept("千问发音等待超时，请检查网络后重新播放");
            }
            case 2 -> {
                TtsPlayer ttsPlayer = (TtsPlayer) this.owner;
                    int generation = this.index;
                    // A different generation means a newer playback has replaced this one, so that
                    // playback is left alone.
                    if (generation == ttsPlayer.generation) {
                        ((TtsPlayer) this.owner).stopPlayback();
                        ((Consumer) this.data).accept("已切换到另一段音频，可重新播放");
                    }
            }
            // The default mode passes index and data on to b.e of the owner.
            default -> {
                ((Y.a_2) this.owner).b.e(this.index, (Serializable) this.data);
            }
        }
    }

    public DeferredActionTask(int i, int i2, Object obj, Object obj2) {
        this.mode = i2;
        this.owner = obj;
        this.index = i;
        this.data = obj2;
    }

    public final int mode;
}
