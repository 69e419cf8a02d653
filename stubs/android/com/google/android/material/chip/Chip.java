/*
 * Stand-in for Material's Chip (stubs/): a checkable pill with its own background and stroke. In
 * a ChipGroup it follows the group's single-selection rules.
 */
package com.google.android.material.chip;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;

public class Chip extends CheckBox {
    private final GradientDrawable pill = new GradientDrawable();
    private boolean checkable = true;
    /** Until the app sets its own colours, a checked chip is filled and outlined, an unchecked one only outlined. */
    private static final int[][] CHECKED = {{android.R.attr.state_checked}, {}};
    private ColorStateList stroke = new ColorStateList(CHECKED, new int[]{0xFFB65331, 0xFFD5D6CF});
    private int strokeWidth;

    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
        setGravity(Gravity.CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        pill.setCornerRadius(16 * density);
        pill.setColor(new ColorStateList(CHECKED, new int[]{0xFFFAE6D6, Color.TRANSPARENT}));
        strokeWidth = Math.round(density);
        pill.setStroke(strokeWidth, stroke);
        setPadding(Math.round(12 * density), Math.round(6 * density), Math.round(12 * density), Math.round(6 * density));
        setBackground(pill);
    }

    public void setCheckable(boolean value) { checkable = value; }

    /** The check mark is never drawn here; the chip shows its state through its colours alone. */
    public void setCheckedIconVisible(boolean visible) { setButtonDrawable(null); }

    public void setChipBackgroundColor(ColorStateList color) { pill.setColor(color); }

    public void setChipStrokeColor(ColorStateList color) { stroke = color; pill.setStroke(strokeWidth, stroke); }

    public void setChipStrokeWidth(float width) { strokeWidth = Math.round(width); pill.setStroke(strokeWidth, stroke); }

    public void setEnsureMinTouchTargetSize(boolean ensure) {
        setMinHeight(ensure ? Math.round(48 * getResources().getDisplayMetrics().density) : 0);
    }

    @Override public void toggle() {
        if (!checkable) return;
        // A required selection cannot be cleared by tapping the checked chip.
        if (isChecked() && getParent() instanceof ChipGroup && ((ChipGroup) getParent()).selectionRequired) return;
        super.toggle();
    }

    @Override public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (checked && getParent() instanceof ChipGroup) ((ChipGroup) getParent()).checked(this);
    }
}
