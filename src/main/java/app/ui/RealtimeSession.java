/*
 * Runs one live voice conversation over a WebSocket. connect calls reset, which bumps generation,
 * then opens the socket with a RealtimeEventHandler. startAudioSession takes audio focus, switches
 * to communication mode and starts an output thread fed through AudioBuffer, and startRecording
 * starts a microphone thread. Posted tasks, threads and outgoing events carry the generation they
 * were created under, so work from an earlier connection can be told apart once reset has advanced
 * the counter. The instance methods and the static startAudioSession all lock on the session
 * object, so setup, interruption and teardown never interleave, and reset undoes everything in a
 * fixed order.
 */
package app.ui;

import O0.r5;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import app.animation.MultiTaskRunnable;

import com.briveren.app.MainActivity;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class RealtimeSession {
    public final Context context;
    public final AudioManager audioManager;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built once in the constructor and kept for every connection. clientBuilder refers to the
     * same object, connect opens sockets through it, and reset uses its executor to hand off a
     * closed connection.
     */
    public final p2.p_2 client;
    /**
     * target and pendingByte are set to "" and -1, and suppressed to false, in the constructor,
     * reset and interruptResponse alike.
     */
    public final SessionState state = new SessionState();
    /**
     * Holds the item ids whose playback was interrupted, and hasSeenKey reports them. The set is
     * emptied when it reaches 32 entries and also on reset.
     */
    public final HashSet<String> seenKeys = new HashSet<>();
    public final p2.x_2 clientBuilder;
    /**
     * Replaced on every connect and nulled by reset. Readers copy it into a local first, so a
     * concurrent reset cannot null it between the check and the use.
     */
    public volatile C2.g_2 socket;
    public RecordingUiCallback callback;
    public AudioRecord recorder;
    public AcousticEchoCanceler echoCanceler;
    public NoiseSuppressor noiseSuppressor;
    public AudioTrack player;
    public AudioBuffer audioBuffer;
    /**
     * Cleared whenever playback is reset or interrupted, and before a new output thread starts.
     */
    public boolean outputReady;
    public AudioFocusRequest focusRequest;
    /**
     * The saved fields are a snapshot of the routing taken before startAudioSession changes it.
     * The two flags record what was actually changed, and reset restores only what they say was
     * set.
     */
    public boolean communicationDeviceSet;
    public boolean audioModeSet;
    public int savedAudioMode;
    public boolean savedSpeakerphone;
    public AudioDeviceInfo communicationDevice;
    /**
     * True from connect until reset. While it is false, interruptResponse does nothing and
     * startRecording refuses to start.
     */
    public volatile boolean active;
    /**
     * Only while this is true does interruptResponse clear it and possibly send a cancel, so at
     * most one cancel goes out per pending response.
     */
    public volatile boolean responsePending;
    public volatile boolean committed;
    public volatile String currentItemId = "";
    public volatile long lastActivityTime;
    public volatile long connectStartTime;
    /**
     * Elapsed-realtime of the last cancel event sent, or 0 after reset.
     */
    public long lastCancelTime;
    public String pendingText = "";
    public long sessionStart;
    /**
     * Incremented by every reset, and so by every connect. Tasks, events and threads capture this
     * value at creation, and sendEvent drops anything whose captured value no longer matches.
     */
    public volatile int generation;
    /**
     * Incremented both when recording starts and when the recorder is released. Once its recorder
     * is gone, a recording thread's captured value differs from this field.
     */
    public volatile int inputGeneration;
    public volatile boolean responseDone;

    /**
     * Keeps only the application context, not the activity. The audio manager comes from the
     * activity.
     */
    public RealtimeSession(MainActivity activity) {
        p2.o_2 builder = new p2.o_2();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.b(12L, unit);
        builder.c(0L, TimeUnit.MILLISECONDS);
        builder.z = q2.b.b("interval", 20L, unit);
        builder.h = false;
        builder.i = false;
        client = new p2.p_2(builder);
        state.target = "";
        state.pendingByte = -1;
        clientBuilder = client;
        context = activity.getApplicationContext();
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public static boolean isActive(RealtimeSession session) {
        return session.active;
    }

    public static int getGeneration(RealtimeSession session) {
        return session.generation;
    }

    public static long getLastCancelTime(RealtimeSession session) {
        return session.lastCancelTime;
    }

    public static boolean isCommitted(RealtimeSession session) {
        return session.committed;
    }

    public static AudioBuffer getAudioBuffer(RealtimeSession session) {
        return session.audioBuffer;
    }

    public static boolean isResponseDone(RealtimeSession session) {
        return session.responseDone;
    }

    public static String getCurrentItemId(RealtimeSession session) {
        return session.currentItemId;
    }

    public static void markResponseDone(RealtimeSession session) {
        session.responseDone = true;
    }

    public static void setCurrentItemId(RealtimeSession session, String itemId) {
        session.currentItemId = itemId;
    }

    /**
     * An empty key is never reported as seen, so items without an id are never filtered. The read
     * happens under the session lock because interruptResponse and reset change the set under it.
     */
    public static boolean hasSeenKey(RealtimeSession session, String key) {
        boolean seen;
        synchronized (session) {
            seen = !key.isEmpty() && session.seenKeys.contains(key);
        }
        return seen;
    }

    public static void dispatchStatus(RealtimeSession session, int generation, String text) {
        session.postStatus(generation, text);
    }

    public static void dispatchError(RealtimeSession session, int generation, String text) {
        session.postError(generation, text);
    }

    /**
     * Passes false, so local playback is cleared and a pending response is marked not pending, but
     * no cancel event goes to the server.
     */
    public static void cancelPlayback(RealtimeSession session) {
        session.interruptResponse(false);
    }

    public static void beginRecording(RealtimeSession session, int generation) {
        session.startRecording(generation);
    }

    /**
     * Static, but synchronized on the session, so it holds the same lock as the instance methods.
     * Any failure throws IllegalStateException with part of the setup already done, and reset
     * later undoes that part using the saved values and flags.
     */
    public static void startAudioSession(RealtimeSession session, int generation) {
        synchronized (session) {
            // Saved before anything changes, so reset can put the mode, the speakerphone and the
            // device back.
            session.savedAudioMode = session.audioManager.getMode();
            session.savedSpeakerphone = session.audioManager.isSpeakerphoneOn();
            session.communicationDeviceSet = false;
            session.audioModeSet = false;
            if (Build.VERSION.SDK_INT >= 31) {
                session.communicationDevice = session.audioManager.getCommunicationDevice();
            }

            session.focusRequest = new AudioFocusRequest.Builder(2)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(2)
                            .setContentType(1)
                            .build())
                    .setOnAudioFocusChangeListener(new AudioFocusListener(session, generation, 1), session.mainHandler)
                    .build();
            // Anything other than a granted request aborts the setup. focusRequest is already
            // stored by then, so a later reset still abandons it.
            if (session.audioManager.requestAudioFocus(session.focusRequest) != 1) {
                throw new IllegalStateException();
            }

            // Posted through KeyedRunner under this session's key, which reset clears with
            // clearKey.
            KeyedRunner.postKeyed(new AudioPlaybackTask(session, generation, 0), session);
            // Mode 3 is in-communication mode. audioModeSet tells reset to restore savedAudioMode,
            // and reset does so only if the mode is still 3.
            session.audioManager.setMode(3);
            session.audioModeSet = true;
            AudioDeviceInfo[] devices = session.audioManager.getDevices(2);
            boolean hasHeadset = false;

            // wired, Bluetooth and USB headsets
            for (AudioDeviceInfo device : devices) {
                switch (device.getType()) {
                case 3:
                case 4:
                case 7:
                case 8:
                case 22:
                case 26:
                    hasHeadset = true;
                    break;
                default:
                }
            }

            // Without a headset, play through the built-in speaker
            if (!hasHeadset) {
                // On API 31 and above, the built-in speaker is picked from the available
                // communication devices, and the flag holds whether that call succeeded. Older
                // versions fall back to the speakerphone switch, which always counts as set.
                if (Build.VERSION.SDK_INT >= 31) {
                    Iterator<AudioDeviceInfo> iterator = session.audioManager.getAvailableCommunicationDevices().iterator();

                    while (iterator.hasNext()) {
                        AudioDeviceInfo device = iterator.next();
                        if (device.getType() == 2) {
                            session.communicationDeviceSet = session.audioManager.setCommunicationDevice(device);
                            break;
                        }
                    }
                } else {
                    session.audioManager.setSpeakerphoneOn(true);
                    session.communicationDeviceSet = true;
                }
            }

            // Output is 24 kHz mono 16-bit. The track buffer is at least 9600 bytes; at 24000
            // frames/s × 2 bytes = 48000 bytes/s, that is 200 ms of audio.
            int minBufferSize = AudioTrack.getMinBufferSize(24000, 4, 2);
            if (minBufferSize <= 0) {
                throw new IllegalStateException();
            } else {
                session.player = (new AudioTrack.Builder())
                        .setAudioAttributes((new AudioAttributes.Builder())
                                .setUsage(2)
                                .setContentType(1)
                                .build())
                        .setAudioFormat((new AudioFormat.Builder())
                                .setSampleRate(24000)
                                .setChannelMask(4)
                                .setEncoding(2)
                                .build())
                        .setBufferSizeInBytes(Math.max(minBufferSize, 9600))
                        .setTransferMode(1)
                        .build();
                // State 1 means initialized; any other state leaves the track unusable, so setup
                // aborts.
                if (session.player.getState() != 1) {
                    throw new IllegalStateException();
                } else {
                    // Buffer frames times 2 bytes per mono 16-bit frame gives the size in bytes,
                    // e.g. 4800 frames → 9600 bytes.
                    session.audioBuffer = new AudioBuffer(session.player.getBufferSizeInFrames() * 2);
                    session.outputReady = false;
                    (new Thread(new AudioPlaybackTask(session, generation, 1), "briveren-realtime-output")).start();
                }
            }
        }
    }

    public static void postTranscript(RealtimeSession session, int generation, String itemId, boolean isInput,
            String text, boolean isFinal) {
        // Empty text is dropped here, so the UI never gets an empty transcript update.
        if (!text.isEmpty()) {
            session.mainHandler.post(new TranscriptUpdate(session, generation, itemId, isInput, text, isFinal));
        }
    }

    public static void scheduleTimeoutCheck(RealtimeSession session, int generation) {
        // Queues a check 10 seconds later, tagged with the generation. reset's
        // removeCallbacksAndMessages cancels it if the session ends first.
        session.mainHandler.postDelayed(new AudioPlaybackTask(session, generation, 2), 10000L);
    }

    /**
     * Status text is always delivered on the main thread, tagged with the generation it belongs
     * to.
     */
    public final void postStatus(int generation, String text) {
        mainHandler.post(new DeferredUpdate(this, generation, text, 0));
    }

    /**
     * Same path as postStatus, but with the error variant of DeferredUpdate.
     */
    public final void postError(int generation, String text) {
        mainHandler.post(new DeferredUpdate(this, generation, text, 1));
    }

    /**
     * The parameter shadows the field. this.active gates the whole method, while the argument only
     * decides whether a cancel event is sent. The buffer is emptied in place rather than replaced,
     * so the output thread's reference stays valid, and the track is paused and flushed.
     */
    public final synchronized void interruptResponse(boolean active) {
        if (!this.active) {
            return;
        }
        if (audioBuffer != null) {
            audioBuffer.chunks.clear();
            audioBuffer.queuedBytes = 0;
            audioBuffer.readOffset = 0;
            audioBuffer.writtenFrames = 0L;
            audioBuffer.itemId = "";
            audioBuffer.drained = false;
            audioBuffer.completed = false;
            audioBuffer.receiving = false;
            audioBuffer.started = false;
        }
        outputReady = false;
        state.target = "";
        state.pendingByte = -1;
        state.suppressed = false;
        if (!currentItemId.isEmpty()) {
            // At 32 entries the set is emptied before the new id is added, so it never holds more
            // than 32.
            if (seenKeys.size() >= 32) seenKeys.clear();
            seenKeys.add(currentItemId);
        }
        if (player != null) {
            try { player.pause(); player.flush(); } catch (Exception ignored) {}
        }
        // The pending flag is cleared either way. A cancel is sent only when the caller passed
        // true.
        if (responsePending) {
            responsePending = false;
            if (active) {
                try {
                    lastCancelTime = SystemClock.elapsedRealtime();
                    // Sent with the current generation, so sendEvent never drops it as stale. A
                    // JSONException while building the event just skips the cancel.
                    sendEvent(this.generation, LingoHelpers.buildRealtimeEvent("response.cancel"));
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Silently drops events whose generation is stale and events sent when no socket exists.
     */
    public final void sendEvent(int generation, JSONObject event) {
        C2.g_2 connection = this.socket;
        if (generation != this.generation || connection == null) {
            return;
        }
        long queued;
        synchronized (connection) {
            queued = connection.p;
        }
        // Stop when too much data is still waiting to be sent
        if (queued > 64000L || !connection.g(event.toString())) {
            // Reached when the amount read from connection.p exceeds 64000 (e.g. 70000, in which
            // case the event is never offered), or when g rejects the text.
            this.postError(generation, "\u7f51\u7edc\u53d1\u9001\u5ef6\u8fdf\u8fc7\u5927\uff0c\u8fde\u63a5\u5df2\u505c\u6b62\uff0c\u8bf7\u91cd\u65b0\u5f00\u59cb");
        }
    }

    /**
     * reset runs first, so the old socket, audio and queued callbacks are gone and generation has
     * already advanced before this connection captures it. The 25-second task and the
     * RealtimeEventHandler are both bound to that generation. The host prefix comes from
     * connectParams.primary, the model query from secondary, and the bearer token from tertiary.
     */
    public final synchronized void connect(ConnectParams connectParams, int mode, RecordingUiCallback runnable) {
        this.reset();
        this.callback = runnable;
        this.active = true;
        this.committed = false;
        this.pendingText = "";
        int generation = this.generation;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        this.connectStartTime = elapsedRealtime;
        this.lastActivityTime = elapsedRealtime;
        this.postStatus(generation, "\u6b63\u5728\u8fde\u63a5\u5343\u95ee\u2026");
        this.mainHandler.postDelayed(new AudioPlaybackTask(this, generation, 3), 25000L);
        r5 requestBuilder = new r5();
        requestBuilder.o("wss://" + (String) connectParams.primary + ".cn-beijing.maas.aliyuncs.com/api-ws/v1/realtime?model=" + (String) connectParams.secondary);
        requestBuilder.i("Authorization", "Bearer " + (String) connectParams.tertiary);
        A0.d_2 request = requestBuilder.b();
        RealtimeEventHandler handler = new RealtimeEventHandler(this, generation, mode, connectParams);
        this.socket = ((p2.p_2) this.clientBuilder).a(request, handler);
    }

    public final synchronized void startRecording(int generation) {
        // Ignored unless the generation is current, the session is active and input is not yet
        // committed. Otherwise it needs a permission result of 0 (granted) before opening the
        // recorder.
        if (generation == this.generation && this.active && !this.committed) {
            int permission = Build.VERSION.SDK_INT < 33
                    && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.RECORD_AUDIO")
                    ? (new y.j_2(this.context).a.areNotificationsEnabled() ? 0 : -1)
                    : this.context.checkPermission("android.permission.RECORD_AUDIO", android.os.Process.myPid(),
                            android.os.Process.myUid());
            if (permission != 0) {
                throw new IllegalStateException();
            } else {
                // Capture is 16 kHz mono 16-bit from the voice-communication source. The buffer is
                // at least 6400 bytes; at 16000 × 2 = 32000 bytes/s, that is 200 ms of audio.
                int minBufferSize = AudioRecord.getMinBufferSize(16000, 16, 2);
                if (minBufferSize <= 0) {
                    throw new IllegalStateException();
                } else {
                    this.recorder = new AudioRecord(7, 16000, 16, 2, Math.max(minBufferSize, 6400));
                    if (this.recorder.getState() != 1) {
                        throw new IllegalStateException();
                    } else {
                        try {
                            // Echo cancellation and noise suppression are optional. If an effect
                            // is unavailable, create returns null or anything throws, recording
                            // goes on without that effect.
                            if (AcousticEchoCanceler.isAvailable()) {
                                this.echoCanceler = AcousticEchoCanceler.create(this.recorder.getAudioSessionId());
                                if (this.echoCanceler != null) {
                                    this.echoCanceler.setEnabled(true);
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if (NoiseSuppressor.isAvailable()) {
                                this.noiseSuppressor = NoiseSuppressor.create(this.recorder.getAudioSessionId());
                                if (this.noiseSuppressor != null) {
                                    this.noiseSuppressor.setEnabled(true);
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        this.recorder.startRecording();
                        // State 3 means recording. Any other state aborts with the recorder still
                        // stored, and releaseRecorder frees it later.
                        if (this.recorder.getRecordingState() != 3) {
                            throw new IllegalStateException();
                        } else {
                            AudioRecord activeRecorder = this.recorder;
                            // The new inputGeneration value is handed to the input thread along
                            // with this recorder. A later release or restart makes the field
                            // differ from it.
                            int recordingGeneration = ++this.inputGeneration;
                            (new Thread(new AudioRecordTask(this, generation, recordingGeneration, activeRecorder), "briveren-realtime-input")).start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Tears down under the session lock in a fixed order. Keyed and handler callbacks go first, so
     * no queued work runs against half-freed state. Then come the recorder, the buffer, the
     * player, audio focus and routing, and last the socket. Each step checks for null, so a
     * repeated call only advances generation and clears flags.
     */
    public final synchronized void reset() {
        KeyedRunner.clearKey(this);
        state.target = "";
        state.pendingByte = -1;
        state.suppressed = false;
        this.sessionStart = 0L;
        ++this.generation;
        this.active = false;
        this.responseDone = false;
        this.committed = false;
        this.responsePending = false;
        // Removes every pending main-thread runnable, including status, transcript and timeout
        // tasks from earlier connections.
        this.mainHandler.removeCallbacksAndMessages(null);
        this.releaseRecorder();
        if (this.audioBuffer != null) {
            this.audioBuffer.chunks.clear();
            this.audioBuffer.queuedBytes = 0;
            this.audioBuffer.readOffset = 0;
            this.audioBuffer.writtenFrames = 0L;
            this.audioBuffer.itemId = "";
            this.audioBuffer.drained = false;
            this.audioBuffer.completed = false;
            this.audioBuffer.receiving = false;
            this.audioBuffer.started = false;
        }

        // The buffer is emptied before it is dropped, so a thread still holding it sees no queued
        // audio.
        this.audioBuffer = null;
        this.outputReady = false;
        this.seenKeys.clear();
        this.currentItemId = "";
        this.lastCancelTime = 0L;
        if (this.player != null) {
            try {
                this.player.pause();
                this.player.flush();
            } catch (Exception ignored) {
            }

            this.player.release();
            this.player = null;
        }

        if (this.focusRequest != null) {
            this.audioManager.abandonAudioFocusRequest(this.focusRequest);
            this.focusRequest = null;
            // Routing is restored only if this session changed the mode and the mode is still 3.
            // The saved device is passed to A0.D_2.n, or the device is cleared when none was
            // saved.
            if (this.audioModeSet && this.audioManager.getMode() == 3) {
                if (this.communicationDeviceSet) {
                    if (Build.VERSION.SDK_INT >= 31) {
                        if (this.communicationDevice != null) {
                            A0.D_2.n(this.audioManager, this.communicationDevice);
                        } else {
                            this.audioManager.clearCommunicationDevice();
                        }
                    } else {
                        this.audioManager.setSpeakerphoneOn(this.savedSpeakerphone);
                    }
                }

                this.audioManager.setMode(this.savedAudioMode);
            }
        }

        C2.g_2 connection = this.socket;
        this.socket = null;
        this.callback = null;
        if (connection != null) {
            // Closes with code 1000 and reason "finished", then passes the connection to a task on
            // the client's executor instead of handling it on the caller's thread.
            connection.b(1000, "finished");
            ExecutorService executor = this.client.a.c();
            ((ThreadPoolExecutor) executor).execute(new MultiTaskRunnable(7, connection));
        }
    }

    /**
     * Advances inputGeneration before stopping, so the input thread's value is already stale. Stop
     * failures are ignored, so the effects and the recorder are still released, effects first.
     */
    public final synchronized void releaseRecorder() {
        ++this.inputGeneration;
        if (this.recorder != null) {
            try {
                this.recorder.stop();
            } catch (Exception ignored) {
            }
        }

        AudioEffect effect;
        if (this.echoCanceler != null) {
            effect = this.echoCanceler;
            effect.release();
            this.echoCanceler = null;
        }

        if (this.noiseSuppressor != null) {
            effect = this.noiseSuppressor;
            effect.release();
            this.noiseSuppressor = null;
        }

        if (this.recorder != null) {
            AudioRecord activeRecorder = this.recorder;
            activeRecorder.release();
            this.recorder = null;
        }

    }
}
