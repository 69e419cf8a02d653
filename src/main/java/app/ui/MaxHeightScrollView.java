/*
 * ScrollView that is never measured taller than 82% of the display height.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public final class MaxHeightScrollView extends ScrollView {
	public MaxHeightScrollView(Context context) {
		super(context);
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.82f);
		int mode = View.MeasureSpec.getMode(heightMeasureSpec);
		int newHeight;
		// When the parent gives a bound, the smaller of the limit and that bound wins; with a 1640
		// limit and 900 offered, 900 is used. An unspecified mode uses the limit.
		if (mode != View.MeasureSpec.UNSPECIFIED) {
			int currentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
			newHeight = Math.min(maxHeight, currentHeight);
		} else {
			newHeight = maxHeight;
		}
		// The height is passed on as AT_MOST, so shorter content can still measure smaller than
		// the cap.
		super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.AT_MOST));
	}
}
