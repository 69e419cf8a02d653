/*
 * Handles a failed recognition: if the activity is still alive, it closes the progress dialog and
 * shows a toast asking for a clear, well-lit image; a finishing or destroyed activity is left
 * alone.
 */
package app.ui;

import com.briveren.app.MainActivity;

public final class FailureDialogCallback implements S0.c_2 {
    public final MainActivity activity;
    public final d.f dialog;

    public FailureDialogCallback(MainActivity host, d.f dialog) {
        this.activity = host;
        this.dialog = dialog;
    }

    @Override
    public final void b(Exception exception) {
        int defaultTab = MainActivity.defaultTab;
        MainActivity host = this.activity;

        boolean isFinishing = host.isFinishing();
        if (isFinishing) {
            return;
        }
        boolean isDestroyed = host.isDestroyed();
        if (isDestroyed) {
            return;
        }

        d.f dialog = this.dialog;
        dialog.dismiss();

        String errorMessage = "识别失败，请选择文字清晰、光线充足的图片";
        ToastUtil.showToast(host, errorMessage);
    }
}
