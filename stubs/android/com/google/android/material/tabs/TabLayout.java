/*
 * Stand-in for Material's TabLayout (stubs/): a row of text tabs sharing the width, the selected
 * one coloured and underlined; a tap selects a tab and tells the listeners.
 */
package com.google.android.material.tabs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Material's TabLayout, tabs hold only text, with no icons or custom views.
 */
public class TabLayout extends LinearLayout {
    public static final int MODE_FIXED = 1;
    public static final int GRAVITY_FILL = 0;
    public static final int INDICATOR_ANIMATION_MODE_ELASTIC = 1;

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);
        void onTabUnselected(Tab tab);
        void onTabReselected(Tab tab);
    }

    public final class Tab {
        public TabLayout parent;
        final TextView view;
        private int position = -1;

        private Tab() {
            view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setTextSize(14);
            int padding = Math.round(12 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setOnClickListener(v -> select(this));
        }

        public Tab setText(CharSequence text) { view.setText(text); return this; }

        public int getPosition() { return position; }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private final Paint indicator = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Tab selected;
    private int normalColor = 0xFF757575, selectedColor = 0xFF000000;
    private boolean fullWidthIndicator = true;
    private ColorStateList ripple;

    public TabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    /** Tabs are always fixed and share the width: the one mode and gravity the app asks for. */
    public void setTabMode(int mode) { setGravity(Gravity.FILL_HORIZONTAL); }

    /**
     * The gravity argument is ignored.
     */
    public void setTabGravity(int gravity) { setWeightSum(0); }

    public void setTabTextColors(int normal, int selectedText) { normalColor = normal; selectedColor = selectedText; paintTabs(); }

    public void setSelectedTabIndicatorColor(int color) { indicator.setColor(color); invalidate(); }

    public void setTabIndicatorFullWidth(boolean full) { fullWidthIndicator = full; invalidate(); }

    public void setTabRippleColor(ColorStateList color) {
        ripple = color;
        for (Tab tab : tabs) tab.view.setBackground(new RippleDrawable(ripple, null, null));
    }

    /** The indicator moves at once; there is no animation to choose. */
    public void setTabIndicatorAnimationMode(int mode) { invalidate(); }

    public Tab newTab() { return new Tab(); }

    public void addTab(Tab tab, boolean setSelected) {
        tab.position = tabs.size();
        tab.parent = this;
        tabs.add(tab);
        if (ripple != null) tab.view.setBackground(new RippleDrawable(ripple, null, null));
        addView(tab.view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (setSelected) select(tab); else paintTabs();
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) { listeners.add(listener); }

    public int getTabCount() { return tabs.size(); }

    public Tab getTabAt(int index) { return index >= 0 && index < tabs.size() ? tabs.get(index) : null; }

    public int getSelectedTabPosition() { return selected == null ? -1 : selected.position; }

    public void selectTab(Tab tab) { select(tab); }

    private void select(Tab tab) {
        Tab old = selected;
        if (old == tab) {
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) l.onTabReselected(tab);
            return;
        }
        selected = tab;
        paintTabs();
        invalidate();
        // Each listener hears onTabUnselected and then onTabSelected before the next listener is
        // called, where Material tells every listener of the unselection before any of the
        // selection.
        for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
            if (old != null) l.onTabUnselected(old);
            l.onTabSelected(tab);
        }
    }

    private void paintTabs() {
        for (Tab tab : tabs) tab.view.setTextColor(tab == selected ? selectedColor : normalColor);
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selected == null) return;
        View v = selected.view;
        float height = 3 * getResources().getDisplayMetrics().density;
        // A short indicator is inset by the tab's padding, where Material sizes it to the width of
        // the tab's text.
        float inset = fullWidthIndicator ? 0 : v.getPaddingLeft();
        canvas.drawRect(v.getLeft() + inset, getHeight() - height, v.getRight() - inset, getHeight(), indicator);
    }
}
