/*
 * Stand-in for Material's ChipGroup (stubs/): lays its chips out left to right, wrapping onto new
 * rows unless single-line, and keeps at most one chip checked when single selection is on.
 */
package com.google.android.material.chip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike Material's ChipGroup, rows always run left to right even in a right-to-left layout, and
 * the children's margins are not counted.
 */
public class ChipGroup extends ViewGroup {
    boolean selectionRequired;
    private boolean singleSelection, singleLine;
    private int spacingHorizontal, spacingVertical;

    public ChipGroup(Context context) {
        super(context);
    }

    public void setSingleSelection(boolean value) { singleSelection = value; }

    public void setSelectionRequired(boolean value) { selectionRequired = value; }

    public void setSingleLine(boolean value) { singleLine = value; requestLayout(); }

    public void setChipSpacingHorizontal(int value) { spacingHorizontal = value; requestLayout(); }

    public void setChipSpacingVertical(int value) { spacingVertical = value; requestLayout(); }

    void checked(Chip chip) {
        if (!singleSelection) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != chip && child instanceof Chip && ((Chip) child).isChecked()) ((Chip) child).setChecked(false);
        }
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), unbounded = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : width;
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Each chip is measured with no width limit, where Material passes the group's own
            // width spec, so a chip wider than the group is not narrowed.
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
            if (!singleLine && x > getPaddingLeft() && x + child.getMeasuredWidth() > unbounded - getPaddingRight()) {
                x = getPaddingLeft(); y += rowHeight + spacingVertical; rowHeight = 0;
            }
            x += child.getMeasuredWidth() + spacingHorizontal;
            widest = Math.max(widest, x - spacingHorizontal);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int height = y + rowHeight + getPaddingBottom();
        setMeasuredDimension(resolveSize(widest + getPaddingRight(), widthSpec), resolveSize(height, heightSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0, limit = right - left - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (!singleLine && x > getPaddingLeft() && x + child.getMeasuredWidth() > limit) {
                x = getPaddingLeft(); y += rowHeight + spacingVertical; rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacingHorizontal;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
