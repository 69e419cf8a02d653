/*
 * Draws and drives a capsule-shaped press-and-hold control. onTouchEvent owns all gesture state: a
 * short tap ends in performClick, holding posts longPressRunnable after the long-press timeout,
 * and a hold released while longPressed and ready either submits or cancels through the
 * controller's speech controller, depending on where the finger ends. cancelPress is the shared
 * reset path for cancel, a second finger, a new press and detach. onDraw repaints from recording
 * and action, and touch hit-testing uses the same computeBounds capsule that is drawn.
 */
package app.ui;

import app.animation.MultiTaskRunnable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.button.MaterialButton;
import com.briveren.app.MainActivity;

/** Composite voice/search/recording control. */
public final class RecordButton extends MaterialButton {

    /**
     * Supplies resolveSwipeState and, through its activity, the speech controller that release and
     * cancel act on.
     */
    public final CleanupListener controller;
    /**
     * Main-looper handler holding the delayed long-press and recording-start callbacks; every
     * reset path removes both so neither fires after the press ends.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen-space rectangle of the view grown by 24dp on each side, reset on every ACTION_DOWN; a
     * finger outside it is reported to resolveSwipeState as out of range.
     */
    public final RectF bounds = new RectF();
    public final int touchSlop;

    public boolean tracking;
    /**
     * This class only reads and clears longPressed and ready; a release counts as a hold only when
     * both are true.
     */
    public boolean longPressed;
    public boolean ready;
    public boolean recording;
    /**
     * Swipe result from resolveSwipeState: 0 means release submits, while any nonzero value
     * switches onDraw to its alternate colors and release cancels, with 1 and 2 choosing different
     * status texts.
     */
    public int action;
    /**
     * Set by a drag past the threshold before long press and by cancelPress, so a later ACTION_UP
     * cannot become a click.
     */
    public boolean moved;
    public float downX;
    public float downY;
    public Runnable refreshAction = new ShowVoiceListener(1);
    /**
     * Accessibility state text, rewritten on every onDraw; empty when not recording.
     */
    public String statusText = "";
    public final PrefChangeListener prefsListener = new PrefChangeListener(this);

    public static final int INITIAL_STATE = 0;

    public final MultiTaskRunnable longPressRunnable = new MultiTaskRunnable(1, this);
    public final ViewRefresher recordingStarter = new ViewRefresher(this, 1);

    public RecordButton(MainActivity activity, CleanupListener controller) {
        super(activity, null);
        this.controller = controller;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        setText("");
        setPadding(0, 0, 0, 0);
        setMinWidth(0); setMinHeight(0); setMinimumWidth(0); setMinimumHeight(0); setInsetTop(0); setInsetBottom(0);
        setStateListAnimator(null);
        setElevation(0f);
        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(0xFF242923);
        labelPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        setRippleColor(ColorStateList.valueOf(Color.TRANSPARENT));
        setStrokeWidth(0);
        setContentDescription("\u53d6\u8bcd\u3002\u8f7b\u70b9\u62cd\u7167\uff0c\u957f\u6309\u8bf4\u8bdd\uff0c\u677e\u624b\u67e5\u8be2\uff0c\u4e0a\u6ed1\u53d6\u6d88\uff1b\u53ef\u4f7f\u7528\u8bed\u97f3\u67e5\u8be2\u7684\u65e0\u969c\u788d\u64cd\u4f5c\u3002");
        setOnClickListener(new ActionClickListener3(1, controller));
        setOnLongClickListener(new LongClickListener(2, controller));
        J.K_2.j(this, K.e.f, "\u8bed\u97f3\u67e5\u8be2\uff0c\u65e0\u9700\u957f\u6309",
                new EditCallbacks.PanelChangeListener(controller));
    }

    /**
     * wasTracking is captured before the flags are cleared, so cancelRecording runs only when a
     * tracked press had reached long-press. Setting moved blocks a click from any release that
     * follows.
     */
    public void cancelPress() {
        handler.removeCallbacks(longPressRunnable);
        handler.removeCallbacks(recordingStarter);
        boolean wasTracking = tracking && longPressed;
        tracking = false; moved = true; ready = false; setPressed(false); recording = false;
        invalidate(); refreshState();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        if (wasTracking) controller.activity.speechController.cancelRecording();
    }

