/*
 * Stand-in for Material's LinearProgressIndicator (stubs/): a horizontal ProgressBar drawn as a
 * rounded track with the indicator filling it up to the progress.
 */
package com.google.android.material.progressindicator;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.ProgressBar;

/**
 * Only a determinate bar is drawn.
 */
public class LinearProgressIndicator extends ProgressBar {
    private final GradientDrawable track = new GradientDrawable(), indicator = new GradientDrawable();
    private int thickness;

    public LinearProgressIndicator(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        thickness = Math.round(4 * context.getResources().getDisplayMetrics().density);
        track.setColor(0xFFE0E0E0);
        indicator.setColor(0xFF6750A4);
        LayerDrawable layers = new LayerDrawable(new android.graphics.drawable.Drawable[]{
                track, new ClipDrawable(indicator, Gravity.START, ClipDrawable.HORIZONTAL)});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        setProgressDrawable(layers);
    }

    public void setTrackThickness(int value) { thickness = value; requestLayout(); }

    public void setTrackCornerRadius(int radius) { track.setCornerRadius(radius); indicator.setCornerRadius(radius); }

    /**
     * Only the first colour is used, where Material cycles through all of them in an indeterminate
     * bar.
     */
    public void setIndicatorColor(int... colors) { indicator.setColor(colors[0]); }

    public void setTrackColor(int color) { track.setColor(color); }

    @Override protected synchronized void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        setMeasuredDimension(getMeasuredWidth(), thickness + getPaddingTop() + getPaddingBottom());
    }
}
