/*
 * Two tasks share one Runnable. Mode 0 runs one entry of a runnable array on a MainActivity, but
 * only while that activity is still resumed, alive and on the UI version captured when the task
 * was made. Mode 1 is a RealtimeSession's microphone loop: it reads audio chunks from an
 * AudioRecord and sends each as a base64 input_audio_buffer.append event. The loop stops as soon
 * as the generation, input generation, active or committed state shows this capture is no longer
 * current.
 */
package app.ui;

import android.media.AudioRecord;
import android.util.Base64;

import com.briveren.app.MainActivity;

public final class InputLoopTask implements Runnable {

    public final int mode;

    /**
     * The generation captured at creation: the activity's uiVersion in mode 0, the session's
     * generation in mode 1.
     */
    public final int version;

    /**
     * An index into the runnable array in mode 0, and the session's input generation in mode 1.
     */
    public final int slot;

    public final Object owner;

    public final Object resource;

    public InputLoopTask(MainActivity mainActivity, int version, Runnable[] runnables, int slot) {
        this.mode = 0;
        this.owner = mainActivity;
        this.version = version;
        this.resource = runnables;
        this.slot = slot;
    }

    public InputLoopTask(RealtimeSession realtimeSession, int version, int slot, AudioRecord audioRecord) {
        this.mode = 1;
        this.owner = realtimeSession;
        this.version = version;
        this.slot = slot;
        this.resource = audioRecord;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                // A changed uiVersion or a finishing or destroyed activity drops the action
                // instead of running it.
                if (mainActivity.resumed && this.version == mainActivity.uiVersion && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    ((Runnable[]) this.resource)[this.slot].run();
                }
                return;
            default:
                RealtimeSession realtimeSession = (RealtimeSession) this.owner;
                int sessionVersion = this.version;
                int inputVersion = this.slot;
                AudioRecord audioRecord = (AudioRecord) this.resource;
                realtimeSession.getClass();
                // -16 is THREAD_PRIORITY_URGENT_AUDIO, which gives the capture thread higher
                // scheduling priority.
                android.os.Process.setThreadPriority(-16);
                byte[] buffer = new byte[960];
                // Streams microphone chunks for as long as this capture is still the current one.
                try {
                    while (sessionVersion == realtimeSession.generation && realtimeSession.active && inputVersion == realtimeSession.inputGeneration && !realtimeSession.committed) {
                        // The last argument 0 is READ_BLOCKING, so the call waits for data or an
                        // error.
                        int read = audioRecord.read(buffer, 0, buffer.length, 0);
                        // State is checked again after the blocking read, since a stop or commit
                        // may have happened while waiting. In that case the chunk is dropped.
                        if (sessionVersion != realtimeSession.generation || inputVersion != realtimeSession.inputGeneration || realtimeSession.committed) {
                            return;
                        }
                        // A negative count is an AudioRecord error code. Throwing routes it to the
                        // catch below.
                        if (read < 0) {
                            throw new IllegalStateException();
                        }
                        if (read > 0) {
                            // The third check and the send run under the session's lock, as one
                            // step with respect to other code holding that lock.
                            synchronized (realtimeSession) {
                                if (sessionVersion == realtimeSession.generation && inputVersion == realtimeSession.inputGeneration && realtimeSession.active && !realtimeSession.committed) {
                                    // Only the first read bytes are encoded. Flag 2 is
                                    // Base64.NO_WRAP, so the result has no line breaks.
                                    realtimeSession.sendEvent(sessionVersion, LingoHelpers.buildRealtimeEvent("input_audio_buffer.append").put("audio", Base64.encodeToString(buffer, 0, read, 2)));
                                }
                            }
                        }
                    }
                    return;
                } catch (Exception e) {
                    // An error is reported only if this capture is still the current input and not
                    // committed, so a failure caused by a normal stop stays silent.
                    if (inputVersion == realtimeSession.inputGeneration && !realtimeSession.committed) {
                        realtimeSession.postError(sessionVersion, "麦克风输入已中断，请重新开始");
                    }
                    return;
                }
        }
    }
}
