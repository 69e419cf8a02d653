/*
 * Scrolls a ScrollView vertically to a stored offset when run. Both mode values perform the same
 * scroll.
 */
package app.ui;

import android.widget.ScrollView;

import com.briveren.app.MainActivity;

public final class ScrollToRunnable implements Runnable {

    public final int mode;

    public final int scrollY;

    public final ScrollView scrollView;

    public ScrollToRunnable(ScrollView scrollView, int scrollY, int mode) {
        this.mode = mode;
        this.scrollView = scrollView;
        this.scrollY = scrollY;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int y = this.scrollY;
        ScrollView view = this.scrollView;
        // Mode 0 and every other mode take identical steps, so the mode value never changes the
        // result.
        switch (this.mode) {
            case 0: {
                int defaultTab = MainActivity.defaultTab;
                // x is always 0, so any horizontal scroll is reset along with the vertical
                // position.
                view.scrollTo(0, y);
                return;
            }
            default: {
                int defaultTab = MainActivity.defaultTab;
                view.scrollTo(0, y);
                return;
            }
        }
    }
}
