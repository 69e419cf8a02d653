package app.ui;

import android.animation.ValueAnimator;

import com.briveren.app.CaptureService;

/**
 * Follows an animation of a CaptureService's bubble. Mode 0, the one in use, applies each
 * animated 0..1 value as the bubble's expansion, as long as the bubble it animates is still the
 * service's current one.
 */
public final class ProgressAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final CaptureService service;
    public final int mode;
    public final WordLookupButton button;

    public ProgressAnimListener(CaptureService service, int mode, WordLookupButton button) {
        this.service = service;
        this.mode = mode;
        this.button = button;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (mode == 0 && service.bubble == button) service.setSize((Float) animation.getAnimatedValue());
    }
}
