/*
 * Runs small deferred callbacks that each carry one int. The constructor stores target, int value
 * and tag, and run() casts the target according to the tag. Several cases treat the int as a
 * generation or job number captured when the callback was scheduled. They act only if it still
 * matches the target's current number, so a stale timeout does nothing.
 */
package app.ui.compat;

import app.ui.AudioSequencePlayer;
import app.ui.MessageSink;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.briveren.app.ReviewShareActivity;
import com.briveren.app.VideoAudioService;
import com.briveren.app.VideoWordsActivity;

/** Runs one of several deferred actions that carry an int argument, selected by {@code tag}. */
public final class CallbackRunnable implements Runnable {
    public final int tag;
    public final Object target;
    public final int index;

    /**
     * The argument order is target, index, tag. The default branch covers every tag other than 0
     * to 4.
     */
    public CallbackRunnable(Object target, int index, int tag) {
        this.tag = tag;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (tag) {
            case 0:
                ((ValueReceiver) target).setValue(index);
                return;
            case 1:
                AudioSequencePlayer audioSequencePlayer = (AudioSequencePlayer) target;
                // Stops playback only if no newer sequence has started. The listener is read
                // before stop() and null-checked, so a missing listener just skips the message.
                if (index == audioSequencePlayer.generation) {
                    MessageSink MessageSink = audioSequencePlayer.listener;
                    audioSequencePlayer.stop();
                    if (MessageSink != null) {
                        MessageSink.showMessage("已切换到另一段音频，可重新播放");
                        return;
                    }
                    return;
                }
                return;
            case 2:
                ReviewShareActivity reviewShareActivity = (ReviewShareActivity) target;
                // Reports a card-generation failure only when the screen is alive and no newer
                // attempt has started, then re-enables the save button as a retry.
                if (!reviewShareActivity.destroyed && index == reviewShareActivity.generation) {
                    reviewShareActivity.statusText.setText("学习卡未能生成，点击重试即可。");
                    reviewShareActivity.cardReady = false;
                    reviewShareActivity.refreshButtons();
                    reviewShareActivity.saveButton.setText("重新生成");
                    reviewShareActivity.saveButton.setEnabled(true);
                    return;
                }
                return;
            case 3:
                VideoAudioService videoTranscriptionService = (VideoAudioService) target;
                // A matching job that is still transcribing is timed out. jobId is incremented
                // first so the old job's number no longer matches, then the session is cancelled
                // and the task is failed.
                if (index == videoTranscriptionService.jobId && videoTranscriptionService.transcribing) {
                    videoTranscriptionService.jobId++;
                    videoTranscriptionService.transcriber.session.cancel();
                    videoTranscriptionService.transcribing = false;
                    videoTranscriptionService.failTask("转写等待超时，可检查网络后手动重试。本段音频仍保留。");
                    return;
                }
                return;
            case 4:
                ((VideoWordsActivity) target).captureSeconds = index;
                return;
            default:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) target;
                // Nothing happens when no view is returned.
                View view = (View) sideSheetBehavior.p.get();
                if (view != null) {
                    sideSheetBehavior.y(view, index, false);
                    return;
                }
                return;
        }
    }
}
