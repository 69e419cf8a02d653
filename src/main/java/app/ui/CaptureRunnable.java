package app.ui;

import android.view.Display;

import com.briveren.app.CaptureService;

/**
 * One screen capture of a CaptureService session. Mode 0 asks the system for a screenshot of the
 * default display, with a timeout posted first; the answer goes to CaptureScreenshotCallback,
 * which cancels the timeout. Mode 1 is that timeout: it ends the capture with a message. Both do
 * nothing once the session has moved on.
 */
public final class CaptureRunnable implements Runnable {
    /** Guards against an answer that never comes; the system usually answers within a second. */
    public static final long TIMEOUT_MS = 5000;

    public final CaptureService service;
    public final int token;
    public final int mode;

    public CaptureRunnable(CaptureService service, int token, int mode) {
        this.service = service;
        this.token = token;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                if (!service.current(token)) return;
                CaptureRunnable timeout = new CaptureRunnable(service, token, 1);
                service.handler.postDelayed(timeout, TIMEOUT_MS);
                try {
                    service.takeScreenshot(Display.DEFAULT_DISPLAY, service.getMainExecutor(), new CaptureScreenshotCallback(service, timeout, token));
                } catch (RuntimeException e) {
                    service.handler.removeCallbacks(timeout);
                    service.finish(token, "无法截图，请重试或分享图片给拾词");
                }
            }
            default -> service.finish(token, "截图超时，请重试或分享图片给拾词");
        }
    }
}
