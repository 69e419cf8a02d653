/*
 * Stand-in for Material's MaterialShapeDrawable (stubs/): a rounded rectangle with the model's
 * corner size, a fill colour and a stroke.
 */
package com.google.android.material.shape;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;

public class MaterialShapeDrawable extends GradientDrawable {
    public MaterialShapeDrawable(ShapeAppearanceModel model) {
        setCornerRadius(model.cornerSize);
    }

    public void setFillColor(ColorStateList color) {
        setColor(color);
    }

    public void setStroke(float width, ColorStateList color) {
        setStroke(Math.round(width), color);
    }
}
