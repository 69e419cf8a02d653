/*
 * The system's part of an accessibility screenshot (stubs/), which Robolectric leaves undone: its
 * AccessibilityService answers takeScreenshot with an empty 1x1 buffer, and a HardwareBuffer holds
 * no pixels on the host. The host side (tests, start command) installs these two shadows; the
 * app's own code is unchanged. takeScreenshot draws the windows on the display, in the order the
 * window manager holds them and where they are, into a bitmap (this needs Robolectric's NATIVE
 * graphics mode) and answers with a HardwareBuffer of the display's size; wrapping that buffer in
 * a Bitmap, as the app then does, gives those pixels. An error code set on Robolectric's shadow
 * (setTakeScreenshotErrorCode) is answered as the system would, with onFailure.
 */
package com.briveren.stubs;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Screenshots {
    private static final Map<HardwareBuffer, Bitmap> PIXELS = Collections.synchronizedMap(new WeakHashMap<>());

    @Implements(value = AccessibilityService.class, isInAndroidSdk = false)
    public static class Service extends ShadowAccessibilityService {
        @RealObject private AccessibilityService service;

        @Implementation(minSdk = 30)
        @Override protected void takeScreenshot(int displayId, Executor executor, AccessibilityService.TakeScreenshotCallback callback) {
            if (ReflectionHelpers.<Boolean>getField(this, "isScreenshotError")) {
                super.takeScreenshot(displayId, executor, callback);
                return;
            }
            Rect display = service.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
            Bitmap pixels = Bitmap.createBitmap(display.width(), display.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(pixels);
            for (View root : windows()) {
                if (!root.isAttachedToWindow() || root.getVisibility() != View.VISIBLE) continue;
                int[] at = new int[2];
                root.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                root.draw(canvas);
                canvas.restore();
            }
            HardwareBuffer buffer = HardwareBuffer.create(display.width(), display.height(), HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
            PIXELS.put(buffer, pixels);
            AccessibilityService.ScreenshotResult result = ReflectionHelpers.callConstructor(AccessibilityService.ScreenshotResult.class,
                    ClassParameter.from(HardwareBuffer.class, buffer),
                    ClassParameter.from(ColorSpace.class, ColorSpace.get(ColorSpace.Named.SRGB)),
                    ClassParameter.from(long.class, SystemClock.elapsedRealtimeNanos()));
            executor.execute(() -> callback.onSuccess(result));
        }

        /** The root view of every window the window manager shows, bottom first. */
        private static List<View> windows() {
            return new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        }
    }

    /** Robolectric's native Bitmap, but a screenshot's buffer wraps to the pixels drawn for it. */
    @Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class Pixels extends ShadowNativeBitmap {
        @Implementation(minSdk = 29)
        protected static Bitmap nativeWrapHardwareBufferBitmap(HardwareBuffer buffer, long colorSpace) {
            Bitmap pixels = PIXELS.get(buffer);
            return pixels == null ? null : pixels.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    private Screenshots() {}
}
