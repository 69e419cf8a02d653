/*
 * Layout that derives its height from its width in a fixed 1080:1350 proportion.
 */
package app.ui;

import android.content.Context;
import android.view.View;

public final class AspectRatioLayout extends j.z_2 {
    public AspectRatioLayout(Context context) { super(context); }

    // Height follows the measured width at a 1080:1350 ratio.
    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width of 1080 gives a height of 1350, and a width of 400 gives 500; the
        // incoming height spec is ignored.
        int height = Math.round(width * 1350.0F / 1080.0F);
        // The height goes to super.onMeasure as an EXACTLY spec, so the computed value is used as
        // given.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
