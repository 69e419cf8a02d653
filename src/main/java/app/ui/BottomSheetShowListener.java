/*
 * Styles a bottom sheet when it is shown, passing 3 to the behaviour's H and setting its J_3 flag.
 * Mode 0 gives the sheet frame a rounded background, dims the window and colours the navigation
 * bar. Other modes tint the frame and set its height to 86% of the display.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.widget.FrameLayout;

import app.sheet.BottomDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {
	public final int behaviorMode;
	public final BottomDialog sheet;
	public final Activity activity;

	public BottomSheetShowListener(BottomDialog sheet, Activity activity, int behaviorMode) {
		this.behaviorMode = behaviorMode;
		this.sheet = sheet;
		this.activity = activity;
	}

	@Override
	public final void onShow(DialogInterface di) {
		switch (behaviorMode) {
			case 0:
				BottomDialog dialog = this.sheet;
				FrameLayout frame = (FrameLayout) dialog.findViewById(2131230869);
				// The frame lookup can return null, and then only the behaviour and window are
				// changed.
				if (frame != null) {
					Activity activity = this.activity;
					frame.setBackground(UiHelper.createRoundedDrawable(activity, -329226, 26.0f));
				}
				// The behaviour may not exist yet at show time, so it is created before use.
				if (dialog.behavior == null) {
					dialog.ensureBehavior();
				}
				BottomSheetBehavior behavior = dialog.behavior;
				behavior.J_3 = true;
				behavior.H(3);
				dialog.getWindow().setDimAmount(0.28f);
				dialog.getWindow().setNavigationBarColor(-329226);
				return;
			default:
				FrameLayout frame2 = (FrameLayout) sheet.findViewById(2131230869);
				if (frame2 != null) {
					frame2.setBackgroundTintList(ColorStateList.valueOf(-329226));
					Activity activity2 = this.activity;
					// A display 2000 pixels tall gives a sheet 1720 pixels tall.
					frame2.getLayoutParams().height = (int) (activity2.getResources().getDisplayMetrics().heightPixels * 0.86f);
					frame2.requestLayout();
					BottomSheetBehavior behavior2 = BottomSheetBehavior.A(frame2);
					behavior2.H(3);
					behavior2.J_3 = true;
				}
		}
	}
}
