/*
 * Plays a list of audio clips one after another, from file paths or app assets, optionally looping
 * back to the start. start takes audio focus and begins at index 0, and each clip's completion
 * listener calls playFrom for the next index. A generation counter ties every callback to one
 * playback: stop increments it, so listeners and delayed tasks from an older start see a
 * mismatched token and do nothing. Progress and failures go to the MessageSink given to start,
 * which stop clears.
 */
package app.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public final class AudioSequencePlayer {

    public final Context context;

    /**
     * Delayed tasks and focus callbacks run on the main thread, and stop removes all of them at
     * once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * When true, start registers this player with KeyedRunner and stop unregisters it.
     */
    public final boolean usesRegistry;

    public final AudioManager audioManager;

    public AudioFocusRequest focusRequest;

    public MediaPlayer mediaPlayer;

    /**
     * Incremented by every stop. A playback's token is the value read right after the stop inside
     * start.
     */
    public int generation;

    public MessageSink listener;

    public AudioSequencePlayer(Context context, boolean usesRegistry) {
        this.usesRegistry = usesRegistry;
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public final void playFrom(List list, final int index, final float speed, final boolean loop, final boolean fromPath, final int extra, final int token) {
        // A stale token means stop or a newer start has run since this call was scheduled, so the
        // call is ignored.
        if (token != this.generation) {
            return;
        }
        // Past the last clip: with loop on it restarts at index 0 under the same token, otherwise
        // it stops and reports completion.
        if (index >= list.size()) {
            if (loop && !list.isEmpty()) {
                playFrom(list, 0, speed, true, fromPath, extra, token);
                return;
            }
            // The sink is read before stop, because stop sets listener to null.
            MessageSink sink = this.listener;
            stop();
            if (sink != null) {
                sink.display("播放完成");
                return;
            }
            return;
        }
        try {
            MediaPlayer player = new MediaPlayer();
            this.mediaPlayer = player;
            // A one-element array shared by the prepared listener and the timeout task, so both
            // see the same flag.
            final boolean[] prepared = {false};
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            if (fromPath) {
                player.setDataSource((String) list.get(index));
            } else {
                // Asset source: try-with-resources closes the descriptor once setDataSource has
                // taken it.
                try (AssetFileDescriptor descriptor = this.context.getAssets().openFd((String) list.get(index))) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            }
            MessageSink preparingSink = this.listener;
            if (preparingSink != null) {
                preparingSink.display("正在准备音频…");
            }
            // All listeners are set before prepareAsync, so no callback can fire unheard.
            player.setOnPreparedListener(new PlaybackStartListener(this, token, player, prepared, speed));
            player.setOnCompletionListener(new PlaybackCompletionListener(this, token, player, list, index, speed, loop, fromPath, extra));
            player.setOnErrorListener(new PlaybackErrorListener(this, token));
            // A task carrying the same token, player and prepared flag runs after 15 seconds. stop
            // cancels it through removeCallbacksAndMessages.
            this.handler.postDelayed(() -> prepareTimedOut(token, player, prepared), 15000L);
            player.prepareAsync();
        } catch (Exception e) {
            MessageSink errorSink = this.listener;
            stop();
            if (errorSink != null) {
                errorSink.showText("无法播放这段音频，请重试。");
            }
        }
    }

    public final void start(final List list, final float speed, final boolean loop, final boolean fromPath, final int extra, MessageSink messageSink) {
        // Stopping first ends any earlier playback and bumps the generation, so the token read
        // below belongs to this call alone.
        stop();
        this.listener = messageSink;
        final int token = this.generation;
        if (this.usesRegistry) {
            KeyedRunner.postKeyed(() -> replaced(token), this);
        }
        // Requests transient focus (gain type 2) with the same attributes as the players. Focus
        // changes arrive on the handler tagged with this token.
        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener(new AudioFocusListener(this, token, 0), this.handler).build();
        this.focusRequest = request;
        // Any result other than 1, the granted value, stops and asks the user to end other audio.
        if (this.audioManager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            stop();
            messageSink.showMessage("暂时无法播放，请结束其他音频后重试");
        } else {
            playFrom(list, 0, speed, loop, fromPath, extra, token);
        }
    }

    public final void stop() {
        if (this.usesRegistry) {
            KeyedRunner.clearKey(this);
        }
        this.generation++;
        // A null token removes every pending callback and message on this handler, including the
        // timeout posted in playFrom.
        this.handler.removeCallbacksAndMessages(null);
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            // A failing release is ignored so the rest of the cleanup still runs.
            try {
                player.release();
            } catch (RuntimeException e) {
            }
            this.mediaPlayer = null;
        }
        AudioFocusRequest request = this.focusRequest;
        if (request != null) {
            try {
                this.audioManager.abandonAudioFocusRequest(request);
            } catch (RuntimeException e) {
            }
            this.focusRequest = null;
        }
        this.listener = null;
    }

    /** Another player took over; runs when KeyedRunner hands the turn on. */
    private void replaced(int token) {
        // Stops playback only if no newer sequence has started. The listener is read
        // before stop() and null-checked, so a missing listener just skips the message.
        if (token == this.generation) {
            MessageSink sink = this.listener;
            stop();
            if (sink != null) {
                sink.showMessage("已切换到另一段音频，可重新播放");
            }
        }
    }

    /** The clip was not prepared within 15 seconds. */
    private void prepareTimedOut(int token, MediaPlayer player, boolean[] prepared) {
        // A replaced player or an already-set shared flag cancels the timeout, as does a
        // newer generation.
        if (token != this.generation || this.mediaPlayer != player || prepared[0]) {
            return;
        }
        MessageSink sink = this.listener;
        stop();
        if (sink != null) {
            sink.showText("音频加载超时，请重试或使用离线素材。");
        }
    }
}
