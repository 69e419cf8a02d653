/*
 * A full-screen overlay shown while a voice button is held. begin() records the start time, shows
 * the panel and starts a main-thread tick that redraws the elapsed time as mm:ss until the panel
 * is hidden. level() feeds a loudness value into the Wave bars, and setCancel() switches the texts
 * and colours between the send state and the cancel state. end() hides the panel and drops pending
 * callbacks; leaving the window also calls end().
 */
package com.briveren.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class VoiceHoldPanel extends FrameLayout {
    private final LinearLayout bubble;
    private final TextView title, detail, timer, instruction;
    private final Wave wave;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long started;
    private boolean cancel;
    private final Runnable tick = new Runnable() {
        public void run() {
            // The tick stops rescheduling itself once the panel is no longer visible, so hiding
            // the panel ends the loop even without end().
            if (getVisibility() != VISIBLE) return;
            // Elapsed whole seconds since begin(): for example, 75 400 ms gives 75, shown as
            // "01:15".
            int seconds = (int)((SystemClock.elapsedRealtime() - started) / 1000);
            timer.setText(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
            // Polling every 250 ms keeps the shown second at most a quarter second late.
            handler.postDelayed(this, 250);
        }
    };

    VoiceHoldPanel(Context c) {
        super(c);
        setBackgroundColor(0xf0242923);
        // As a clickable view the overlay consumes touches, so views underneath get no taps while
        // it is shown.
        setClickable(true);
        setVisibility(GONE);
        LinearLayout content = Ui.column(c); content.setGravity(Gravity.CENTER_HORIZONTAL);
        title = Ui.text(c, "说出你想查的词", 24, Color.WHITE, true); title.setGravity(Gravity.CENTER); content.addView(title);
        Ui.gap(content, 10);
        detail = Ui.text(c, "中文、英文都可以", 13, 0xffbcc6bd, false); detail.setGravity(Gravity.CENTER); Ui.add(content, detail);
        Ui.gap(content, 26);
        bubble = Ui.column(c); Ui.pad(bubble, 24); bubble.setGravity(Gravity.CENTER_HORIZONTAL); bubble.setBackground(Ui.shape(c, 0xffd5e6d7, 28));
        timer = Ui.text(c, "00:00", 13, 0xff476858, true); timer.setGravity(Gravity.CENTER); bubble.addView(timer);
        Ui.gap(bubble, 12); wave = new Wave(c); bubble.addView(wave, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(c, 56)));
        Ui.gap(bubble, 14); instruction = Ui.text(c, "松开发送", 18, 0xff476858, true); instruction.setGravity(Gravity.CENTER); bubble.addView(instruction);
        Ui.add(content, bubble); Ui.gap(content, 22);
        TextView up = Ui.text(c, "↑  上滑取消", 14, 0xffd7ddd7, false); up.setGravity(Gravity.CENTER); content.addView(up);
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        p.setMargins(Ui.dp(c, 36), 0, Ui.dp(c, 36), Ui.dp(c, 154)); addView(content, p);
        // Accessibility services skip the overlay and its children.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void begin() {
        // Resetting to the non-cancel state clears wording and colours left from a previously
        // cancelled hold.
        started = SystemClock.elapsedRealtime(); setVisibility(VISIBLE); setCancel(false);
        // The first tick is posted rather than run inline, so it fires on the next main-loop turn.
        wave.level = 0; handler.post(tick);
    }
    /**
     * Cancel mode swaps the title, detail and instruction text, and shares one ink colour across
     * the timer, the instruction and the wave.
     */
    void setCancel(boolean value) {
        cancel = value;
        title.setText(value ? "这次先不查了" : "说出你想查的词");
        detail.setText(value ? "手指移回按钮可继续说话" : "中文、英文都可以");
        instruction.setText(value ? "松手取消" : "松开发送");
        int ink = value ? 0xff963d38 : 0xff476858;
        timer.setTextColor(ink); instruction.setTextColor(ink); wave.color = ink;
        bubble.setBackground(Ui.shape(getContext(), value ? 0xfff4d6d1 : 0xffd5e6d7, 28)); wave.invalidate();
    }
    /**
     * Input is clamped to 0..1, so 1.4 draws as 1 and -0.2 as 0.
     */
    void level(float value) { wave.level = Math.max(0f, Math.min(1f, value)); wave.invalidate(); }
    /**
     * While cancel mode is on, the detail line keeps its cancel hint and incoming messages are
     * dropped.
     */
    void message(String value) { if (!cancel) detail.setText(value); }
    /**
     * Passing null removes every pending post on this handler, including the tick.
     */
    void end() { setVisibility(GONE); handler.removeCallbacksAndMessages(null); }
    @Override protected void onDetachedFromWindow() { end(); super.onDetachedFromWindow(); }

    private static final class Wave extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float level; int color = 0xff476858;
        Wave(Context c) { super(c); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); paint.setColor(color);
            float gap = Ui.dp(getContext(), 9), width = Ui.dp(getContext(), 4), center = getWidth() / 2f;
            // Draws 17 bars centred on index 8. The profile is 1 in the middle and falls to 0.2 at
            // the outer bars (|i-8| = 8). Each bar is 5dp tall at level 0; at level 1 the centre
            // bar reaches the view height minus 5dp. Bars are spaced 9dp apart, are 4dp wide, and
            // have fully rounded ends.
            for (int i = 0; i < 17; i++) {
                float profile = 1 - Math.abs(i - 8) / 10f;
                float height = Ui.dp(getContext(), 5) + (getHeight() - Ui.dp(getContext(), 10)) * level * profile;
                float x = center + (i - 8) * gap;
                canvas.drawRoundRect(x - width / 2, (getHeight() - height) / 2, x + width / 2, (getHeight() + height) / 2, width, width, paint);
            }
        }
    }
}
