/*
 * Runnable that, when run, makes a label and a panel visible; both values of mode lead to the same
 * two calls.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveren.app.MainActivity;

public final class ViewRevealTask implements Runnable {
    public final int mode;
    public final TextView label;
    public final LinearLayout panel;

    public ViewRevealTask(TextView textView, LinearLayout linearLayout, int i) {
        this.mode = i;
        this.label = textView;
        this.panel = linearLayout;
    }

    @Override
    public final void run() {
        View panelView = this.panel;
        View labelView = this.label;
        // mode only picks a branch; each branch sets both views to VISIBLE, label first and then
        // panel.
        switch (this.mode) {
            case 0:
                int i = MainActivity.defaultTab;
                labelView.setVisibility(View.VISIBLE);
                panelView.setVisibility(View.VISIBLE);
                break;
            default:
                int i2 = MainActivity.defaultTab;
                labelView.setVisibility(View.VISIBLE);
                panelView.setVisibility(View.VISIBLE);
                break;
        }
    }
}
