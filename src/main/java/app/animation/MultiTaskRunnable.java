/*
 * Runs one of many unrelated small jobs against a single target object, choosing the job by the
 * integer given at construction and casting the target to whatever type that job expects. Job 0
 * advances spring animations by one frame and reposts itself through a Choreographer frame
 * callback while any remain. Job 1 reacts to a long press on a record button by building and
 * showing a voice query panel, and job 15 loads emoji font metadata and reports the result to a
 * callback. The remaining jobs pass a single UI or lifecycle action on to their target. Job 5 (the
 * metrics upload), job 8 (a page's back action) and job 11 (the video capture progress tick) now
 * live in MetricsQueue, BasePageActivity and VideoAudioService.
 */
package app.animation;

import activities.ViewContext;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.l_2;
import androidx.emoji2.text.n_2;
import androidx.lifecycle.C_2;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import app.ui.ActionClickListener3;
import app.ui.ControllerTask;
import app.ui.EmojiMetadata;
import app.ui.LookupHintView;
import app.ui.RecordButton;
import app.ui.RecordingPanel;
import app.ui.RecordingUiCallback;
import app.ui.UiHelpers;
import app.ui.VoiceQueryController;

import builders.CompositeBuilder;

import checks.NullChecks;

import collections.CompactMap;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.briveren.app.FeedbackActivity;
import com.briveren.app.MainActivity;
import com.briveren.app.SupportActivity;

import compat.FrameTask;
import compat.TypefaceFactory;

import app.ui.compat.AnalysisResult;

import drag.DragHelper;

import dropdown.DropdownHelper;
import dropdown.DropdownTracker;

import files.FileCallback;

import fontfiles.FontFileUtils;

import fontprovider.TypefaceBuilder;

import fonts.FontResult;

import java.nio.MappedByteBuffer;
import java.util.ArrayList;

import jobs.ActiveJob;


import sheets.BottomDialog;
import sheets.SheetDismissTask;

import shared.LoadCallback;
import shared.MetadataParser;
import shared.TraceHelper;

import slider.SliderView;

import tracing.TraceConfig;

import typeface.TypefaceImpl;

