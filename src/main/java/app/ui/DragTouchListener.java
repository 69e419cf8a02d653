/*
 * Handles touches on the floating bubble using CaptureService's handler and window layout params.
 * A down event cancels any animation, records the start positions and arms a delayed long-press
 * runnable. A move past touch slop drags the bubble inside the usable bounds. An up event either
 * clicks or saves the position, a cancel saves it, and an outside touch collapses an expanded
 * bubble.
 */
package app.ui;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.briveren.app.CaptureService;

public final class DragTouchListener implements View.OnTouchListener {
    /**
     * startX and startY hold the window position at touch-down, and downX and downY hold the raw
     * pointer position at touch-down. Each move adds the pointer delta to the start position.
     */
    public int startX;

    public int startY;

    public float downX;

    public float downY;

    public boolean moved;

    /**
     * This flag is only reset here, and it is checked on move and up to suppress both dragging and
     * the click.
     */
    public boolean longPressTriggered;
    public final CaptureService service;
    public final Runnable longPressAction;
    public final int touchSlop;

    public DragTouchListener(CaptureService service, WordLookupButton button) {
        this.service = service;
        this.touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
        this.longPressAction = () -> longPress(button);
    }

    private void longPress(WordLookupButton button) {
        // Fires the long click only if the finger has not moved and the button is still
        // the service's current one. longPressTriggered is set before performLongClick, so
        // it is already true while the long-click handlers run.
        if (!moved && service.bubble == button) {
            longPressTriggered = true;
            button.performLongClick();
        }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        CaptureService service = this.service;
        // Actions other than down, up, move, cancel and outside are consumed without effect.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action != MotionEvent.ACTION_MOVE) {
                    if (action != MotionEvent.ACTION_CANCEL) {
                        if (action != MotionEvent.ACTION_OUTSIDE) {
                            return true;
                        }
                        if (service.expanded) {
                            service.setExpanded(false);
                        }
                        // Returning false means outside touches are not consumed.
                        return false;
                    }
                    // A cancel drops the pending long press, and the position is saved only when
                    // the view is the bubble.
                    service.handler.removeCallbacks(longPressAction);
                    view.setPressed(false);
                    if (service.bubble == view) {
                        CaptureService.savePosition(service);
                    }
                    return true;
                }
                float dx = event.getRawX() - this.downX;
                float dy = event.getRawY() - this.downY;
                // Squared distances avoid a square root. With a slop of 16 the threshold is 256,
                // so dx 10 and dy 13 give 269 and count as moved. moved then stays true until the
                // next down event.
                if ((dy * dy) + (dx * dx) > touchSlop * touchSlop) {
                    moved = true;
                }
                if (moved && !longPressTriggered && service.bubble == view) {
                    service.handler.removeCallbacks(longPressAction);
                    view.setPressed(false);
                    Rect usableBounds = service.bounds();
                    WindowManager.LayoutParams params = service.bubbleParams;
                    int x = startX + (int) dx;
                    int left = usableBounds.left;
                    // x is clamped to the range from left to right minus width. The inner max pins
                    // the bubble to left when it is wider than the bounds. Example: with left 0,
                    // right 1080, width 200 and a target x of 1000, the result is 880.
                    params.x = Math.max(left, Math.min(x, Math.max(left, usableBounds.right - params.width)));
                    int y = this.startY + (int) dy;
                    int top = usableBounds.top;
                    params.y = Math.max(top, Math.min(y, Math.max(top, usableBounds.bottom - params.height)));
                    service.updateBubble();
                }
                return true;
            }
            // On UP the pending long press is removed. A non-moved tap performs a click and a drag
            // saves the position, and neither happens after a long press.
            service.handler.removeCallbacks(longPressAction);
            view.setPressed(false);
            if (service.bubble == view && !longPressTriggered) {
                if (moved) {
                    CaptureService.savePosition(service);
                } else {
                    view.performClick();
                }
            }
            return true;
        }
        // A running animation is stopped and the bubble is snapped to its expanded size (1) or
        // collapsed size (0) before the drag starts.
        if (service.animator != null) {
            service.animator.cancel();
            service.animator = null;
        }
        service.setSize(service.expanded ? 1.0F : 0.0F);
        Handler handler = service.handler;
        // The pending hint-hiding and long-press callbacks are both removed, so only the long
        // press posted below is live.
        handler.removeCallbacks(service.clearHint);
        handler.removeCallbacks(longPressAction);
        this.downX = event.getRawX();
        this.downY = event.getRawY();
        this.startX = service.bubbleParams.x;
        this.startY = service.bubbleParams.y;
        this.moved = false;
        this.longPressTriggered = false;
        view.drawableHotspotChanged(event.getX(), event.getY());
        view.setPressed(true);
        // The long-press runnable fires after the system long-press timeout unless a move, up or
        // cancel removes it first.
        handler.postDelayed(longPressAction, ViewConfiguration.getLongPressTimeout());
        return true;
    }
}
