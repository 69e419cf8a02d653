/*
 * Shows a recording prompt card with a title, a hint, a waveform and a timer, and switches its
 * texts and colours between normal listening and a cancel warning. The compact flag shrinks the
 * padding and the waveform and leaves the title and hint out of the layout. Pending handler
 * callbacks are dropped on reset, which also runs when the view leaves the window.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveren.app.MainActivity;

public final class RecordingPanel extends FrameLayout {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final WaveformView waveform;
    public final TextView title;
    public final TextView subtitle;
    public final TextView timer;
    public final LinearLayout row;
    public long startTime;
    public boolean active;
    public final ViewRefresher tickTask = new ViewRefresher(this, 2);

    public RecordingPanel(MainActivity activity, boolean z) {
        super(activity);
        this.row = LingoHelpers.createVerticalLayout(activity);
        LingoHelpers.setUniformPadding(this.row, z ? 10 : 14);
        this.row.setGravity(1);
        this.title = LingoHelpers.createTextView(activity, "说出你想查的词", 20.0f, -14407389, true);
        this.title.setGravity(17);
        // In compact mode the title and subtitle are still created, so setListening can update
        // them even though they are never shown.
        if (!z) {
            LingoHelpers.addFullWidthView(this.row, this.title);
            LingoHelpers.addSpacer(this.row, 6);
        }
        this.subtitle = LingoHelpers.createTextView(activity, "中文、英文都可以", 12.0f, -9735829, false);
        this.subtitle.setGravity(17);
        if (!z) {
            LingoHelpers.addFullWidthView(this.row, this.subtitle);
            LingoHelpers.addSpacer(this.row, 10);
        }
        this.waveform = new WaveformView(activity);
        // The waveform spans the full width, with a height of 24dp when compact or 32dp otherwise.
        this.row.addView(this.waveform, new LinearLayout.LayoutParams(-1, LingoHelpers.dpToPx(activity, z ? 24.0f : 32.0f)));
        LingoHelpers.addSpacer(this.row, 8);
        this.timer = LingoHelpers.createTextView(activity, "00:00", 12.0f, -12097448, true);
        this.timer.setGravity(17);
        LingoHelpers.addFullWidthView(this.row, this.timer);
        this.row.setBackground(LingoHelpers.createRoundedDrawable(activity, -1051409, 20.0f));
        addView(this.row, new FrameLayout.LayoutParams(-1, -2));
    }

    public final void reset() {
        this.active = false;
        // Clears everything queued on the main-thread handler, including any tickTask post, so no
        // earlier task runs against the restored state.
        this.handler.removeCallbacksAndMessages(null);
        this.title.setText("说出你想查的词");
        this.subtitle.setText("中文、英文都可以");
        this.timer.setText("00:00");
        this.timer.setTextColor(-12097448);
        this.waveform.level = 0.0f;
        this.waveform.color = -12097448;
        this.row.setBackground(LingoHelpers.createRoundedDrawable(getContext(), -1051409, 20.0f));
        this.waveform.invalidate();
    }

    public final void setListening(boolean z) {
        int i;
        TextView textView = this.title;
        String str = "正在听你说";
        // true selects the cancel warning (release to cancel, move back to keep talking); false
        // selects the normal hint (release to search, slide up to cancel).
        if (z) {
            str = "松手即可取消";
        }
        textView.setText(str);
        this.subtitle.setText(z ? "移回按钮继续说话" : "松手查询 · 上滑取消");
        TextView textView2 = this.timer;
        if (z) {
            i = -6931144;
        } else {
            i = -12097448;
        }
        textView2.setTextColor(i);
        // The waveform takes the same colour as the timer, and invalidate makes it redraw with
        // that colour.
        this.waveform.color = i;
        this.row.setBackground(LingoHelpers.createRoundedDrawable(getContext(), z ? -731439 : -1051409, 20.0f));
        this.waveform.invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Resetting on detach stops handler callbacks from running for a panel that is no longer
        // on screen.
        reset();
        super.onDetachedFromWindow();
    }
}