public final class MultiTaskRunnable implements Runnable { public final int taskId; public final Object target;
/**
 * The taskId and the target's runtime type must agree, because every branch casts target without
 * checking: a mismatched pair throws ClassCastException when run() executes, not at construction.
 */
public MultiTaskRunnable(int i, Object obj) { this.taskId = i; this.target = obj; }
    @Override // java.lang.Runnable
    public final void run() {
        // z starts true and only case 1 clears it, when no panel can be shown; i is reused by case
        // 3 as the new visibility.
        boolean z = true;
        int i = 0;
        switch (this.taskId) {
            case 0:
                frameCallbackImpl();
                return;
            case 1:
                RecordButton recordButton = (RecordButton) this.target;
                // Fires only while a touch is still tracked and no movement has been seen; setting
                // moved here makes any later run of this branch for the same press do nothing.
                if (recordButton.tracking && !recordButton.moved) {
                    recordButton.longPressed = true;
                    recordButton.moved = true;
                    recordButton.performHapticFeedback(0);
                    recordButton.action = 0;
                    MainActivity activity = recordButton.controller.activity;
                    // A paused activity gets no panel, so ready ends false and no recording is
                    // started.
                    if (activity.resumed) {
                        VoiceQueryController speechController = activity.speechController;
                        FrameLayout contentFrame = activity.contentFrame;
                        boolean shown;
                        // A second panel is never stacked: while the controller is busy, already
                        // showing or closing, shown is false and the button reports not ready.
                        if (!speechController.busy && !speechController.showing && !speechController.closing) {
                            // Clears state left from an earlier query before the new panel is
                            // attached to this content frame.
                            speechController.clearPanel();
                            speechController.cancelled = false;
                            speechController.lastResult = null;
                            speechController.host = contentFrame;
                            // Task 3 backs the text-input button, and task 0 backs both the close
                            // button and a tap on the hint, so both ways of closing share one
                            // action.
                            ControllerTask typeTask = new ControllerTask(speechController, 3);
                            ControllerTask closeTask = new ControllerTask(speechController, 0);
                            MainActivity hostActivity = speechController.activity;
                            CompositeBuilder panel = new CompositeBuilder(0);
                            LinearLayout root = UiHelpers.createColumn(hostActivity);
                            panel.root = root;
                            UiHelpers.setPaddingDp(root, 12);
                            root.setBackground(UiHelpers.roundedBackground(hostActivity, -329226, 24.0F));
                            root.setElevation(UiHelpers.dp(hostActivity, 8.0F));
                            RecordingPanel recordingPanel = new RecordingPanel(hostActivity, true);
                            panel.recordingView = recordingPanel;
                            UiHelpers.addChild(root, recordingPanel);
                            UiHelpers.addSpacer(root, 8);
                            TextView hint = UiHelpers.createText(hostActivity,
                                    "\u677e\u624b\u67e5\u8be2 \u00b7 \u4e0a\u6ed1\u53d6\u6d88", 14.0F,
                                    -12097448, true);
                            // The hint fills both the label and the status slot, and the
                            // controller later takes it as statusView, so status updates replace
                            // this text.
                            panel.labelView = hint;
                            hint.setGravity(17);
                            hint.setMaxLines(2);
                            UiHelpers.setPaddingDp(hint, 8);
                            hint.setBackground(UiHelpers.roundedBackground(hostActivity, -1051409, 16.0F));
                            hint.setOnClickListener(new ActionClickListener3(5, closeTask));
                            // The hint gets a fixed height of 64 dp, converted to pixels for this
                            // display.
                            int hintHeight = UiHelpers.dp(hostActivity, 64.0F);
                            root.addView(hint, new LinearLayout.LayoutParams(-1, hintHeight));
                            panel.statusView = hint;
                            // A live region makes accessibility services announce later text
                            // changes of the status view.
                            hint.setAccessibilityLiveRegion(1);
                            LinearLayout actions = UiHelpers.createRow(hostActivity);
                            panel.actionRow = actions;
                            UiHelpers.addRowItem(actions, UiHelpers.createButton(hostActivity, "\u8f93\u5165\u6587\u5b57", typeTask));
                            UiHelpers.addRowItem(actions, UiHelpers.createButton(hostActivity, "\u5173\u95ed", closeTask));
                            UiHelpers.addChild(root, actions);
                            // The action row is built but starts hidden, so only the recording
                            // view and the hint show at first.
                            actions.setVisibility(8);
                            speechController.panel = panel;
                            speechController.recordingView = (RecordingPanel) panel.recordingView;
                            speechController.statusView = (TextView) panel.statusView;
                            // The panel spans the frame width, wraps its height and uses gravity
                            // 80, with 20 dp side margins, 8 dp at the top and 21 dp at the
                            // bottom.
                            ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(-1, -2, 80);
                            params.setMargins(UiHelpers.dp(hostActivity, 20.0F), UiHelpers.dp(hostActivity, 8.0F),
                                    UiHelpers.dp(hostActivity, 20.0F), UiHelpers.dp(hostActivity, 21.0F));
                            contentFrame.addView((LinearLayout) speechController.panel.root, params);
                            // showing takes the result of startListening, so a failed start leaves
                            // shown false, the button not ready and no recording scheduled.
                            boolean listening = speechController.showing = speechController.startListening();
                            speechController.panel.setListening(listening);
                            shown = speechController.showing;
                        } else {
                            shown = false;
                        }
                        if (!shown) {
                            z = false;
                        }
                    } else {
                        z = false;
                    }
                    // ready and highlighted both follow whether a panel was shown; invalidate and
                    // refreshState then redraw the button in that state.
                    recordButton.ready = z;
                    recordButton.highlighted = z;
                    recordButton.invalidate();
                    recordButton.refreshState();
                    if (recordButton.ready) {
                        // Recording starts 150 ms after the panel appears, through the button's
                        // own handler, and only when ready is true.
                        recordButton.handler.postDelayed(recordButton.recordingStarter, 150);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                ((LookupHintView) this.target).updateHintVisibility();
                return;
            case 3:
                int i2 = MainActivity.defaultTab;
                LinearLayout linearLayout = (LinearLayout) this.target;
                // Toggles between visible and gone.
                if (linearLayout.getVisibility() == 0) {
                    // Because i starts at 0, any state other than visible, not only 8, switches
                    // back to 0.
                    i = 8;
                }
                linearLayout.setVisibility(i);
                return;
            case 4:
                MainActivity mainActivity = ((RecordingUiCallback) this.target).activity;
                // The pending flag is cleared every time, but the conversation is re-rendered only
                // when tab 2 and practice mode 2 are both selected.
                mainActivity.recordingPending = false;
                if (mainActivity.selectedTab == 2 && mainActivity.practiceMode == 2) {
                    mainActivity.renderConversation();
                    return;
                }
                return;
            case 6:
                ((FileCallback) this.target).finish(true);
                return;
            case 9:
                int i8 = SupportActivity.DEFAULT_VALUE;
                SupportActivity supportActivity = (SupportActivity) this.target;
                // Starts the feedback screen with an explicit intent, using the support activity
                // as the context.
                supportActivity.startActivity(new Intent(supportActivity, (Class<?>) FeedbackActivity.class));
                return;
            case 10:
                ((BottomDialog) this.target).dismiss();
                return;
            case 12:
                ((ViewContext) this.target).invalidateOptionsMenu();
                return;
            case 13:
                androidx.activity.j_2 pendingReport = (androidx.activity.j_2) this.target;
                // The stored runnable runs at most once: it is cleared after running, so a repeat
                // run finds null and does nothing. If it throws, it is not cleared.
                Runnable runnable = pendingReport.b;
                if (runnable != null) {
                    runnable.run();
                    pendingReport.b = null;
                    return;
                }
                return;
            case 14:
                l_2.a((l_2) this.target);
                return;
            case 15:
                loadEmojiMetadata();
                return;
            case 16:
                C_2 processLifecycle = (C_2) this.target;
                NullChecks.checkParameter(processLifecycle, "this$0");
                int resumedCount = processLifecycle.g;
                LifecycleRegistry registry = processLifecycle.k;
                // When g is zero, h is set and ON_PAUSE is dispatched; ON_STOP follows only when f
                // is also zero and h is set, whether by this run or an earlier one, and then i is
                // set.
                if (resumedCount == 0) {
                    processLifecycle.h = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (processLifecycle.f == 0 && processLifecycle.h) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    processLifecycle.i = true;
                }
                return;
            case 17:
                MaterialButton.a((MaterialButton) this.target);
                return;
            case 18:
                ((CarouselLayoutManager) this.target).m0();
                return;
            case 19:
                View view = (View) this.target;
                ((InputMethodManager) view.getContext().getSystemService(InputMethodManager.class)).showSoftInput(view, 1);
                return;
            case 20:
                SheetDismissTask sheetDismissTask = (SheetDismissTask) this.target;
                // pending is cleared before either branch runs, so it is false once this task has
                // run.
                sheetDismissTask.pending = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) sheetDismissTask.sheet;
                DragHelper dragHelper = sideSheetBehavior.i;
                // While the drag helper is still settling, the settle request is repeated with the
                // same target state; otherwise w is called with that state only when field h
                // equals 2, and any other value ends the task.
                if (dragHelper != null && dragHelper.isSettling()) {
                    sheetDismissTask.settle(sheetDismissTask.targetState);
                    return;
                } else {
                    if (sideSheetBehavior.h == 2) {
                        sideSheetBehavior.w(sheetDismissTask.targetState);
                        return;
                    }
                    return;
                }
            case 21:
                SliderView slider = (SliderView) this.target;
                // Index -1 selects no thumb, and invalidate forces a redraw to reflect that.
                slider.setActiveThumbIndex(-1);
                slider.invalidate();
                return;
            case 22:
                ((DropdownHelper) this.target).setPopupVisible(true);
                return;
            case 23:
                DropdownTracker dropdownTracker = (DropdownTracker) this.target;
                // Reads the popup's real state once, then applies it and stores it, so the
                // tracker's flag matches what is on screen.
                boolean isPopupShowing = dropdownTracker.popup.isPopupShowing();
                dropdownTracker.setPopupVisible(isPopupShowing);
                dropdownTracker.popupShowing = isPopupShowing;
                return;
            default:
                ((TextInputLayout) this.target).j_3.requestLayout();
                return;
        }
    }

    /**
     * Fetches the emoji font, builds a typeface and parsed metadata from it, and reports either
     * outcome to the loader's callback h. Every access to h is guarded by lock d, and b() runs
     * after both success and failure.
     */
    private final void loadEmojiMetadata() {
        n_2 requestLoader = (n_2) this.target;
        synchronized (requestLoader.d) {
            // Nothing is loaded when the callback has already been cleared.
            if (requestLoader.h == null) {
                return;
            }
        }
        try {
            // c() performs the font fetch; any status other than 0 is thrown and ends in onFailed,
            // with the code in the message.
            FontResult fontResultFetchFonts = requestLoader.c();
            int i = fontResultFetchFonts.statusCode;
            if (i == 2) {
                synchronized (requestLoader.d) {
                }
            }
            if (i != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + i + ")");
            }
            EmojiMetadata metadataRepo;
            try {
                int traceLevel = TraceConfig.LEVEL;
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                TypefaceBuilder typefaceBuilder = requestLoader.c;
                Context context = requestLoader.a;
                typefaceBuilder.getClass();
                FontResult[] fontResults = new FontResult[]{fontResultFetchFonts};
                TypefaceImpl typefaceImpl = TypefaceFactory.impl;
                TraceHelper.beginSection("TypefaceCompat.createFromFontInfo");
                Typeface typefaceCreateTypeface;
                try {
                    // Typeface creation is traced, and the finally closes the section even when
                    // creation throws.
                    typefaceCreateTypeface = TypefaceFactory.impl.createTypeface(context, fontResults, 0);
                } finally {
                    Trace.endSection();
                }
                // The font file named by the fetch result is mapped into memory; a null buffer or
                // typeface is turned into a failure.
                MappedByteBuffer mappedByteBufferOpenBuffer = FontFileUtils.openBuffer(requestLoader.a, fontResultFetchFonts.fileName);
                if (mappedByteBufferOpenBuffer == null || typefaceCreateTypeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    // Metadata is parsed from the mapped buffer and paired with the typeface.
                    metadataRepo = new EmojiMetadata(typefaceCreateTypeface, MetadataParser.parse(mappedByteBufferOpenBuffer));
                } finally {
                    Trace.endSection();
                }
            } finally {
                Trace.endSection();
            }
            synchronized (requestLoader.d) {
                // h is read again under the lock because it may have been cleared while loading
                // ran unlocked; a cleared callback means the result is dropped.
                LoadCallback loadCallback = requestLoader.h;
                if (loadCallback != null) {
                    loadCallback.onLoaded(metadataRepo);
                }
            }
            requestLoader.b();
        } catch (Throwable th) {
            synchronized (requestLoader.d) {
                LoadCallback loadCallback2 = requestLoader.h;
                if (loadCallback2 != null) {
                    loadCallback2.onFailed(th);
                }
            }
            requestLoader.b();
        }
    }