    /**
     * Sizes the capsule from the screen width in dp and centers it at the top of the view. For
     * 400dp: overlayDp = clamp(100, 86, 104) = 100, scaledDp = 86, width = min(86, min(102, 200) -
     * 8) = 86dp, height = min(100, 116 - 8) / 2 = 50dp. For 240dp the screenWidth - 200 floor of
     * 48 gives 40dp by 20dp. The bottom edge is the smaller of width and height.
     */
    public RectF computeBounds() {
        int screenWidth = getContext().getResources().getConfiguration().screenWidthDp;
        int overlayDp = Math.max(86, Math.min(104, Math.round(screenWidth * .25f)));
        int scaledDp = Math.round(overlayDp * 0.855f);
        float width = UiHelper.dpToPx(getContext(), Math.min(scaledDp, Math.min(scaledDp + 16, Math.max(48, screenWidth - 200)) - 8));
        int maxDp = Math.min(overlayDp + 16, Math.max(48, screenWidth - 200));
        float height = UiHelper.dpToPx(getContext(), Math.min(overlayDp, maxDp - 8)) / 2f;
        float left = (getWidth() - width) / 2f;
        return new RectF(left, 0f, (getWidth() + width) / 2f, Math.min(width, height));
    }
    public void refreshState() { refreshAction.run(); }
    /**
     * The listener is registered only while attached, so the refresh here picks up preference
     * changes that were not delivered while detached.
     */
    @Override public final void onAttachedToWindow() { super.onAttachedToWindow(); getContext().getSharedPreferences("lookup_discovery_v1", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(prefsListener); refreshState(); }
    /**
     * Unregisters and then cancels, so no posted callback runs against a detached view and any
     * active hold is cancelled.
     */
    @Override public final void onDetachedFromWindow() { getContext().getSharedPreferences("lookup_discovery_v1", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefsListener); cancelPress(); super.onDetachedFromWindow(); }

    /**
     * Fills and then outlines a pill whose corner radius is half its height. The fill depends on
     * recording, action and pressed state; the outline is 0.45dp.
     */
    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas); RectF overlayBounds = computeBounds();
        int accent = recording ? (action != 0 ? 0xFF963D38 : 0xFFB65331)
                : 0xFFC6523D;
        Paint p = backgroundPaint; p.setStyle(Paint.Style.FILL);
        p.setColor(recording ? (action != 0 ? 0xFFF4E5E0 : 0xFFFFEEE3) : (isPressed() ? 0xFFF1EDE5 : 0xFFFFFEFA));
        canvas.drawRoundRect(overlayBounds, overlayBounds.height() / 2f, overlayBounds.height() / 2f, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(.45f * getResources().getDisplayMetrics().density); p.setColor(0xFFEAE8E1);
        canvas.drawRoundRect(overlayBounds, overlayBounds.height() / 2f, overlayBounds.height() / 2f, p);
        float cx = overlayBounds.centerX(); float cy = overlayBounds.centerY(); float icon = UiHelper.dpToPx(getContext(), 23f);
        int color = recording ? accent : 0xFF242923;
        // Maps a 24-unit icon grid onto a 23dp square centered on the pill; save and restore keep
        // this transform out of later drawing.
        canvas.save(); canvas.translate(cx - icon / 2f, cy - icon / 2f); float scale = icon / 24f; canvas.scale(scale, scale);
        Paint ip = iconPaint; ip.setStyle(Paint.Style.FILL); ip.setColor(color); canvas.drawRoundRect(8, 2, 16, 15, 4, 4, ip);
        ip.setStyle(Paint.Style.STROKE); ip.setStrokeWidth(1.6f); ip.setStrokeCap(Paint.Cap.ROUND); canvas.drawLine(12, 19, 12, 22, ip);
        // The arc always uses the accent color and is drawn thinner while recording.
        ip.setColor(accent); ip.setStrokeWidth(recording ? 1.4f : 2.3f); Path aw = new Path(); aw.moveTo(5, 13); aw.cubicTo(5, 22, 19, 22, 19, 13); canvas.drawPath(aw, ip); canvas.restore();
        // Accessibility reads the value from the last frame drawn; action changes call invalidate
        // so it stays current.
        statusText = recording ? (action == 1 ? "\u677e\u624b\u53d6\u6d88" : action == 2 ? "\u677e\u624b\u4e22\u5f03" : "\u677e\u624b\u67e5\u8be2") : "";
    }

