/*
 * Stand-in for Material's FloatingActionButton (stubs/): an image button of a fixed size with a
 * rounded background filled with its background tint, a centred icon of at most maxImageSize and
 * a ripple.
 */
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * Unlike Material's, the corner radius stays at half of 56dp after setCustomSize, so a button of
 * another size is no longer round.
 */
public class FloatingActionButton extends ImageButton {
    private final GradientDrawable shape = new GradientDrawable();
    private ColorStateList ripple = ColorStateList.valueOf(0x33000000);
    private int size, maxImageSize;
    private boolean compatPadding;

    public FloatingActionButton(Context context) {
        super(context);
        size = Math.round(56 * context.getResources().getDisplayMetrics().density);
        shape.setCornerRadius(size / 2f);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        refresh();
    }

    public void setCustomSize(int value) { size = value; requestLayout(); }

    public void setUseCompatPadding(boolean value) { compatPadding = value; requestLayout(); }

    public void setMaxImageSize(int value) { maxImageSize = value; requestLayout(); }

    public void setRippleColor(ColorStateList color) { ripple = color; refresh(); }

    public void setShapeAppearanceModel(ShapeAppearanceModel model) { shape.setCornerRadius(model.getCornerSize()); }

    public void setCompatElevation(float value) { setElevation(value); }

    /**
     * The lift follows the pressed state only at the time of this call, not each later press as in
     * Material.
     */
    public void setCompatPressedTranslationZ(float value) { setTranslationZ(isPressed() ? value : 0f); }

    public void setCompatHoveredFocusedTranslationZ(float value) { setTranslationZ(isHovered() || isFocused() ? value : 0f); }

    @Override public void setBackgroundTintList(ColorStateList tint) { shape.setColor(tint); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int extra = compatPadding ? Math.round(8 * getResources().getDisplayMetrics().density) : 0;
        int padding = maxImageSize > 0 ? Math.max(0, (size - maxImageSize) / 2) : 0;
        setPadding(padding + extra, padding + extra, padding + extra, padding + extra);
        setMeasuredDimension(size + 2 * extra, size + 2 * extra);
    }

    private void refresh() {
        if (shape != null) setBackground(new RippleDrawable(ripple, shape, null));
    }
}
