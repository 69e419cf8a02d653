/*
 * Stand-in for Material's BottomSheetDialog (stubs/): a dialog whose content sits in a sheet
 * (id design_bottom_sheet) at the bottom of the screen, dimming what lies behind; a tap outside
 * the sheet dismisses it.
 */
package com.google.android.material.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.android.material.R;

public class BottomSheetDialog extends Dialog {
    public BottomSheetDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override public void setContentView(View view) {
        FrameLayout container = new FrameLayout(getContext());
        container.setOnClickListener(v -> cancel());
        FrameLayout sheet = new FrameLayout(getContext());
        sheet.setId(R.id.design_bottom_sheet);
        sheet.setBackgroundColor(Color.WHITE);
        sheet.setClickable(true);
        sheet.addView(view, new FrameLayout.LayoutParams(-1, -2));
        container.addView(sheet, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        super.setContentView(container);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.BOTTOM);
        window.setDimAmount(0.32f);
    }
}