    /**
     * Advances each registered spring animation by one frame and reposts itself while any remain.
     * Finished animations become null slots during the pass and are removed afterwards, so indices
     * stay stable inside the loop.
     */
    private final void frameCallbackImpl() {
        FrameTask frameTask = ((FrameAnimationScheduler) this.target).frameTask;
        frameTask.getClass();
        // Two clock reads: the first is the frame time each animation records, and the second
        // decides whether a delayed animation may run yet.
        long jUptimeMillis = SystemClock.uptimeMillis();
        FrameAnimationScheduler frameAnimationScheduler = (FrameAnimationScheduler) frameTask.target;
        frameAnimationScheduler.getClass();
        long jUptimeMillis2 = SystemClock.uptimeMillis();
        int i = 0;
        ArrayList arrayList;
        while (true) {
            arrayList = frameAnimationScheduler.animators;
            // Size is read on every pass, and finished animations leave null slots instead of
            // being removed, so no element is skipped.
            if (i >= arrayList.size()) {
                break;
            }
            SpringAnimator springAnimation = (SpringAnimator) arrayList.get(i);
            if (springAnimation != null) {
                CompactMap frameTimes = frameAnimationScheduler.lastFrameTimes;
                Long l = (Long) frameTimes.get(springAnimation);
                if (l != null) {
                    // Still delayed: skip this frame.
                    if (l.longValue() >= jUptimeMillis2) {
                        i++;
                        continue;
                    } else {
                        // Once its time has passed, the delay entry is removed so later frames
                        // skip this check.
                        frameTimes.remove(springAnimation);
                    }
                }
                long j = springAnimation.lastUpdateTime;
                // A zero timestamp marks the first frame since start: the time is recorded and the
                // current value is applied with no physics step, so the first interval is measured
                // from a real frame.
                if (j == 0) {
                    springAnimation.lastUpdateTime = jUptimeMillis;
                    springAnimation.update(springAnimation.value);
                } else {
                    springAnimation.lastUpdateTime = jUptimeMillis;
                    float f = SpringAnimator.getScheduler().durationScale;
                    // Elapsed time is divided by the system duration scale. Example: 16 ms at
                    // scale 0.5 becomes 32 ms, and at scale 2 becomes 8 ms; scale 0 gives the
                    // largest int value as a single step.
                    long j2 = f == 0.0f ? 2147483647L : (long) ((jUptimeMillis - j) / f);
                    boolean zComputeState = false;
                    // A pending start jumps straight to the end: any pending target is applied
                    // first, value snaps to the target, velocity is zeroed and the animation
                    // counts as finished this frame.
                    if (springAnimation.hasPendingStart) {
                        float f2 = springAnimation.pendingFinalValue;
                        if (f2 != Float.MAX_VALUE) {
                            springAnimation.spring.finalPosition = f2;
                            springAnimation.pendingFinalValue = Float.MAX_VALUE;
                        }
                        springAnimation.value = (float) springAnimation.spring.finalPosition;
                        springAnimation.velocity = 0.0f;
                        springAnimation.hasPendingStart = false;
                        zComputeState = true;
                    } else {
                        // A target changed mid-flight splits the interval: half is simulated
                        // toward the old target, the target is swapped, then the other half runs
                        // from that state. Example: a 33 ms step becomes two 16 ms steps after
                        // integer division.
                        if (springAnimation.pendingFinalValue != Float.MAX_VALUE) {
                            MotionState motionStateComputeState = springAnimation.spring.computeState(springAnimation.value, springAnimation.velocity, j2 / 2);
                            SpringModel springForce = springAnimation.spring;
                            springForce.finalPosition = springAnimation.pendingFinalValue;
                            springAnimation.pendingFinalValue = Float.MAX_VALUE;
                            MotionState motionStateComputeState2 = springForce.computeState(motionStateComputeState.position, motionStateComputeState.velocity, j2 / 2);
                            springAnimation.value = motionStateComputeState2.position;
                            springAnimation.velocity = motionStateComputeState2.velocity;
                        } else {
                            MotionState motionStateComputeState3 = springAnimation.spring.computeState(springAnimation.value, springAnimation.velocity, j2);
                            springAnimation.value = motionStateComputeState3.position;
                            springAnimation.velocity = motionStateComputeState3.velocity;
                        }
                        // The value is clamped to the finite float range after integration.
                        springAnimation.value = Math.max(springAnimation.value, -Float.MAX_VALUE);
                        springAnimation.value = Math.min(springAnimation.value, Float.MAX_VALUE);
                        float f3 = springAnimation.velocity;
                        SpringModel springForce2 = springAnimation.spring;
                        springForce2.getClass();
                        // Rest needs both tests: speed below velocityThreshold and distance to the
                        // target below valueThreshold; then the value snaps exactly to the target
                        // and velocity is zeroed.
                        if (Math.abs(f3) < springForce2.velocityThreshold && Math.abs(((float) springForce2.finalPosition) - springAnimation.value) < springForce2.valueThreshold) {
                            zComputeState = true;
                        }
                        if (zComputeState) {
                            springAnimation.value = (float) springAnimation.spring.finalPosition;
                            springAnimation.velocity = 0.0f;
                        }
                    }
                    float fMin = Math.min(springAnimation.value, Float.MAX_VALUE);
                    springAnimation.value = fMin;
                    float fMax = Math.max(fMin, -Float.MAX_VALUE);
                    springAnimation.value = fMax;
                    // update receives the clamped value every frame, including the final one.
                    springAnimation.update(fMax);
                    if (zComputeState) {
                        // Finishing unregisters the animation: its slot is set to null and
                        // needsCleanup is raised instead of removing it, because the loop above
                        // still walks that list by index. The timestamp is reset to 0, so a later
                        // start begins with a first-frame step.
                        springAnimation.registered = false;
                        FrameAnimationScheduler scheduler = SpringAnimator.getScheduler();
                        scheduler.lastFrameTimes.remove(springAnimation);
                        ArrayList arrayList2 = scheduler.animators;
                        int iIndexOf = arrayList2.indexOf(springAnimation);
                        if (iIndexOf >= 0) {
                            arrayList2.set(iIndexOf, null);
                            scheduler.needsCleanup = true;
                        }
                        springAnimation.lastUpdateTime = 0L;
                        springAnimation.started = false;
                        int i2 = 0;
                        ArrayList arrayList3;
                        while (true) {
                            arrayList3 = springAnimation.endListeners;
                            if (i2 >= arrayList3.size()) {
                                break;
                            }
                            // Any registered end listener fails its cast.
                            if (arrayList3.get(i2) != null) {
                                arrayList3.get(i2).getClass();
                                throw new ClassCastException();
                            }
                            i2++;
                        }
                        // Null end listeners are removed back to front, so each removal does not
                        // shift entries not yet checked.
                        for (int size = arrayList3.size() - 1; size >= 0; size--) {
                            if (arrayList3.get(size) == null) {
                                arrayList3.remove(size);
                            }
                        }
                    }
                }
            }
            i++;
        }
        if (frameAnimationScheduler.needsCleanup) {
            // Null slots are removed back to front after the pass, for the same index reason.
            for (int size2 = arrayList.size() - 1; size2 >= 0; size2--) {
                if (arrayList.get(size2) == null) {
                    arrayList.remove(size2);
                }
            }
            // On API 33 and later, an empty list also unregisters the duration scale listener and
            // drops it from its holder.
            if (arrayList.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                AnalysisResult durationScaleHolder = frameAnimationScheduler.durationListenerHolder;
                ValueAnimator.unregisterDurationScaleChangeListener((DurationScaleListener) durationScaleHolder.value);
                durationScaleHolder.value = null;
            }
            frameAnimationScheduler.needsCleanup = false;
        }
        // Another frame is requested only while animations remain, so an empty list stops the
        // cycle. The callback wraps animationTask with kind 0, which runs this method again on the
        // next frame.
        if (arrayList.size() > 0) {
            AnalysisResult choreographerHolder = frameAnimationScheduler.choreographerHolder;
            choreographerHolder.getClass();
            MultiTaskRunnable multiTaskRunnable = frameAnimationScheduler.animationTask;
            RunnableFrameCallback frameCallback = new RunnableFrameCallback(multiTaskRunnable, 0);
            ((Choreographer) choreographerHolder.value).postFrameCallback(frameCallback);
        }
    }
}
