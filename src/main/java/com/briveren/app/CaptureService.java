/*
 * Runs an accessibility service that shows a draggable edge bubble, a hint panel, a status overlay
 * and a video banner as overlay windows through the WindowManager. onCreate builds the recognizer,
 * translator, database and speech player, and onServiceConnected publishes the static instance and
 * brings the bubble back if the stored "floating" flag is set. The int session counter and the
 * triggered flag filter asynchronous results: current() accepts only the live session, and
 * cleanup() and reset() bump the counter so late callbacks are dropped. Bubble placement is kept
 * as a side flag plus a 0..1 height ratio, persisted in "capture_position" and turned into pixels
 * by setSize against bounds().
 */
package com.briveren.app;

import app.ui.CaptureControlListener;
import app.ui.CaptureServiceAction;
import app.ui.CaptureServiceTask;
import app.ui.DragTouchListener;
import app.ui.LingoHelpers;
import app.ui.ProgressAnimListener;
import app.ui.ToastUtil;
import app.ui.WindowAttachListener;
import app.ui.WordLookupButton;
import app.ui.WordPanel;
import app.ui.WordPickOverlay;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;

public final class CaptureService extends AccessibilityService {
  /**
   * Set in onServiceConnected and cleared on unbind or destroy only when it still points at this
   * object, so an older service never clears a newer one.
   */
  public static volatile CaptureService instance;
  public static volatile boolean running;
  public static volatile String status = "";
  public static volatile long captureSession;
  /**
   * Run after every cleanup, and on connect when floating is not restored, so listeners can
   * refresh after state changes.
   */
  public static Runnable onChange;
  /**
   * Main-thread handler for timers and posted tasks; cleanup drops all of its callbacks, so
   * pending clearHint or stopInactive runs never reach torn-down views.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public WindowManager wm; public boolean floating;
  public WordLookupButton bubble; public WindowManager.LayoutParams bubbleParams;
  /**
   * bubbleRatio is the bubble's vertical centre as a fraction of the bounds height, e.g. 0.28 with
   * top 100 and height 2000 puts the centre at 660.
   */
  public boolean expanded = false; public boolean rightSide = false; public float bubbleRatio = 0.28f;
  public WordPickOverlay hintView; public final CaptureServiceAction clearHint = new CaptureServiceAction(this, 1);
  public AlertDialog dialog; public WordPanel wordPanel; public LinearLayout statusLayout; public LinearLayout contentGroup; public boolean triggered = false;
  /**
   * Bumped by cleanup and reset; current() rejects any result carrying an older value.
   */
  public int session = 0;
  public final CaptureServiceAction stopInactive = new CaptureServiceAction(this, 2);
  public LinearLayout videoBanner; public TextView videoText; public MaterialButton videoButton; public boolean videoBusy; public ValueAnimator animator;
  public TextRecognizer recognizer; public LanguageEngine translator; public WordStore database; public Speaker tts;
  public final CaptureServiceAction videoListener = new CaptureServiceAction(this, 0);
  @Override public final void onCreate() {
    super.onCreate(); wm = getSystemService(WindowManager.class);
    recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS); translator = new LanguageEngine(this);
    // The stored height is clamped again on load, so a bad stored float cannot push the bubble off
    // the bounds.
    database = new WordStore(this); tts = new Speaker(this); VideoAudioService.listeners.add(videoListener); SharedPreferences p = getSharedPreferences("capture_position", MODE_PRIVATE); rightSide = p.getBoolean("right", false); bubbleRatio = Math.max(0f, Math.min(1f, p.getFloat("height", 0.28f)));
  }
  @Override public final void onServiceConnected() { setTheme(2131689483); super.onServiceConnected(); instance = this; if (getSharedPreferences("accessibility_capture", MODE_PRIVATE).getBoolean("floating", false)) startFloating(); else if (onChange != null) onChange.run(); }
  @Override public final void onAccessibilityEvent(AccessibilityEvent event) {}
  /**
   * Goes through requestStop so captureSession is bumped and teardown runs on the handler like
   * any other stop.
   */
  @Override public final void onInterrupt() { requestStop(this); }
  /**
   * A rotation changes bounds(), so the banner is dropped and rebuilt at the new centre. A capture
   * in progress is reset; otherwise setExpanded(false) re-runs setSize to re-snap the bubble.
   */
  @Override public final void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); remove(videoBanner); videoBanner = null; updateBanner(); if (triggered) reset(); else setExpanded(false); }
  /**
   * The video listener is removed first so no callback reaches a dying service, and cleanup
   * removes all windows before the helpers they may use are closed.
   */
  @Override public final void onDestroy() { VideoAudioService.listeners.remove(videoListener); if (instance == this) instance = null; getSharedPreferences("accessibility_capture", MODE_PRIVATE).edit().putBoolean("floating", false).apply(); cleanup(); if (recognizer != null) recognizer.close(); if (translator != null) translator.close(); if (tts != null) tts.close(); if (database != null) database.close(); super.onDestroy(); }
  /**
   * Clears the floating flag so the next connection does not restart the bubble on its own.
   */
  @Override public final boolean onUnbind(Intent intent) { if (instance == this) instance = null; getSharedPreferences("accessibility_capture", MODE_PRIVATE).edit().putBoolean("floating", false).apply(); cleanup(); return super.onUnbind(intent); }
  // Snaps the bubble to the nearer screen edge and stores its side and relative height.
  public static void savePosition(CaptureService service) {
    Rect r = service.bounds(); WindowManager.LayoutParams p = service.bubbleParams;
    // Side is chosen by the bubble's horizontal centre: with bounds centre 540, x 600 and width 40
    // give 620, which is at least 540, so it snaps right.
    service.rightSide = p.x + p.width / 2 >= r.centerX();
    // Example: y 500, height 44, top 100 and height 2000 give (522 - 100) / 2000 = 0.211.
    // Math.max(1, …) keeps a zero-height rect from dividing by zero.
    service.bubbleRatio = Math.max(0f, Math.min(1f, (p.y + p.height / 2f - r.top) / Math.max(1, r.height())));
    service.getSharedPreferences("capture_position", MODE_PRIVATE).edit().putBoolean("right", service.rightSide).putFloat("height", service.bubbleRatio).apply();
    // Calling setExpanded with the current state re-runs setSize, which moves the bubble flush to
    // the chosen edge.
    service.setExpanded(service.expanded);
  }
  /**
   * Matches this component against the component names parsed from the enabled services' ids;
   * returns false when it is not listed.
   */
  public static boolean enabled(Context c) { AccessibilityManager m = c.getSystemService(AccessibilityManager.class); ComponentName me = new ComponentName(c, CaptureService.class); for (AccessibilityServiceInfo s : m.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) if (me.equals(ComponentName.unflattenFromString(s.getId()))) return true; return false; }
  /**
   * Synchronized so the captureSession increment is not lost between threads; the new id goes with
   * the posted task that runs on the main thread.
   */
  public static synchronized void requestStop(Context c) { long id = captureSession += 1; c.getSharedPreferences("accessibility_capture", MODE_PRIVATE).edit().putBoolean("floating", false).apply(); status = ""; CaptureService service = instance; if (service != null) service.handler.post(new CaptureServiceTask(id, service, 0)); }
  /**
   * The start-side twin of requestStop: the stored floating flag is set and, when the service is
   * connected, the bubble is started on the handler. Before it is connected, onServiceConnected
   * finds the flag and starts it.
   */
  public static synchronized void requestStart(Context c) { long id = captureSession += 1; c.getSharedPreferences("accessibility_capture", MODE_PRIVATE).edit().putBoolean("floating", true).apply(); status = ""; CaptureService service = instance; if (service != null) service.handler.post(new CaptureServiceTask(id, service, 1)); }
  public static boolean connected() { return instance != null; }
  /**
   * The listener is run as onChange; null removes it.
   */
  public static void setStateListener(Runnable listener) { onChange = listener; }
  /**
   * Every overlay is removed and every flag reset. The bubble field is nulled before its window is
   * removed, so setSize and updateBubble, which check for null, do nothing during removal.
   */
  public final void cleanup() { running = false; floating = false; session++; triggered = false; handler.removeCallbacksAndMessages(null); if (animator != null) { animator.cancel(); animator = null; } if (dialog != null) { dialog.dismiss(); dialog = null; } if (wordPanel != null) { wordPanel.showAll = false; wordPanel.cancelPending(); } remove(statusLayout); statusLayout = null; if (wordPanel != null) wordPanel.release(); wordPanel = null; contentGroup = null; remove(hintView); hintView = null; WordLookupButton old = bubble; bubble = null; remove(old); remove(videoBanner); videoBanner = null; if (onChange != null) onChange.run(); }
  /**
   * True only while capturing, triggered and still in the same session.
   */
  public final boolean current(int id) { return running && id == session && triggered; }
  /**
   * On API 30+ the maximum window bounds lose the system bar and cutout insets, ignoring
   * visibility so the rect stays stable when bars hide; older versions use the raw display size.
   * Both are shrunk by a 4 dp margin on every side.
   */
  public final Rect bounds() { Rect r; if (Build.VERSION.SDK_INT >= 30) { WindowMetrics m = wm.getMaximumWindowMetrics(); r = new Rect(m.getBounds()); Insets i = m.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); r.left += i.left; r.top += i.top; r.right -= i.right; r.bottom -= i.bottom; } else { DisplayMetrics m = new DisplayMetrics(); wm.getDefaultDisplay().getMetrics(m); r = new Rect(0, 0, m.widthPixels, m.heightPixels); } int margin = LingoHelpers.dpToPx(this, 4f); r.inset(margin, margin); return r; }
  public final void showBubble() {
    // Needs capturing or floating, and returns when a bubble already exists, so repeated calls
    // never add a second window.
    if (!running && !floating || bubble != null) return;
    // 14×44 dp is the collapsed size, the same as setSize gives at ratio 0.
    WordLookupButton button = new WordLookupButton(this); bubbleParams = params(LingoHelpers.dpToPx(this, 14f), LingoHelpers.dpToPx(this, 44f), Gravity.TOP | Gravity.LEFT); bubbleParams.flags |= 0x40000;
    if (Build.VERSION.SDK_INT >= 30) bubbleParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS; button.setOnClickListener(new CaptureControlListener(this, 1));
    // A long press stops the capture (LongClickListener's mode 0, moved here).
    button.setOnLongClickListener(v -> { CaptureService.requestStop(this); return true; }); button.setOnTouchListener(new DragTouchListener(this, button));
    // bubble must be assigned before setExpanded, which returns early on null. Because the button
    // is not yet attached, the size and position are applied at once, before addView.
    bubble = button; setExpanded(false);
    button.addOnAttachStateChangeListener(new WindowAttachListener(0, this));
    // A failed addView goes through setStatusMessage, which stores the message and tears
    // everything down.
    try { wm.addView(button, bubbleParams); } catch (RuntimeException e) { setStatusMessage("\u5c4f\u5e55\u5165\u53e3\u672a\u80fd\u663e\u793a\uff0c\u8bf7\u91cd\u65b0\u5f00\u542f\u6216\u68c0\u67e5\u7cfb\u7edf\u6388\u6743"); }
  }
  public final void startFloating() {
    if (Build.VERSION.SDK_INT < 30) {
      setStatusMessage("\u9700\u8981 Android 11 \u53ca\u4ee5\u4e0a\uff0c\u53ef\u7ee7\u7eed\u4f7f\u7528\u62cd\u7167\u548c\u76f8\u518c\u53d6\u8bcd");
      return;
    }
    // While capturing, the bubble already exists, so listeners are only notified.
    if (running) { if (onChange != null) onChange.run(); return; }
    floating = true; showBubble(); handler.removeCallbacks(stopInactive);
    // showBubble can fail and run cleanup, which resets floating, so the 3 s stopInactive timer is
    // posted only if floating survived.
    if (floating) handler.postDelayed(stopInactive, 3000);
  }
  public final void setExpanded(boolean value) {
    // Cancelled before the null check so a stale collapse timer cannot fire after the bubble is
    // gone.
    handler.removeCallbacks(clearHint);
    if (bubble == null) return;
    if (animator != null) { animator.cancel(); animator = null; }
    expanded = value; WordLookupButton button = bubble; button.setContentDescription(value ? "\u622a\u56fe\u9009\u8bcd\uff0c\u957f\u6309\u505c\u6b62" : "\u5c55\u5f00\u53d6\u8bcd\u6309\u94ae\uff0c\u957f\u6309\u505c\u6b62");
    float target = value ? 1f : 0f;
    // Jumps straight to the target when the button is detached, animators are off or the progress
    // is already there; otherwise it animates for 180 ms from the current progress.
    if (!button.isAttachedToWindow() || !ValueAnimator.areAnimatorsEnabled() || button.pressProgress == target) setSize(target);
    else { animator = ValueAnimator.ofFloat(button.pressProgress, target); animator.setDuration(180); animator.setInterpolator(new DecelerateInterpolator()); animator.addUpdateListener(new ProgressAnimListener(this, 0, button)); animator.start(); }
    // clearHint is scheduled 5 s after each expansion and cancelled on the next setExpanded call.
    if (value) handler.postDelayed(clearHint, 5000);
  }
  public final void setSize(float ratio) {
    if (bubble == null) return; bubble.pressProgress = Math.max(0f, Math.min(1f, ratio)); bubble.mirrored = rightSide; bubble.invalidate();
    // The size follows the ratio: 0 gives 14×44 dp, 1 gives 60×64 dp, 0.5 gives round(37) = 37 by
    // 54 dp.
    bubbleParams.width = LingoHelpers.dpToPx(this, Math.round(14 + 46 * ratio)); bubbleParams.height = LingoHelpers.dpToPx(this, Math.round(44 + 20 * ratio));
    // x is flush with the chosen edge. Example: top 91, height 2298 and ratio 0.28 give centerY 91
    // + 643 = 734, and a 121 px bubble gets y = 674, clamped to stay within top..bottom.
    if (bubbleParams != null) { Rect r = bounds(); bubbleParams.x = rightSide ? Math.max(r.left, r.right - bubbleParams.width) : r.left; int centerY = r.top + Math.round(bubbleRatio * r.height()); bubbleParams.y = Math.max(r.top, Math.min(centerY - bubbleParams.height / 2, Math.max(r.top, r.bottom - bubbleParams.height))); }
    updateBubble();
  }
  /**
   * Results from a superseded session are dropped without a toast.
   */
  public final void finish(int sessionId, String message) {
    if (!current(sessionId)) return;
    reset(); ToastUtil.showToast(this, message);
  }
  public final void reset() {
    if (dialog != null) { dialog.dismiss(); dialog = null; }
    if (wordPanel != null) { wordPanel.showAll = false; wordPanel.cancelPending(); }
    // Unlike cleanup, this keeps capturing and floating, bumps the session and calls showBubble to
    // bring the bubble back.
    remove(statusLayout); statusLayout = null; if (wordPanel != null) wordPanel.release(); wordPanel = null; contentGroup = null; session++; remove(hintView); hintView = null; triggered = false; showBubble();
  }
  /**
   * Any status message turns off the stored floating flag and runs a full cleanup.
   */
  public final void setStatusMessage(String message) { status = message; getSharedPreferences("accessibility_capture", MODE_PRIVATE).edit().putBoolean("floating", false).apply(); cleanup(); }
  // Shows the text on the hint panel, or as a toast when no panel is shown.
  public final void setLabel(String text) { if (hintView != null) { hintView.hint = text; hintView.setContentDescription(text); hintView.invalidate(); } else ToastUtil.showToast(this, text); }
  /**
   * videoBusy is set to true whenever the service reports busy, and this method never sets it back
   * to false. The banner is hidden unless capturing, VideoWordsActivity is not resumed, and
   * videoBusy is set.
   */
  public final void updateBanner() { boolean busy = VideoAudioService.isBusy(); VideoAudioService service = VideoAudioService.instance; boolean recording = service != null && service.capture.session != null; if (busy) videoBusy = true; if (!running || VideoWordsActivity.resumed || !videoBusy) { remove(videoBanner); videoBanner = null; return; }
    if (videoBanner == null) {
      videoBanner = LingoHelpers.createCardBackground(this, 0xFFFAF9F6);
      LingoHelpers.setUniformPadding(videoBanner, 4);
      ViewGroup row = LingoHelpers.createRowLayout(this);
      videoText = LingoHelpers.createTextView(this, "", 12f, 0xFF242923, true); videoText.setGravity(Gravity.CENTER_VERTICAL);
      videoText.setMinHeight(LingoHelpers.dpToPx(this, 48f));
      videoText.setPadding(LingoHelpers.dpToPx(this, 8f), 0, 0, 0);
      videoText.setOnClickListener(new CaptureControlListener(this, 2));
      row.addView(videoText, new LinearLayout.LayoutParams(0, -1, 1f));
      videoButton = LingoHelpers.createTextButton(this, "\u7ed3\u675f", new CaptureServiceAction(this, 5));
      row.addView(videoButton, new LinearLayout.LayoutParams(LingoHelpers.dpToPx(this, 54f), -1));
      TextView close = LingoHelpers.createTextView(this, "\u00d7", 24f, 0xFF6B716B, false); close.setGravity(Gravity.CENTER); close.setContentDescription("\u53d6\u6d88\u672c\u6bb5\u97f3\u9891\u4efb\u52a1\u6216\u6536\u8d77\u7ed3\u679c\u63d0\u793a");
      close.setOnClickListener(new CaptureControlListener(this, 0)); row.addView(close, new LinearLayout.LayoutParams(LingoHelpers.dpToPx(this, 48f), -1));
      videoBanner.addView(row, new LinearLayout.LayoutParams(-1, LingoHelpers.dpToPx(this, 48f)));
      // The banner is 244×56 dp, centred across the bounds and 8 dp below their top.
      WindowManager.LayoutParams p = params(LingoHelpers.dpToPx(this, 244f), LingoHelpers.dpToPx(this, 56f), Gravity.TOP | Gravity.LEFT); Rect r = bounds(); p.x = r.centerX() - p.width / 2; p.y = r.top + LingoHelpers.dpToPx(this, 8f);
      // On failure the field stays null, so the next call tries to add the banner again.
      try { wm.addView(videoBanner, p); } catch (Exception e) { videoBanner = null; return; }
    }
    SharedPreferences p = getSharedPreferences("video_words_v1", MODE_PRIVATE); new File(getCacheDir(), "video-words"); String s = p.getString("state", "idle");
    // The label is chosen in order: recording, then busy, then a stored "complete" state, then
    // ended. The stop button shows only while recording.
    videoText.setText(recording ? "\u6b63\u5728\u622a\u53d6 \u00b7 " + (VideoAudioService.elapsedSeconds()) + " \u79d2" : busy ? "\u6b63\u5728\u5904\u7406 \u00b7 \u70b9\u51fb\u67e5\u770b" : "complete".equals(s) ? "\u8f6c\u5199\u5b8c\u6210 \u00b7 \u70b9\u51fb\u53d6\u8bcd" : "\u672c\u6bb5\u5df2\u7ed3\u675f \u00b7 \u70b9\u51fb\u67e5\u770b"); videoButton.setVisibility(recording ? View.VISIBLE : View.GONE);
  }
  /**
   * Null views are skipped, and removal errors such as an already detached view are swallowed.
   */
  public final void remove(View v) { if (v != null) try { wm.removeView(v); } catch (Exception ignored) {} }
  public static WindowManager.LayoutParams params(int w, int h, int gravity) { WindowManager.LayoutParams p = new WindowManager.LayoutParams(w, h, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT); p.gravity = gravity; return p; }
  /**
   * Skipped until the bubble is attached; if the layout update fails, floating is stopped.
   */
  public final void updateBubble() { if (bubble == null || !bubble.isAttachedToWindow()) return; try { wm.updateViewLayout(bubble, bubbleParams); } catch (Exception ignored) { requestStop(this); } }
}
