/*
 * Click handler for CaptureService's floating controls, chosen by mode. Mode 0 closes the audio
 * banner and cancels a busy video job. Mode 1 expands the control, and on a later tap arms one
 * screen capture. The default collapses the control, closes the banner and opens
 * VideoWordsActivity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.briveren.app.CaptureService;
import com.briveren.app.VideoAudioService;
import com.briveren.app.VideoWordsActivity;

public final class CaptureControlListener implements View.OnClickListener {

    public final CaptureService service;

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0 -> {
                CaptureService s = this.service;
                    s.videoBusy = false;
                    s.remove(s.videoBanner);
                    s.videoBanner = null;
                    if (VideoAudioService.isBusy()) VideoAudioService.sendAction(s, "video.cancel");
            }
            case 1 -> {
                CaptureService s = this.service;
                    // The first tap on a collapsed control only expands it; starting a capture
                    // takes a second tap.
                    if (!s.expanded) {
                        s.setExpanded(true);
                        return;
                    }
                    // While armed is set, or while capturing is off, further taps do nothing.
                    if (s.triggered || !CaptureService.running) return;
                    s.triggered = true;
                    MetricsQueue.getInstance(s).track("capture_start", "source", "screen");
                    s.handler.removeCallbacks(s.clearHint);
                    if (s.animator != null) {
                        s.animator.cancel();
                        s.animator = null;
                    }
                    // The bubble is removed and the hint task cancelled before the capture is
                    // scheduled 180 ms later, so the bubble view is already gone when it runs.
                    s.remove(s.bubble);
                    s.bubble = null;
                    // Incrementing sessionId gives this capture its own token; the delayed
                    // CaptureRunnable receives it, and any later tap replaces it with a newer one.
                    int token = ++s.session;
                    s.handler.postDelayed(new CaptureRunnable(s, token, 0), 180L);

            }
            default -> {
                CaptureService s = this.service;
                    s.setExpanded(false);
                    s.videoBusy = false;
                    s.remove(s.videoBanner);
                    s.videoBanner = null;
                    // NEW_TASK is needed to start an activity from a Service context; SINGLE_TOP
                    // reuses the screen if it is already on top.
                    s.startActivity(new Intent(s, VideoWordsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        }
    }

    public CaptureControlListener(CaptureService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    public final int mode;
}
