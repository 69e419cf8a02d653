/*
 * Stand-in for Material's BottomSheetBehavior (stubs/): the state of a BottomSheetDialog's sheet.
 * Expanded shows the whole sheet and hidden hides it; a sheet that skips the collapsed state is
 * never shown half-way.
 */
package com.google.android.material.bottomsheet;

import android.view.View;

public class BottomSheetBehavior<V extends View> {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    private final V sheet;
    private int state = STATE_EXPANDED;
    private boolean skipCollapsed;

    private BottomSheetBehavior(V sheet) {
        this.sheet = sheet;
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehavior<V> from(V view) {
        Object tag = view.getTag(com.google.android.material.R.id.design_bottom_sheet);
        if (tag instanceof BottomSheetBehavior) return (BottomSheetBehavior<V>) tag;
        BottomSheetBehavior<V> behavior = new BottomSheetBehavior<>(view);
        view.setTag(com.google.android.material.R.id.design_bottom_sheet, behavior);
        return behavior;
    }

    public void setState(int value) {
        state = value == STATE_COLLAPSED && skipCollapsed ? STATE_EXPANDED : value;
        sheet.setVisibility(state == STATE_HIDDEN ? View.GONE : View.VISIBLE);
    }

    public void setSkipCollapsed(boolean skip) {
        skipCollapsed = skip;
        if (skip && state == STATE_COLLAPSED) setState(STATE_EXPANDED);
    }
}
