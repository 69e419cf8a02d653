/*
 * Turns the result of an accessibility screenshot request into an on-screen overlay with a
 * text-recognition pass over it. On success it cancels the pending timeout and copies the
 * hardware-backed image into a software ARGB_8888 bitmap. It drops that bitmap if the capture
 * session has moved on, and otherwise shows it in a WordPickOverlay and starts recognition, whose
 * failure (CaptureCallbackAdapter's b, moved here) ends the pick. On failure it cancels the timeout
 * and ends the request through finish, with a message chosen by the error code.
 */
package app.ui;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.view.Gravity;
import android.view.WindowManager;

import com.briveren.app.CaptureService;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;

import java.util.concurrent.Executor;

public final class CaptureScreenshotCallback implements AccessibilityService.TakeScreenshotCallback {
    public final CaptureService service;
    public final CaptureRunnable timeout;
    public final int requestId;

    public CaptureScreenshotCallback(CaptureService service, CaptureRunnable timeout, int requestId) {
        this.service = service;
        this.timeout = timeout;
        this.requestId = requestId;
    }

    @Override
    public void onSuccess(AccessibilityService.ScreenshotResult result) {
        // Cancelling first keeps the timeout runnable from also finishing this request now that a
        // result has arrived.
        service.handler.removeCallbacks(timeout);
        Bitmap bitmap = null;
        // The hardware buffer is closed when this block exits, so only the software copy outlives
        // it.
        try (HardwareBuffer buffer = result.getHardwareBuffer()) {
            Bitmap hardware = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
            if (hardware == null) {
                throw new IllegalStateException();
            }
            try {
                // The copy is immutable ARGB_8888. The hardware bitmap is recycled in finally
                // whether or not the copy succeeds.
                bitmap = hardware.copy(Bitmap.Config.ARGB_8888, false);
            } finally {
                hardware.recycle();
            }
            if (bitmap == null) {
                throw new IllegalStateException();
            }
        } catch (Exception ignored) {
            // Any failure, including a null wrap or a null copy, recycles a partial copy and ends
            // the request with a message string.
            if (bitmap != null) {
                bitmap.recycle();
            }
            service.finish(requestId, "\u65e0\u6cd5\u8bfb\u53d6\u622a\u56fe\uff0c\u8bf7\u91cd\u8bd5\u6216\u5206\u4eab\u56fe\u7247\u7ed9\u62fe\u8bcd");
            return;
        }
        // A result for a superseded request is dropped and its bitmap recycled before anything is
        // added to the window.
        if (!service.current(requestId)) {
            bitmap.recycle();
            return;
        }
        WordPickOverlay overlay = new WordPickOverlay(service, bitmap);
        service.hintView = overlay;
        // The overlay is recorded on the service before it is attached. If attaching throws,
        // reset is called and recognition never starts.
        try {
            service.wm.addView(overlay, CaptureService.params(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START));
        } catch (Exception e) {
            service.reset();
            return;
        }
        // Both listeners get this request's session number and drop a result once it has moved on.
        Task<Text> task = service.recognizer.process(InputImage.fromBitmap(bitmap, 0));
        CaptureResultListener successListener = new CaptureResultListener(service, requestId, overlay);
        Executor mainExecutor = TaskExecutors.MAIN_THREAD;
        task.addOnSuccessListener(mainExecutor, successListener);
        OnFailureListener failureListener = error -> {
            // Failures from an earlier session are ignored.
            if (requestId != service.session) return;
            ToastUtil.showToast(service,
                    "识别失败，请试试更清晰的截图");
            service.reset();
        };
        task.addOnFailureListener(mainExecutor, failureListener);
    }

    @Override
    public void onFailure(int code) {
        service.handler.removeCallbacks(timeout);
        // The two named screenshot error codes each get their own message, and every other code
        // shares a third one.
        service.finish(requestId, code == AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT
                ? "\u622a\u56fe\u95f4\u9694\u8fc7\u77ed\uff0c\u8bf7\u7a0d\u540e\u91cd\u65b0\u53d6\u8bcd"
                : code == AccessibilityService.ERROR_TAKE_SCREENSHOT_NO_ACCESSIBILITY_ACCESS
                ? "\u65e0\u969c\u788d\u622a\u56fe\u6743\u9650\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u65b0\u5f00\u542f\u62fe\u8bcd\u7684\u65e0\u969c\u788d\u670d\u52a1"
                : "\u65e0\u6cd5\u622a\u56fe\uff0c\u8bf7\u91cd\u8bd5\uff1b\u53d7\u4fdd\u62a4\u7684\u9875\u9762\u65e0\u6cd5\u622a\u5c4f\u3002");
    }
}
