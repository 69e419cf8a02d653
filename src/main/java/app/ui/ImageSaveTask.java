/*
 * Saves a generated card image in the background. saveImageToGallery runs on the calling thread,
 * and the outcome goes back through the activity's mainHandler: ReviewShareSaveResultTask with the
 * returned Uri on success, or ReviewShareTask mode 0 on any exception.
 */
package app.ui;

import android.net.Uri;
import android.os.Handler;

import com.briveren.app.ReviewShareActivity;

import java.io.File;

public final class ImageSaveTask implements Runnable {

    public final ReviewShareActivity activity;

    @Override
    public final void run() {
        boolean withAlpha = this.withAlpha;
        File file = this.imageFile;
        ReviewShareActivity activity = this.activity;
        Handler handler = activity.mainHandler;
        try {
            Uri uri = LingoHelpers.saveImageToGallery(activity.getApplicationContext(), activity.session, withAlpha, file);
            // Results are posted instead of applied here, because this runs on the executor thread
            // and the activity's views are changed by the posted tasks.
            handler.post(new ReviewShareSaveResultTask(activity, uri, 0));
        } catch (Exception e) {
            handler.post(new ReviewShareTask(activity, 0));
        }
    }

    public ImageSaveTask(ReviewShareActivity activity, boolean withAlpha, File imageFile) {
        this.activity = activity;
        this.withAlpha = withAlpha;
        this.imageFile = imageFile;
    }

    /**
     * Holds the words checkbox state as it was when the save started.
     */
    public final boolean withAlpha;
    public final File imageFile;
}
