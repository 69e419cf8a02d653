/*
 * Receives system changes to the animator duration scale and stores each new value in the
 * scheduler held by holder, where frame steps divide elapsed time by it.
 */
package app.animation;

import android.animation.ValueAnimator;

import app.ui.compat.AnalysisResult;

public final class DurationScaleListener implements ValueAnimator.DurationScaleChangeListener {
    public final AnalysisResult holder;

    public DurationScaleListener(AnalysisResult analysisResult) {
        this.holder = analysisResult;
    }

    @Override
    public final void onChanged(float f) {
        ((FrameAnimationScheduler) this.holder.scheduler).durationScale = f;
    }
}
