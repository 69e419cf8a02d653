/*
 * Deferred action for a CaptureService that acts only while its session is still current: mode 0
 * resets the service's state, and any other mode starts the floating entry when the "floating"
 * flag in the "accessibility_capture" preferences is on.
 */
package app.ui;

import android.content.Context;

import com.briveren.app.CaptureService;

public final class CaptureServiceTask implements Runnable {
  public final long token;
  public final CaptureService service;
  public final int mode;

  public CaptureServiceTask(long token, CaptureService captureService, int mode) {
    this.mode = mode;
    this.token = token;
    this.service = captureService;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        // A stale task does nothing: the token must equal the current sessionCounter and the
        // service must still be the live instance.
        if (token == CaptureService.captureSession && CaptureService.instance == service) {
          service.cleanup();
        }
        break;
      default:
        if (token == CaptureService.captureSession
            && CaptureService.instance == service
            && service
                .getSharedPreferences("accessibility_capture", Context.MODE_PRIVATE)
                .getBoolean("floating", false)) {
          service.startFloating();
        }
        break;
    }
  }
}
