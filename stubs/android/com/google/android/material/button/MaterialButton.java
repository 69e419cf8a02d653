/*
 * Stand-in for Material's MaterialButton (stubs/): a button drawn as a rounded rectangle filled
 * with its background tint, with an optional stroke, vertical insets and a ripple.
 */
package com.google.android.material.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;

public class MaterialButton extends Button {
    private final GradientDrawable shape = new GradientDrawable();
    private ColorStateList fill = ColorStateList.valueOf(Color.WHITE), stroke = ColorStateList.valueOf(Color.TRANSPARENT);
    private ColorStateList ripple = ColorStateList.valueOf(0x22000000);
    private int insetTop, insetBottom, strokeWidth;

    public MaterialButton(Context context) {
        super(context);
        setStateListAnimator(null);
        refresh();
    }

    public void setInsetTop(int inset) { insetTop = inset; refresh(); }

    public void setInsetBottom(int inset) { insetBottom = inset; refresh(); }

    public void setCornerRadius(int radius) { shape.setCornerRadius(radius); }

    public void setStrokeWidth(int width) { strokeWidth = width; refresh(); }

    public void setStrokeColor(ColorStateList color) { stroke = color; refresh(); }

    public void setRippleColor(ColorStateList color) { ripple = color; refresh(); }

    /** The tint is the fill of the button's shape, as in Material, not a filter over it. */
    @Override public void setBackgroundTintList(ColorStateList tint) { fill = tint; refresh(); }

    @Override public ColorStateList getBackgroundTintList() { return fill; }

    private void refresh() {
        if (shape == null) return;
        shape.setColor(fill);
        shape.setStroke(strokeWidth, stroke);
        setBackground(new RippleDrawable(ripple, new InsetDrawable(shape, 0, insetTop, 0, insetBottom), null));
    }
}