    @Override public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        // State descriptions exist from API 30; the value is cleared when not recording.
        super.onInitializeAccessibilityNodeInfo(info); if (Build.VERSION.SDK_INT >= 30) info.setStateDescription(recording ? statusText : null);
    }

    /**
     * super.onTouchEvent is never called, so the framework's own tap and long-click detection
     * never runs from touch. The click listener is reached only through performClick on ACTION_UP,
     * and the long-click listener only by non-touch paths.
     */
    @Override public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // In the top 5dp, dx is the horizontal distance beyond the pill's straight middle. For
            // an 86-by-50 pill, dx is zero within 18 units of center, and elsewhere the test
            // becomes a circle of radius 25 around each end.
            case MotionEvent.ACTION_DOWN: if (event.getX() < 0 || event.getX() > getWidth() || event.getY() < 0 || event.getY() > getHeight()) return false;
                // Near the top edge only touches inside the rounded capsule count.
                if (event.getY() < UiHelper.dpToPx(getContext(), 5f)) { RectF pill = computeBounds(); float radius = pill.height() / 2f; float dx = Math.max(0f, Math.abs(event.getX() - pill.centerX()) - (pill.width() - pill.height()) / 2f); float dy = event.getY() - pill.centerY(); if (!(dy * dy + dx * dx <= radius * radius)) return false; }
                // Clears any earlier press first, which may cancel a running hold. It also stops
                // the parent from intercepting, so a scrolling parent cannot steal the gesture.
                cancelPress(); tracking = true; moved = false; longPressed = false; ready = false; downX = event.getRawX(); downY = event.getRawY(); int[] loc = new int[2]; getLocationOnScreen(loc); int p = UiHelper.dpToPx(getContext(), 24f); bounds.set(loc[0] - p, loc[1] - p, loc[0] + getWidth() + p, loc[1] + getHeight() + p); setPressed(true); refreshState(); getParent().requestDisallowInterceptTouchEvent(true);
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout()); return true;
            case MotionEvent.ACTION_MOVE:
                // A second pointer aborts the whole gesture.
                if (!tracking) return true; if (event.getPointerCount() != 1) { cancelPress(); return true; }
                // The threshold is the larger of twice touchSlop and 16dp: with touchSlop 20px at
                // density 3 it is max(40, 48) = 48px. Once longPressed is set, movement no longer
                // sets moved.
                if (!longPressed && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > Math.max(touchSlop * 2, UiHelper.dpToPx(getContext(), 16f))) { moved = true; handler.removeCallbacks(longPressRunnable); setPressed(false); }
                // Recomputes the swipe action from the raw position and whether it left bounds,
                // redrawing only when the action changes.
                if (longPressed && ready) { int nextAction = controller.resolveSwipeState(event.getRawX(), event.getRawY(), !bounds.contains(event.getRawX(), event.getRawY())); if (nextAction != action) { action = nextAction; invalidate(); } }
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                cancelPress(); return true;
            case MotionEvent.ACTION_UP:
                // A tap must end within touchSlop itself, tighter than the move threshold, so a
                // finger ending between the two limits gives neither a click nor a hold.
                handler.removeCallbacks(longPressRunnable); boolean shouldClick = tracking && !moved && !longPressed && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) <= touchSlop;
                // The final action comes from the release point, not from the last move.
                boolean wasHold = tracking && longPressed && ready; int localAction = wasHold ? controller.resolveSwipeState(event.getRawX(), event.getRawY(), !bounds.contains(event.getRawX(), event.getRawY())) : 0;
                // Resets before dispatching, so the button is already idle when the speech
                // controller updates status.
                tracking = false; setPressed(false); handler.removeCallbacks(recordingStarter); recording = false; invalidate(); refreshState(); getParent().requestDisallowInterceptTouchEvent(false);
                if (wasHold) { TranslationController speechController = controller.activity.speechController;
                    // Acts only while stopPending is set, and clears it first. A nonzero action
                    // cancels the request, deactivates the overlay and shows one of two messages
                    // (1 versus any other value). Action 0 deactivates the overlay, shows querying
                    // and submits. With stopPending false, the hold ends with no speech call.
                    if (speechController.stopPending) { speechController.stopPending = false; if (localAction != 0) { speechController.cancelRequest(); if (speechController.recordingOverlay != null) speechController.recordingOverlay.setActive(false); speechController.setStatus(localAction == 1 ? "\u5df2\u53d6\u6d88\uff0c\u5f55\u97f3\u672a\u53d1\u9001\u3002\u518d\u6b21\u6309\u4f4f\u4e2d\u95f4\u6309\u94ae\u53ef\u91cd\u8bd5\u3002" : "\u5df2\u4e22\u5f03\uff0c\u624b\u6307\u5728\u5f55\u97f3\u8303\u56f4\u5916\u677e\u5f00\u3002\u5f55\u97f3\u672a\u53d1\u9001\u3002"); }
                    else { if (speechController.recordingOverlay != null) speechController.recordingOverlay.setActive(false); speechController.showQuerying(); speechController.recognitionClient.submit(); } } }
                else if (shouldClick) super.performClick();
                return true;
            default: return true;
        }
    }
}
