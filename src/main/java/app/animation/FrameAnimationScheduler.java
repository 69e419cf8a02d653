/*
 * Holds the shared state for spring animations on one thread: the animator list, whose finished
 * entries stay null until cleanup, the per-animator delay times, the Choreographer holder, the
 * duration scale, and the task 0 runnable that each frame reposts.
 */
package app.animation;

import collections.CompactMap;

import compat.FrameTask;

import app.ui.compat.AnalysisResult;

import java.util.ArrayList;

public final class FrameAnimationScheduler { public static final ThreadLocal sAnimationScheduler = new ThreadLocal();
    public final AnalysisResult choreographerHolder;
    public AnalysisResult durationListenerHolder;
    public final CompactMap lastFrameTimes = new CompactMap(0);
    public final ArrayList animators = new ArrayList();
    public final FrameTask frameTask = new FrameTask(14, this);
    public final MultiTaskRunnable animationTask = new MultiTaskRunnable(0, this);
    public boolean needsCleanup = false;
    public float durationScale = 1.0f;
    public FrameAnimationScheduler(AnalysisResult analysisResult) { this.choreographerHolder = analysisResult; }
}
