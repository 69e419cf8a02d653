/*
 * Runnable that performs one of six fixed actions on a CaptureService, chosen by mode: refresh the
 * banner, collapse, report that the floating entry failed to show, tear down the word dialog and
 * status view, reset overlays, or, for any other mode, send "video.stop" to VideoAudioService.
 */
package app.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.briveren.app.CaptureService;
import com.briveren.app.VideoAudioService;

public final class CaptureServiceAction implements Runnable {
  public final CaptureService service;
  public final int mode;

  public CaptureServiceAction(CaptureService captureService, int mode) {
    this.mode = mode;
    this.service = captureService;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        this.service.updateBanner();
        return;
      case 1:
        this.service.setExpanded(false);
        return;
      case 2:
        CaptureService captureService = this.service;
        // The message is set only when the service marks itself floating and the stored "floating"
        // preference is still on; otherwise nothing happens.
        if (captureService.floating
            && captureService
                .getSharedPreferences("accessibility_capture", Context.MODE_PRIVATE)
                .getBoolean("floating", false)) {
          captureService.setStatusMessage("屏幕入口未能显示，请重新开启或检查系统授权");
          return;
        }
        return;
      case 3:
        AlertDialog dialog = this.service.dialog;
        if (dialog != null) {
          dialog.dismiss();
          // The dialog field is cleared after dismissal, so a repeated run does not dismiss the
          // same dialog again.
          this.service.dialog = null;
        }
        WordPanel wordPanel = this.service.wordPanel;
        if (wordPanel != null) {
          // The word panel is switched back from showing all entries and then redrawn.
          wordPanel.showAll = false;
          wordPanel.refresh();
        }
        this.service.remove(this.service.statusLayout);
        this.service.statusLayout = null;
        return;
      case 4:
        this.service.reset();
        return;
      default:
        VideoAudioService.sendAction(this.service, "video.stop");
        return;
    }
  }
}
