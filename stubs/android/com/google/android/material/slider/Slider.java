/*
 * Stand-in for Material's Slider (stubs/): a SeekBar over the range valueFrom..valueTo in steps of
 * stepSize, reporting each new value to its listeners.
 */
package com.google.android.material.slider;

import android.content.Context;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class Slider extends SeekBar {
    public interface OnChangeListener {
        void onValueChange(Slider slider, float value, boolean fromUser);
    }

    private final List<OnChangeListener> listeners = new ArrayList<>();
    /**
     * Material's default step is 0, a continuous slider; here it is 0.01.
     */
    private float from = 0f, to = 1f, step = 0.01f;

    public Slider(Context context) {
        super(context);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                for (OnChangeListener l : new ArrayList<>(listeners)) l.onValueChange(Slider.this, getValue(), fromUser);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
    }

    public void setValueFrom(float value) { float current = getValue(); from = value; steps(current); }

    public void setValueTo(float value) { float current = getValue(); to = value; steps(current); }

    public void setStepSize(float value) { float current = getValue(); step = value; steps(current); }

    public float getValue() { return from + getProgress() * step; }

    public void setValue(float value) {
        // Material throws IllegalStateException when it draws an out-of-range value; this stub
        // throws IllegalArgumentException at once.
        if (value < from || value > to) throw new IllegalArgumentException("Slider value " + value + " is outside " + from + ".." + to);
        setProgress(Math.round((value - from) / step));
    }

    public void addOnChangeListener(OnChangeListener listener) { listeners.add(listener); }

    private void steps(float current) {
        setMax(Math.max(0, Math.round((to - from) / step)));
        setProgress(Math.round((Math.max(from, Math.min(to, current)) - from) / step));
    }
}
