/*
 * Draws a level meter whose bars grow with level and shrink toward the edges; callers set level
 * and color, then invalidate to redraw.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.briveren.app.MainActivity;

public final class WaveformView extends View {
    public final Paint paint = new Paint(1);
    public int color = -12097448;
    public float level;

    public WaveformView(MainActivity activity) {
        super(activity);
        // The meter is marked as not important for accessibility, so screen readers skip it.
        setImportantForAccessibility(2);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        this.paint.setColor(this.color);
        float dpToPx = LingoHelpers.dpToPx(getContext(), 9.0f);
        float dpToPx2 = LingoHelpers.dpToPx(getContext(), 4.0f);
        float width = getWidth() / 2.0f;
        // 17 bars centred on the view, tallest in the middle
        for (int i = 0; i < 17; i++) {
            // Taper factor is 1.0 for the centre bar (i=8) and 0.2 for the outermost bars (i=0 or
            // 16).
            float abs = 1.0f - (((float) Math.abs(i - 8)) / 10.0f);
            // Every bar has a 5dp minimum height. At level 0 all bars are 5dp tall; at level 1 in
            // a 32dp view the centre bar is 5 + 22 = 27dp tall.
            float dpToPx3 = LingoHelpers.dpToPx(getContext(), 5.0f) + (this.level * ((float) (getHeight() - LingoHelpers.dpToPx(getContext(), 10.0f))) * abs);
            float f = (((float) (i - 8)) * dpToPx) + width;
            canvas.drawRoundRect(f - (dpToPx2 / 2.0f), (((float) getHeight()) - dpToPx3) / 2.0f, f + (dpToPx2 / 2.0f), (((float) getHeight()) + dpToPx3) / 2.0f, dpToPx2, dpToPx2, this.paint);
        }
    }
}
