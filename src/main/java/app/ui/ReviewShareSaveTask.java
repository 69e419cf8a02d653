/*
 * Renders the share bitmap for a review session and saves it to a file on whatever thread runs
 * this task, then reports back through the activity's main-thread handler. On success it posts
 * ShareImageReadyTask with the bitmap and the file. Any exception or OutOfMemoryError recycles the
 * bitmap if it was already rendered and posts CallbackRunnable mode 2 instead. requestId is passed
 * along with either result.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;

import app.cache.CacheCleanupTask;
import app.ui.compat.CallbackRunnable;
import com.briveren.app.ReviewShareActivity;

import java.io.File;

public final class ReviewShareSaveTask implements Runnable {
    public final ReviewShareActivity activity;
    public final boolean useOriginal;
    public final int requestId;

    public ReviewShareSaveTask(ReviewShareActivity reviewShareActivity, boolean useOriginal, int requestId) {
        this.activity = reviewShareActivity;
        this.useOriginal = useOriginal;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        ReviewShareActivity reviewShareActivity = activity;
        // Results are posted to this handler rather than applied directly, so no activity state is
        // changed from this thread.
        Handler handler = reviewShareActivity.mainHandler;
        Bitmap share = null;
        try {
            share = CacheCleanupTask.renderShareBitmap(reviewShareActivity.session, useOriginal);
            File saveShareImage = UiHelper.saveShareImage(activity.getApplicationContext(), activity.session, useOriginal, share);
            handler.post(new ShareImageReadyTask(activity, requestId, share, saveShareImage, useOriginal, 1));
        } catch (Exception | OutOfMemoryError error) {
            if (share != null) {
                share.recycle();
            }
            handler.post(new CallbackRunnable(activity, requestId, 2));
        }
    }
}
