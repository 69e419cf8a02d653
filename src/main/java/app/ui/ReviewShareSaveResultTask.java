/*
 * Completion step, run on the main thread, after a share image is saved. Both modes clear busy,
 * store the saved Uri and refresh the buttons. They differ only in the status message: mode 0
 * reports the gallery folder, any other mode reports the location the user chose.
 */
package app.ui;

import android.net.Uri;

import com.briveren.app.ReviewShareActivity;

public final class ReviewShareSaveResultTask implements Runnable {
    public final int mode;
    public final ReviewShareActivity activity;
    public final Uri uri;

    public ReviewShareSaveResultTask(ReviewShareActivity reviewShareActivity, Uri uri, int mode) {
        this.mode = mode;
        this.activity = reviewShareActivity;
        this.uri = uri;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ReviewShareActivity reviewShareActivity = activity;
                // Skipped once the activity is destroyed, since a posted result can arrive after
                // teardown.
                if (!reviewShareActivity.destroyed) {
                    reviewShareActivity.busy = false;
                    reviewShareActivity.savedUri = uri;
                    reviewShareActivity.statusText.setText("已保存到相册 · Pictures/BriveRen");
                    reviewShareActivity.refreshButtons();
                    break;
                }
                break;
            }
            default: {
                ReviewShareActivity reviewShareActivity2 = activity;
                if (!reviewShareActivity2.destroyed) {
                    reviewShareActivity2.busy = false;
                    // savedUri is set before refreshButtons(), so the refresh already sees the new
                    // Uri.
                    reviewShareActivity2.savedUri = uri;
                    reviewShareActivity2.statusText.setText("图片已保存到你选择的位置。");
                    reviewShareActivity2.refreshButtons();
                    break;
                }
                break;
            }
        }
    }
}
