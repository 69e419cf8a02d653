/*
 * Handles a successful result: if the activity is still alive, it closes the dialog and starts a
 * text lookup using the result's b field and the stored language.
 */
package app.ui;

import com.briveren.app.MainActivity;

public final class ResultDismissCallback implements S0.d_2 {
    public final MainActivity activity;

    public final d.f dialog;

    public final String lang;

    public ResultDismissCallback(MainActivity activity, d.f dialog, String lang) {

        this.activity = activity;

        this.dialog = dialog;
        this.lang = lang;
    }

    @Override
    public final void n(Object result) {
        S1.e text = (S1.e) result;

        int defaultTab = MainActivity.defaultTab;

        MainActivity activity = this.activity;

        // Neither a finishing nor a destroyed activity gets its dialog or views touched; the
        // result is dropped.
        boolean isFinishing = activity.isFinishing();
        if (isFinishing) {
            return;
        }
        boolean isDestroyed = activity.isDestroyed();
        if (isDestroyed) {
            return;
        }

        d.f dialog = this.dialog;
        dialog.dismiss();

        String extractedText = text.b;
        String lang = this.lang;

        activity.startTextLookup(extractedText, lang);
    }
}
