/*
 * Runs one of several review-card actions on ReviewShareActivity, chosen by mode: reset after a
 * failed save (mode 0 and the default, which differ only in their message), finish the activity,
 * save the card, or share it. How the card is saved depends on the API level. From API 29 on,
 * ImageSaveTask writes the file on the activity's executor. Below API 29, a CREATE_DOCUMENT
 * request with code 91 is started and pendingFile is set for it. The busy flag and refreshButtons
 * bracket every save, so a second save cannot start while one is running.
 */
package app.ui;

import android.content.Intent;
import android.os.Build;

import com.briveren.app.ReviewShareActivity;

public final class ReviewShareTask implements Runnable {

    public final ReviewShareActivity activity;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0 -> {
                ReviewShareActivity a = this.activity;
                    // The reset is skipped once the activity is destroyed, because this runs later
                    // through the main handler.
                    if (!a.destroyed) {
                        a.busy = false;
                        a.statusText.setText("图片未保存，请检查存储空间后重试。");
                        a.refreshButtons();
                    }
            }
            case 1 -> {
                this.activity.finish();
            }
            case 2 -> {
                ReviewShareActivity activity = this.activity;
                    // Until a card exists, the save action generates one instead, unless work is
                    // already running.
                    if (!activity.cardReady) {
                        if (!activity.busy) {
                            activity.generateCard();
                        }
                    } else if (!activity.busy && activity.generatedFile != null) {
                        // Below API 29, a card already saved to a chosen URI is not saved again;
                        // only a message is shown.
                        if (activity.savedUri != null && Build.VERSION.SDK_INT < 29) {
                            activity.statusText.setText("这张学习卡已保存到你选择的位置。");
                        } else if (Build.VERSION.SDK_INT >= 29) {
                            boolean includeWords = activity.wordsCheckBox.isChecked();
                            activity.busy = true;
                            activity.refreshButtons();
                            activity.statusText.setText("正在保存图片…");
                            // The words checkbox state is read here on the calling thread and
                            // handed to the task, which runs on the executor.
                            ImageSaveTask task = new ImageSaveTask(activity, includeWords, activity.generatedFile);
                            activity.executor.execute(task);
                        } else {
                            activity.pendingFile = activity.generatedFile;
                            activity.busy = true;
                            activity.refreshButtons();
                            try {
                                StudyRecord session = activity.session;
                                boolean includeWords = activity.wordsCheckBox.isChecked();
                                activity.startActivityForResult(new Intent("android.intent.action.CREATE_DOCUMENT")
                                        .addCategory("android.intent.category.OPENABLE").setType("image/png")
                                        .putExtra("android.intent.extra.TITLE", LingoHelpers.shareFileName(session, includeWords)), 91);
                            } catch (RuntimeException e) {
                                activity.pendingFile = null;
                                activity.busy = false;
                                activity.refreshButtons();
                                activity.statusText.setText("暂时无法打开保存位置，请重试。");
                            }
                        }
                    }
            }
            case 3 -> {
                ReviewShareActivity activity = this.activity;
                    // Sharing is allowed only for a finished card with no save in progress. If
                    // starting the share intent fails, the status suggests saving the image
                    // instead.
                    if (activity.cardReady && !activity.busy && activity.generatedFile != null) {
                        try {
                            activity.startActivity(LingoHelpers.createShareIntent(activity, activity.generatedFile));
                        } catch (RuntimeException e) {
                            activity.statusText.setText("暂时无法打开分享，可以先保存图片。");
                        }
                    }
            }
            default -> {
                ReviewShareActivity a = this.activity;
                    if (!a.destroyed) {
                        a.busy = false;
                        a.statusText.setText("图片未保存，可重新选择位置。");
                        a.refreshButtons();
                    }
            }
        }
    }

    public ReviewShareTask(ReviewShareActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    public final int mode;
}
