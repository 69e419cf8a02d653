/*
 * On a long press, copies a fixed website address to the system clipboard as plain text and shows
 * a confirmation line in the given status view.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.briveren.app.AboutActivity;

public final class WebsiteCopyListener implements View.OnLongClickListener {

    public final AboutActivity activity;

    public final TextView statusView;

    public WebsiteCopyListener(AboutActivity aboutActivity, TextView textView) {
        this.activity = aboutActivity;
        this.statusView = textView;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        AboutActivity aboutActivity = this.activity;
        TextView textView = this.statusView;
        int defaultValue = AboutActivity.DEFAULT_VALUE;
        ((ClipboardManager) aboutActivity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("拾词产品官网", "https://lingo.vendor.example/"));
        textView.setText("官网地址已复制");
        // 0 is View.VISIBLE, so a status view that starts hidden appears only after the first
        // copy.
        textView.setVisibility(0);
        // Returning true consumes the long press, so no ordinary click fires after it.
        return true;
    }
}
