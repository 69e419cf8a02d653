/*
 * Runs one of two follow-ups chosen by kind, casting the generic target and payload to the types
 * that kind needs. Kind 0 plays a freshly decoded audio file for a queued speech request through
 * the player's local synthesizer. Any other kind shows a rendered card bitmap on the share screen
 * and records the output file. Both paths first compare generation counters, so results from a
 * superseded request are dropped.
 */
package app.ui;

import android.graphics.Bitmap;

import app.ui.ImageCompressionCallback;

import com.briveren.app.ReviewShareActivity;

import java.io.File;
import java.util.Collections;

public final class ReviewShareTask2 implements Runnable {
    public final int kind;
    public final Object target;
    public final int index;
    public final Object payload;
    public final File file;
    public final boolean showWord;

    public ReviewShareTask2(Object target, int index, Object payload, File file, boolean showWord, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.payload = payload;
        this.file = file;
        this.showWord = showWord;
    }

    @Override
    public final void run() {
        switch (kind) {
  case 0:
    AudioDecoder decoder = (AudioDecoder) target;
    int generation = index;
    CaptureRequest queued = (CaptureRequest) payload;
    File source = file;
    boolean force = showWord;
    // Ignore results from an outdated or cancelled decode
    if (generation != decoder.generation || decoder.cancelled) return;
    // Clears every pending callback and message on the decoder's main handler before playback
    // starts.
    decoder.mainHandler.removeCallbacksAndMessages(null);
    decoder.lastMessage = "";
    TtsPlayer player = queued.player;
    // A second check against the player's own generation drops requests that were superseded after
    // being queued.
    if (queued.generation != player.generation) return;
    AudioSequencePlayer speaker = player.localSynth;
    float speed = queued.settings.speed;
    ImageCompressionCallback onComplete =
        new ImageCompressionCallback(queued, force, source);
    // Plays just this one file at the request's speed; onComplete receives the request, the force
    // flag and the file.
    speaker.start(Collections.singletonList(source.getAbsolutePath()), speed,
        false, true, 150, onComplete);
    return;
  default:
    ReviewShareActivity activity = (ReviewShareActivity) target;
    int queuedGeneration = index;
    Bitmap image = (Bitmap) payload;
    File output = file;
    boolean showCardWord = showWord;
            // A stale or destroyed screen does not take the bitmap, so free it
            if (activity.destroyed || queuedGeneration != activity.generation) {
                image.recycle();
                return;
            }
            activity.cardImage.setImageBitmap(image);
            activity.generatedFile = output;
            // The bitmap, file and ready flag are all set before refreshButtons runs, so the
            // buttons see the new card.
            activity.cardReady = true;
            activity.cardImage.setContentDescription(
                "学习卡：" + activity.session.title() + "，完成 "
                + activity.session.completedCount() + " 个词，自评记住 "
                + activity.session.rememberedCount + " 个"
                + (showCardWord ? "，展示本轮英文单词" : "，不展示单词")
                + "，附拾词官网二维码");
            // The status text depends only on whether savedUri is already set.
            activity.statusText.setText(activity.savedUri != null
                ? "这张学习卡已保存。"
                : "预览就是将要保存或分享的图片。");
            activity.refreshButtons();
            return;
        }
    }
}
