/*
 * Runs one of four about-screen actions picked by an integer code fixed at construction: code 0
 * closes the activity, 1 and 2 each open a fixed page, and any other value opens a general page.
 */
package app.ui;

import com.briveren.app.AboutActivity;

public final class AboutActionRunnable implements Runnable {

    public final int action;

    public final AboutActivity activity;

    public AboutActionRunnable(AboutActivity aboutActivity, int i) {
        this.action = i;
        this.activity = aboutActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AboutActivity aboutActivity = this.activity;
        // Any code outside 0 to 2 falls to the default branch, so an unknown code still opens a
        // page instead of doing nothing.
        switch (this.action) {
            case 0:
                aboutActivity.finish();
                // Returning straight after finish means closing the screen never also opens a
                // page.
                return;
            case 1: {
                int defaultValue = AboutActivity.DEFAULT_VALUE;
                aboutActivity.openUrl("https://studio.vendor.example/?utm_source=lingo_app&utm_medium=about");
                return;
            }
            case 2: {
                int defaultValue = AboutActivity.DEFAULT_VALUE;
                aboutActivity.openUrl("https://pocket.vendor.example/?utm_source=lingo_app&utm_medium=about#download");
                return;
            }
            default: {
                int defaultValue = AboutActivity.DEFAULT_VALUE;
                aboutActivity.openUrl("https://vendor.example/");
                return;
            }
        }
    }
}
