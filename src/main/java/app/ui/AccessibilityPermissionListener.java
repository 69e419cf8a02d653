/*
 * Dialog button handler. It either starts capture at once, or sends the user to the accessibility
 * settings with request code 81 and records what should happen after returning.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import com.briveren.app.CaptureService;
import com.briveren.app.MainActivity;

public final class AccessibilityPermissionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity a = this.activity;
        boolean enable = this.enable;
            // When enabling and a CaptureService instance already exists, no settings visit is
            // needed.
            if (enable && CaptureService.instance != null) {
                a.startCaptureSession();
                return;
            }
            a.startAfterGrant = enable;
            a.grantHandled = false;
            // The grant flags are reset and a deadline of 180,000 ms, three minutes from now, is
            // recorded before the settings screen opens.
            a.grantDeadline = SystemClock.elapsedRealtime() + 180000L;
            try {
                a.startActivityForResult(new Intent("android.settings.ACCESSIBILITY_SETTINGS"), 81);
            } catch (ActivityNotFoundException e) {
                a.cancelCaptureRequest();
                a.captureStatus = "未能打开系统授权，请在系统无障碍中管理拾词后重试";
                a.updateCaptureStatus();
            }
    }
    public final boolean enable;

    public AccessibilityPermissionListener(MainActivity activity, boolean enable) {
        this.activity = activity;
        this.enable = enable;
    }
}
