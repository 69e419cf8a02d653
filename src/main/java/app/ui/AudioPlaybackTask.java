package app.ui;

import android.media.AudioTrack;
import android.os.SystemClock;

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
            case 1: {
                RealtimeSession session = this.session;
                int generation = this.token;
                android.os.Process.setThreadPriority(-16);
                long lastPlaybackHead = 0;
                long playbackProgressAt = SystemClock.elapsedRealtime();
                try {
                    while (generation == session.generation && session.active) {
                        int byteCount = 0;
                        synchronized (session) {
                            if (session.player == null || session.audioBuffer == null
                                    || generation != session.generation || !session.active) {
                                return;
                            }
                            PcmChunk chunk = (PcmChunk) session.audioBuffer.chunks.peekFirst();
                            if (chunk != null && (session.outputReady
                                    || session.audioBuffer.bytesWritten >= 4800
                                    || session.audioBuffer.stopped)) {
                                int writableByteCount = Math.min(4800, chunk.data.length - chunk.offset);
                                byteCount = session.player.write(chunk.data, chunk.offset, writableByteCount,
                                        AudioTrack.WRITE_NON_BLOCKING);
                                if (byteCount < 0) {
                                    throw new IllegalStateException();
                                }
                                session.audioBuffer.consume(byteCount);
                                byteCount = byteCount > 0 ? 1 : 0;
                                if (!session.outputReady && (session.audioBuffer.framesPlayed
                                        >= session.player.getBufferSizeInFrames() || byteCount == 0)) {
                                    session.player.play();
                                    session.outputReady = true;
                                }
                            }

                            long playbackHead = Integer.toUnsignedLong(session.player.getPlaybackHeadPosition());
                            long now = SystemClock.elapsedRealtime();
                            if (playbackHead != lastPlaybackHead || byteCount != 0
                                    || !session.audioBuffer.hasPendingAudio()) {
                                lastPlaybackHead = playbackHead;
                                playbackProgressAt = now;
                            }
                            // Playback has stalled while audio is still pending.
                            if (session.outputReady && session.audioBuffer.hasPendingAudio()
                                    && (session.audioBuffer.queuedBytes > 0
                                        || playbackHead < session.audioBuffer.framesPlayed)
                                    && now - playbackProgressAt > 8000L) {
                                session.postError(generation, "\u97f3\u9891\u8f93\u51fa\u957f\u65f6\u95f4\u6ca1\u6709\u8fdb\u5c55\uff0c\u8bf7\u68c0\u67e5\u8033\u673a\u8fde\u63a5\u540e\u91cd\u65b0\u5f00\u59cb");
                                return;
                            }
                            if (!session.responsePending && session.audioBuffer.hasPendingAudio()
                                    && session.audioBuffer.stopped && session.audioBuffer.chunks.isEmpty()
                                    && playbackHead >= session.audioBuffer.framesPlayed) {
                                session.audioBuffer.finished = true;
                                session.connectStartTime = SystemClock.elapsedRealtime();
                                session.postStatus(generation, session.committed
                                        ? "\u9ea6\u514b\u98ce\u5df2\u9759\u97f3" : "\u4f60\u53ef\u4ee5\u7ee7\u7eed\u8bf4\uff0c\u6216\u76f4\u63a5\u6253\u65ad");
                            }
                        }
                        if (byteCount == 0) {
                            Thread.sleep(10);
                        }
                    }
                } catch (Exception e) {
                    session.postError(generation, "\u8bed\u97f3\u64ad\u653e\u5df2\u4e2d\u65ad\uff0c\u8bf7\u91cd\u65b0\u5f00\u59cb");
                }
                return;
            }
            case 2: {
                RealtimeSession session = this.session;
                int token = this.token;
                if (token != session.generation || !session.active) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                if (now - session.lastActivityTime >= 600000L) {
                    session.postError(token, "\u5df2\u5b8c\u6210\u5341\u5206\u949f\u7ec3\u4e60\uff0c\u8fde\u63a5\u5df2\u7ed3\u675f");
                } else if (session.responsePending
                        && now - session.sessionStart >= 30000L) {
                    session.postError(token, "\u5343\u95ee\u56de\u590d\u7b49\u5f85\u8d85\u65f6\uff0c\u8fde\u63a5\u5df2\u7ed3\u675f\uff0c\u53ef\u91cd\u65b0\u5f00\u59cb");
                } else if (now - session.connectStartTime >= 90000L) {
                    session.postError(token, "\u957f\u65f6\u95f4\u6ca1\u6709\u4ea4\u6d41\uff0c\u8fde\u63a5\u5df2\u7ed3\u675f\uff1b\u51c6\u5907\u597d\u540e\u53ef\u91cd\u65b0\u5f00\u59cb");
                } else {
                    session.mainHandler.postDelayed(new AudioPlaybackTask(session, token, 2), 10_000L);
                }
                return;
            }
        }
        RealtimeSession session = this.session;
        int token = this.token;
        if (session.generation == token && !session.responseDone) {
            session.postError(token, "\u8fde\u63a5\u8d85\u65f6\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u548c\u5b9e\u65f6\u8bed\u97f3\u914d\u7f6e");
        }
    }
}
