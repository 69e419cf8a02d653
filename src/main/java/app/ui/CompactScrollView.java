/*
 * Because the height spec is always rewritten as EXACTLY, the view fills the whole cap even when
 * its content is shorter.
 */
package app.ui;

import android.content.Context;
import android.widget.ScrollView;

// Caps the height at 60% (compact) or 70% (full) of the screen height.
public final class CompactScrollView extends ScrollView {
    public final boolean compact;

    public CompactScrollView(Context context, boolean compact) {
        super(context);
        this.compact = compact;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels
                * (compact ? 0.6f : 0.7f));
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // A bounded parent spec is clipped to the cap, and an unbounded one takes the cap.
        // Example: with a 2000px screen in compact mode the cap is 1200, so an AT_MOST spec of 900
        // measures 900 and an UNSPECIFIED spec measures 1200.
        int measureHeight = mode != MeasureSpec.UNSPECIFIED
                ? Math.min(maxHeight, size) : maxHeight;
        int newMeasureSpec = MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, newMeasureSpec);
    }
}
