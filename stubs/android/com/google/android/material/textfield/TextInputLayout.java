/*
 * Stand-in for Material's TextInputLayout (stubs/): a box around one text field, outlined when
 * asked, whose hint becomes the field's hint.
 */
package com.google.android.material.textfield;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The hint goes on the EditText itself, not into Material's floating label; every mode but
 * outline, filled included, draws no box.
 */
public class TextInputLayout extends LinearLayout {
    public static final int BOX_BACKGROUND_NONE = 0;
    public static final int BOX_BACKGROUND_OUTLINE = 2;

    private CharSequence hint;

    public TextInputLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setBoxBackgroundMode(int mode) {
        if (mode != BOX_BACKGROUND_OUTLINE) { setBackground(null); return; }
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(4 * density);
        box.setStroke(Math.round(density), 0xFF79747E);
        setBackground(box);
    }

    public void setHint(CharSequence value) {
        hint = value;
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i) instanceof EditText) ((EditText) getChildAt(i)).setHint(value);
    }

    @Override public void addView(View child, ViewGroup.LayoutParams params) {
        if (child instanceof EditText && hint != null) ((EditText) child).setHint(hint);
        super.addView(child, params);
    }
}
