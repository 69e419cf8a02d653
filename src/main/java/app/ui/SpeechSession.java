/*
 * Runs one push-to-talk voice query at a time, either through the platform SpeechRecognizer or,
 * when start is given a non-empty query, by recording audio with recorder for remote recognition.
 * Every reset increments sessionId. Listeners, recording tasks and timeouts are created with the
 * id current at start, so isCurrent lets them tell a live session from a superseded one. The
 * expected order is start when the button goes down, then stopRecording on release, then one of
 * submitResult or fail, both of which reset first. Timeouts are posted on mainHandler and removed
 * by reset or by stopRecording.
 */
package app.ui;

import overlay.RecordingOverlay;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;

import com.briveren.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class SpeechSession {
    public final MainActivity activity;
    public final StateHolder cleaner;
    public SpeechRecognizer recognizer;
    public final audio.CacheCleanupTask recorder;
    /**
     * Incremented by every reset, so each start gets a new value and anything holding an older
     * value is stale.
     */
    public int sessionId;
    public boolean listening;
    public schedulers.ResultCallback callback;
    public final Handler mainHandler;
    public File audioFile;
    public long startTime;
    /**
     * Set once the user has released, so a second stopRecording call is ignored until the next
     * reset.
     */
    public boolean stopping;
    public boolean finished;
    /**
     * Text already recognized before release; in local mode stopRecording submits it at once
     * instead of waiting for the recognizer.
     */
    public String pendingText;
    /**
     * True when start received a non-empty query; selects recording with remote upload over the
     * on-device recognizer, and longer minimum-hold and stop timeouts.
     */
    public boolean remoteMode;

    public SpeechSession(MainActivity activity) {
        StateHolder state = new StateHolder();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.pendingText = "";
        this.activity = activity;
        this.recorder = new audio.CacheCleanupTask(activity);
        this.cleaner = state;
    }

    /**
     * Returns the session to idle and releases what it owns; each step checks or tolerates an
     * already empty state, so repeated calls only bump sessionId again.
     */
    public final void reset() {
        this.sessionId ++;
        this.listening = false;
        this.stopping = false;
        // Drops every timeout still pending from the previous session.
        this.mainHandler.removeCallbacksAndMessages(null);
        this.recorder.cancel();
        this.cleaner.state.clear();
        SpeechRecognizer speechRecognizer = this.recognizer;
        if (speechRecognizer != null) {
            // Errors from cancel or destroy are swallowed so a failing recognizer does not stop
            // the file and callback cleanup below.
            try {
                speechRecognizer.cancel();
                this.recognizer.destroy();
            } catch (Exception unused) {
            }
            this.recognizer = null;
        }
        File file = this.audioFile;
        if (file != null) {
            // The recorded audio file is deleted on every reset, so it must be used before the
            // session ends.
            file.delete();
            this.audioFile = null;
        }
        this.callback = null;
        this.pendingText = "";
    }

    public final void submitResult(String text) {
        // The callback is captured first because reset clears this.callback; a session must be
        // running so it is non-null here.
        schedulers.ResultCallback resultCallback = this.callback;
        reset();
        VoiceQueryController controller = (VoiceQueryController) resultCallback.controller;
        // The result is shown only if the controller is still waiting on this same request;
        // otherwise it is dropped silently.
        if (resultCallback.requestId == controller.requestId) {
            controller.stopPending = false;
            controller.showResult(text, "\u8bed\u97f3\u67e5\u8bcd", false);
        }
    }

    public final boolean isCurrent(int requestId) {
        return this.listening && requestId == this.sessionId;
    }

    public final void fail(String message) {
        schedulers.ResultCallback resultCallback = this.callback;
        reset();
        // Unlike submitResult, a missing callback is tolerated, so fail can run after the session
        // was already reset.
        if (resultCallback != null) {
            VoiceQueryController controller = (VoiceQueryController) resultCallback.controller;
            if (resultCallback.requestId == controller.requestId) {
                controller.resetButton();
                RecordingOverlay recordingOverlay = controller.recordingOverlay;
                if (recordingOverlay != null) {
                    recordingOverlay.setShown(false);
                }
                // The message reaches the user through the callback only after the button is reset
                // and the recording overlay hidden.
                resultCallback.onStatus(message);
            }
        }
    }

    public final void stopRecording() {
        if (this.listening) {
            if (this.stopping) {
                return;
            }
            // Releases too soon after start are rejected: under 1000 ms in remote mode, under 350
            // ms otherwise. A release 600 ms after start fails in remote mode but proceeds in
            // local mode.
            if (SystemClock.elapsedRealtime() - this.startTime < (this.remoteMode ? 1000 : 350)) {
                fail(this.remoteMode ? "\u8bf7\u6309\u4f4f\u8bf4\u8bdd\u81f3\u5c11\u4e00\u79d2\uff0c\u518d\u677e\u624b\u67e5\u8be2" : "\u6309\u4f4f\u65f6\u95f4\u592a\u77ed\uff0c\u8bf7\u91cd\u65b0\u8bf4\u4e00\u6b21");
                return;
            }
            this.stopping = true;
            Handler handler = this.mainHandler;
            // Removes the 30-second start timeout before a stop timeout is posted below.
            handler.removeCallbacksAndMessages(null);
            // Captured now so the timeout posted at the end refers to this session even if a later
            // start bumps sessionId.
            int id = this.sessionId;
            if (this.remoteMode) {
                this.callback.onStatus("\u6b63\u5728\u4e0a\u4f20\u5e76\u8bc6\u522b\u8bed\u97f3\u2026");
                RecordingState state = (RecordingState) this.recorder.current;
                if (state != null) {
                    // The flag is cleared before stop(); an exception from stop is ignored so the
                    // stop timeout still gets scheduled.
                    state.recording = false;
                    try {
                        state.recorder.stop();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // If text was already recognized it is submitted at once and no timeout is posted,
                // since submitResult resets the session.
                if (!this.pendingText.isEmpty()) {
                    submitResult(this.pendingText);
                    return;
                }
                this.callback.onStatus("\u6b63\u5728\u8bc6\u522b\u8bed\u97f3\u2026");
                try {
                    SpeechRecognizer speechRecognizer = this.recognizer;
                    if (speechRecognizer != null) {
                        speechRecognizer.stopListening();
                    }
                } catch (Exception e) {
                    fail("\u8bed\u97f3\u8bc6\u522b\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u6216\u8f93\u5165\u67e5\u8bcd");
                    return;
                }
            }
            // Waits up to 60 s for the remote result or 15 s for the local recognizer, tagged with
            // the id captured above.
            handler.postDelayed(new SpeechTimeoutTask(this, id, 0), this.remoteMode ? 60000L : 15000L);
        }
    }

    public final void start(String query, schedulers.ResultCallback callback) {
        MainActivity mainActivity = this.activity;
        // Resetting first ends any session still running and gives this one a fresh sessionId.
        reset();
        int id = this.sessionId;
        this.listening = true;
        this.stopping = false;
        this.finished = false;
        this.pendingText = "";
        this.callback = callback;
        // An empty query selects on-device recognition; any other value is handed to the remote
        // recording task.
        this.remoteMode = !query.isEmpty();
        this.startTime = SystemClock.elapsedRealtime();
        try {
            if (this.remoteMode) {
                this.recorder.startRecording(new speech.RemoteRecordingTask(this, id, query));
                callback.onStatus("\u6b63\u5728\u542c \u00b7 \u53ef\u8bf4\u4e2d\u6587\u6216\u82f1\u6587\uff0c\u677e\u624b\u67e5\u8be2\uff0c\u4e0a\u6ed1\u53d6\u6d88");
            } else {
                // A missing recognition service is raised as an IOException so its own message
                // survives the catch below.
                if (!SpeechRecognizer.isRecognitionAvailable(mainActivity)) {
                    throw new IOException("\u624b\u673a\u6ca1\u6709\u53ef\u7528\u7684\u8bed\u97f3\u8bc6\u522b\u670d\u52a1\u3002\u53ef\u4ee5\u914d\u7f6e\u5343\u95ee\u8bed\u97f3\uff0c\u6216\u9009\u62e9\u8f93\u5165\u4e2d\u82f1\u67e5\u8be2\u3002");
                }
                this.recognizer = SpeechRecognizer.createSpeechRecognizer(mainActivity);
                // The listener carries the id so results from a recognizer of an earlier session
                // can be told apart.
                this.recognizer.setRecognitionListener(new VoiceRecognitionListener(this, id));
                // Asks for a single free-form result in zh-CN with partial results turned off.
                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                intent.putExtra("android.speech.extra.LANGUAGE", "zh-CN");
                intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
                intent.putExtra("android.speech.extra.PARTIAL_RESULTS", false);
                // On API 34 and later the recognizer may also detect and switch between zh-CN and
                // en-US.
                if (Build.VERSION.SDK_INT >= 34) {
                    intent.putExtra("android.speech.extra.ENABLE_LANGUAGE_DETECTION", true);
                    intent.putExtra("android.speech.extra.ENABLE_LANGUAGE_SWITCH", "balanced");
                    intent.putStringArrayListExtra("android.speech.extra.LANGUAGE_SWITCH_ALLOWED_LANGUAGES", new ArrayList<>(Arrays.asList("zh-CN", "en-US")));
                    intent.putStringArrayListExtra("android.speech.extra.LANGUAGE_DETECTION_ALLOWED_LANGUAGES", new ArrayList<>(Arrays.asList("zh-CN", "en-US")));
                }
                this.recognizer.startListening(intent);
                callback.onStatus("\u6b63\u5728\u542f\u52a8\u8bed\u97f3\u8bc6\u522b \u00b7 \u677e\u624b\u67e5\u8be2\uff0c\u4e0a\u6ed1\u53d6\u6d88");
            }
            // Caps the listening phase at 30 s; stopRecording removes this timeout when the user
            // releases.
            this.mainHandler.postDelayed(new SpeechTimeoutTask(this, id, 1), 30000L);
        } catch (Exception e) {
            // Any failure leaves the session idle again; IOException messages pass through, other
            // exceptions are replaced with a generic message.
            reset();
            throw sneakyThrow(new IOException(e instanceof IOException ? e.getMessage() : "\u65e0\u6cd5\u542f\u52a8\u8bed\u97f3\uff0c\u8bf7\u68c0\u67e5\u9ea6\u514b\u98ce\u6216\u9009\u62e9\u8f93\u5165\u4e2d\u82f1\u67e5\u8be2"));
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the IOException itself reaches the caller of start
        // even though start declares no checked exception.
        throw (T) thrown;
    }
}
