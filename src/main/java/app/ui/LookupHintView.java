/*
 * A FrameLayout overlay that centers a RecordButton on the top edge of a TraversalMenuView, draws
 * a curved fading backdrop behind it, and places a hint text above. onLayout finds the target's
 * bounds in this view's coordinates and stores them for drawChild and the drawable.
 * updateHintVisibility decides when the hint shows, and onLayout reserves room for it by growing
 * the container's bottom margin.
 */
package app.ui;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briveren.app.MainActivity;

public final class LookupHintView extends FrameLayout {
    public final FadeEdgeDrawable fadeDrawable;
    public FrameLayout container;
    public RecordButton anchorView;
    public TraversalMenuView targetView;
    public TextView hintText;
    /**
     * When false, the hint stays hidden no matter what.
     */
    public boolean enabled = true;
    public final Rect bounds = new Rect();

    public LookupHintView(MainActivity activity) {
        super(activity);
        setClipChildren(false);
        setClipToPadding(false);
        fadeDrawable = new FadeEdgeDrawable(activity);
    }

    public final void updateHintVisibility() {
        if (hintText == null) return;
        int visibility;
        if (!enabled) {
            // 8 is View.GONE and 0 is View.VISIBLE.
            visibility = 8;
        } else {
            // The hint shows only until the first successful lookup
            SharedPreferences settings = anchorView.getContext().getSharedPreferences("lookup_discovery_v1", 0);
            // Beyond having no recorded success, the button must be neither busy nor locked, and
            // the container's parent must hold exactly one child.
            visibility = !settings.getBoolean("successful_lookup", false) && !anchorView.busy && !anchorView.locked && ((ViewGroup) container.getParent()).getChildCount() == 1 ? 0 : 8;
        }
        if (hintText.getVisibility() != visibility) {
            hintText.setVisibility(visibility);
        }
    }

    @Override
    public final boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The backdrop is drawn just before the anchor child so it sits beneath the button. The
        // clip keeps it to the 18 dp band above the target's top, so it never paints over the
        // target itself.
        if (child == anchorView) {
            int save = canvas.save();
            Rect bounds = this.bounds;
            canvas.clipRect((float) bounds.left, (float) (bounds.top - UiUtils.dpToPx(getContext(), 18.0f)), (float) bounds.right, (float) bounds.top);
            fadeDrawable.draw(canvas);
            canvas.restoreToCount(save);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (anchorView == null || targetView == null) {
            return;
        }
        int targetWidth = targetView.getWidth();
        int targetHeight = targetView.getHeight();
        Rect bounds = this.bounds;
        bounds.set(0, 0, targetWidth, targetHeight);
        // Converts the target's local rect into this view's coordinates, which requires targetView
        // to be a descendant of this view.
        offsetDescendantRectToMyCoords(targetView, bounds);
        fadeDrawable.setBounds(bounds);

        int anchorLeft = bounds.centerX() - anchorView.getMeasuredWidth() / 2;
        // The button overlaps the target's top edge by 5 dp; with bounds.top at 400 px and a
        // density of 3, anchorTop is 385.
        int anchorTop = bounds.top - UiUtils.dpToPx(getContext(), 5.0f);
        anchorView.layout(anchorLeft, anchorTop, anchorLeft + anchorView.getMeasuredWidth(), anchorTop + anchorView.getMeasuredHeight());

        int hintLeft = bounds.centerX() - hintText.getMeasuredWidth() / 2;
        // The hint's bottom sits 29 dp above the target's top, and the hint is centered on the
        // same x as the button.
        int hintTop = bounds.top - UiUtils.dpToPx(getContext(), 29.0f) - hintText.getMeasuredHeight();
        hintText.layout(hintLeft, hintTop, hintLeft + hintText.getMeasuredWidth(), hintTop + hintText.getMeasuredHeight());

        // Keep room above the container while the hint is visible
        MarginLayoutParams params = (MarginLayoutParams) container.getLayoutParams();
        // The margin equals the distance from the hint's top to the target's top, that is 29 dp
        // plus the hint height, and drops to 0 when the hint is hidden.
        int bottomMargin = hintText.getVisibility() == 0 ? bounds.top - hintTop : 0;
        if (params.bottomMargin != bottomMargin) {
            params.bottomMargin = bottomMargin;
            container.setLayoutParams(params);
        }
    }
}
