/*
 * Stand-in for Material's BottomNavigationView (stubs/): a bar of icon-and-label items built from
 * its menu; tapping an item selects it, recolours the bar and calls the listener.
 */
package com.google.android.material.bottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class BottomNavigationView extends LinearLayout {
    public static final int LABEL_VISIBILITY_LABELED = 1;

    public interface OnItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final Menu menu;
    private OnItemSelectedListener listener;
    private ColorStateList iconTint, textColor, indicator;
    /**
     * Starts at 0, so no item is checked until setSelectedItemId is called, whereas Material
     * checks the first item by default.
     */
    private int selectedId;

    public BottomNavigationView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        // A PopupMenu's menu takes any number of items; Material's bottom bar throws when more
        // than five are added.
        menu = new PopupMenu(context, this).getMenu();
    }

    public Menu getMenu() { return menu; }

    public void setItemActiveIndicatorColor(ColorStateList color) { indicator = color; build(); }

    public void setItemIconTintList(ColorStateList tint) { iconTint = tint; build(); }

    public void setItemTextColor(ColorStateList color) { textColor = color; build(); }

    /** Labels always show under the icons, the one visibility mode the app asks for. */
    public void setLabelVisibilityMode(int mode) { build(); }

    public int getSelectedItemId() { return selectedId; }

    public void setSelectedItemId(int id) {
        MenuItem item = menu.findItem(id);
        if (item == null || id == selectedId) return;
        if (listener == null || listener.onNavigationItemSelected(item)) {
            selectedId = id;
            build();
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener l) { listener = l; }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Items added to the menu after the last build appear at the next measure.
        if (getChildCount() != menu.size()) build();
        super.onMeasure(widthSpec, heightSpec);
    }

    private void build() {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            boolean checked = item.getItemId() == selectedId;
            int[] state = checked ? new int[]{android.R.attr.state_checked} : new int[0];
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, Math.round(8 * density), 0, Math.round(8 * density));
            ImageView icon = new ImageView(getContext());
            Drawable image = item.getIcon();
            if (image != null) {
                image = image.mutate();
                if (iconTint != null) image.setTint(iconTint.getColorForState(state, iconTint.getDefaultColor()));
                icon.setImageDrawable(image);
            }
            if (checked && indicator != null) {
                GradientDrawable pill = new GradientDrawable();
                pill.setCornerRadius(16 * density);
                pill.setColor(indicator);
                icon.setBackground(pill);
            }
            icon.setPadding(Math.round(20 * density), Math.round(4 * density), Math.round(20 * density), Math.round(4 * density));
            cell.addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, Math.round(32 * density)));
            TextView label = new TextView(getContext());
            label.setText(item.getTitle());
            label.setTextSize(12);
            label.setGravity(Gravity.CENTER);
            if (textColor != null) label.setTextColor(textColor.getColorForState(state, textColor.getDefaultColor()));
            cell.addView(label);
            cell.setSelected(checked);
            cell.setContentDescription(item.getTitle());
            int id = item.getItemId();
            cell.setOnClickListener(v -> setSelectedItemId(id));
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
