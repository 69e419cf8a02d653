package com.briveren.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Base64;

import app.ui.net.Endpoints;

import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one live Qwen-Omni-Realtime voice conversation over a WebSocket: the microphone goes out at
 * 16 kHz, replies play at 24 kHz, and states and subtitles reach the listener on the main thread.
 * start and stop both advance generation. Posted tasks, threads and socket events carry the
 * generation they were created under and are dropped once it has moved on, so nothing of a
 * stopped session reaches the listener. Every member that changes the session locks this object,
 * so setup, interruption and teardown never interleave.
 */
final class RealtimeConversation {
    interface Listener {
        void state(String text, boolean ready);

        void transcript(String id, boolean user, String text, boolean finalText);
    }

    private final Context context;
    private final AudioManager audio;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Connects within 12 seconds and then never times out a read, because the socket is quiet
     * between turns; a ping every 20 seconds keeps it alive.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();
    /**
     * Holds the response ids whose playback was interrupted; their later events are dropped. The
     * set is emptied when it reaches 32 entries and also on reset.
     */
    private final HashSet<String> interrupted = new HashSet<>();
    /**
     * Replaced on every start and nulled by reset. Readers copy it into a local first, so a
     * concurrent reset cannot null it between the check and the use.
     */
    private volatile WebSocket socket;
    private Listener listener;
    private AudioRecord recorder;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private AudioTrack player;
    private RealtimePcmBuffer buffer;
    /** Cleared whenever playback is reset or interrupted, and before a new output thread starts. */
    private boolean playing;
    private AudioFocusRequest focus;
    /**
     * The saved fields are a snapshot of the routing taken before startAudio changes it. The two
     * flags record what was actually changed, and reset restores only what they say was set.
     */
    private boolean deviceSet;
    private boolean modeSet;
    private int savedMode;
    private boolean savedSpeaker;
    private AudioDeviceInfo savedDevice;
    /** True from start until reset. */
    private volatile boolean active;
    /** True once audio and microphone run; mute and interrupt wait for it. */
    private volatile boolean ready;
    private volatile boolean muted;
    /**
     * Only while this is true does interruptResponse clear it and possibly send a cancel, so at
     * most one cancel goes out per pending response.
     */
    private volatile boolean responsePending;
    private volatile String response = "";
    /**
     * Odd-byte carry of the current response's audio: the response it belongs to and the byte
     * waiting for its pair, or -1.
     */
    private String carried = "";
    private int carry = -1;
    private volatile long started;
    /** Last sign of a turn: speech, a reply or a mute toggle. Ninety quiet seconds end the session. */
    private volatile long lastTurn;
    /** Last progress of a pending reply. */
    private volatile long lastReply;
    /** Elapsed-realtime of the last cancel event sent, or 0 after reset. */
    private long cancelledAt;
    private String shown = "";
    private volatile int generation;
    /**
     * Advanced both when recording starts and when the recorder is released. Once its recorder is
     * gone, a recording thread's captured value differs from this field.
     */
    private volatile int input;

    /** Keeps only the application context, not the activity. */
    RealtimeConversation(Context context) {
        this.context = context.getApplicationContext();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * reset runs first, so the old socket, audio and queued callbacks are gone and generation has
     * already advanced before this connection captures it. The request is built before anything
     * is reset, so a bad address leaves a running session as it was.
     */
    synchronized void start(RealtimeProfile profile, int topic, Listener listener) {
        Request request = new Request.Builder()
                .url(Endpoints.buildUrl(profile.url()))
                .header("Authorization", "Bearer " + profile.key)
                .build();
        reset();
        this.listener = listener;
        active = true;
        shown = "";
        int session = generation;
        started = lastTurn = SystemClock.elapsedRealtime();
        postState(session, "正在连接千问…");
        main.postDelayed(() -> {
            if (!ready) end(session, "连接超时，请检查网络和实时语音配置");
        }, 25_000);
        socket = client.newWebSocket(request, new Events(session, topic, profile));
    }

    boolean active() {
        return active;
    }

    boolean ready() {
        return ready;
    }

    boolean muted() {
        return muted;
    }

    /** Toggles the microphone; allowed only while the session is active and ready. */
    synchronized void mute() {
        if (!ready || !active) return;
        muted = !muted;
        lastTurn = SystemClock.elapsedRealtime();
        int session = generation;
        if (muted) {
            // Muting releases the recorder and then drops the audio the server has not used yet.
            releaseRecorder();
            send(session, "input_audio_buffer.clear");
            postState(session, "麦克风已静音，点击开启后继续说");
        } else {
            try {
                startRecording(session);
                postState(session, "麦克风已开启，可以继续说");
            } catch (Exception error) {
                postError(session, "麦克风无法重新开启，请结束后重试");
            }
        }
    }

    synchronized void interrupt() {
        interruptResponse(true);
    }

    /** Synchronous and silent: the caller writes its own text. */
    void stop() {
        reset();
    }

    void close() {
        reset();
        // Queued work, such as the delayed cancel of the last socket, still runs.
        client.dispatcher().executorService().shutdown();
    }

    /**
     * Empties the playback queue in place, so the output thread's reference stays valid, pauses
     * and flushes the track, and marks the reply's id so its remaining events are dropped. cancel
     * decides whether the server is asked to stop the reply; a barge-in leaves that to the server.
     */
    private void interruptResponse(boolean cancel) {
        if (!active) return;
        if (buffer != null) buffer.clear();
        playing = false;
        carried = "";
        carry = -1;
        if (!response.isEmpty()) {
            if (interrupted.size() >= 32) interrupted.clear();
            interrupted.add(response);
        }
        if (player != null) {
            try {
                player.pause();
                player.flush();
            } catch (Exception ignored) {
            }
        }
        if (responsePending) {
            responsePending = false;
            if (cancel) {
                cancelledAt = SystemClock.elapsedRealtime();
                send(generation, "response.cancel");
            }
        }
    }

    private void send(int session, String type) {
        try {
            send(session, RealtimeProtocol.event(type));
        } catch (JSONException ignored) {
            // An event that cannot be built is skipped.
        }
    }

    /** Silently drops events of a stale generation and events sent when no socket exists. */
    private void send(int session, JSONObject event) {
        WebSocket connection = socket;
        if (session != generation || connection == null) return;
        // More than 64,000 bytes still waiting means the network cannot keep up.
        if (connection.queueSize() > 64_000 || !connection.send(event.toString())) {
            postError(session, "网络发送延迟过大，连接已停止，请重新开始");
        }
    }

    /** Status text is delivered on the main thread; repeating the shown text does nothing. */
    private void postState(int session, String text) {
        main.post(() -> {
            if (session != generation || listener == null || text.equals(shown)) return;
            shown = text;
            listener.state(text, ready);
        });
    }

    private void postError(int session, String text) {
        main.post(() -> end(session, text));
    }

    /** Empty text is dropped here, so the listener never gets an empty subtitle. */
    private void postTranscript(int session, String id, boolean user, String text, boolean finalText) {
        if (text.isEmpty()) return;
        main.post(() -> {
            if (session == generation && listener != null) listener.transcript(id, user, text, finalText);
        });
    }

    /** Ends the session with a message; only the current, still active session is ended. */
    private void end(int session, String text) {
        Listener ended;
        synchronized (this) {
            if (session != generation || !active) return;
            // The listener is read before reset clears it, so the final text can still be shown.
            ended = listener;
            reset();
        }
        if (ended != null) ended.state(text, false);
    }

    /** Checks every 10 seconds for the session cap, a stalled reply and a long silence. */
    private void watch(int session) {
        main.postDelayed(() -> {
            if (session != generation || !active) return;
            long now = SystemClock.elapsedRealtime();
            if (now - started >= 600_000) {
                end(session, "已完成十分钟练习，连接已结束");
            } else if (responsePending && now - lastReply >= 30_000) {
                end(session, "千问回复等待超时，连接已结束，可重新开始");
            } else if (now - lastTurn >= 90_000) {
                end(session, "长时间没有交流，连接已结束；准备好后可重新开始");
            } else {
                watch(session);
            }
        }, 10_000);
    }

    /**
     * Any failure throws with part of the setup already done, and reset later undoes that part
     * using the saved values and flags.
     */
    private void startAudio(int session) {
        // Saved before anything changes, so reset can put the mode, the speakerphone and the
        // device back.
        savedMode = audio.getMode();
        savedSpeaker = audio.isSpeakerphoneOn();
        deviceSet = false;
        modeSet = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) savedDevice = audio.getCommunicationDevice();
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(change -> {
                    if (change < 0) end(session, "音频被其他应用占用，对话已结束");
                }, main)
                .build();
        // Anything other than a granted request aborts the setup. focus is already stored by
        // then, so reset still abandons it.
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            throw new IllegalStateException();
        }
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        modeSet = true;
        boolean headset = false;
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET -> headset = true;
                default -> {
                }
            }
        }
        // Without a headset the reply plays through the built-in speaker.
        if (!headset) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        deviceSet = audio.setCommunicationDevice(device);
                        break;
                    }
                }
            } else {
                audio.setSpeakerphoneOn(true);
                deviceSet = true;
            }
        }
        // Output is 24 kHz mono 16-bit. The track buffer is at least 9600 bytes, 200 ms of audio.
        int minimum = AudioTrack.getMinBufferSize(24_000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IllegalStateException();
        player = new AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(24_000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(Math.max(minimum, 9_600))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        if (player.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException();
        // Two bytes per mono 16-bit frame.
        buffer = new RealtimePcmBuffer(player.getBufferSizeInFrames() * 2);
        playing = false;
        new Thread(() -> play(session), "briveren-realtime-output").start();
    }

    /**
     * Ignored unless the generation is current, the session is active and the microphone is not
     * muted. Otherwise it needs the microphone permission before opening the recorder.
     */
    private void startRecording(int session) {
        if (session != generation || !active || muted) return;
        if (context.checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException();
        }
        // Capture is 16 kHz mono 16-bit from the voice-communication source. The buffer is at
        // least 6400 bytes, 200 ms of audio.
        int minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IllegalStateException();
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16_000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 6_400));
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException();
        // Echo cancellation and noise suppression are optional. If an effect is unavailable,
        // recording goes on without it.
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                if (echoCanceler != null) echoCanceler.setEnabled(true);
            }
        } catch (Exception ignored) {
        }
        try {
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
                if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
            }
        } catch (Exception ignored) {
        }
        recorder.startRecording();
        // Any state but recording aborts with the recorder still stored; releaseRecorder frees it.
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new IllegalStateException();
        }
        AudioRecord source = recorder;
        int capture = ++input;
        new Thread(() -> record(session, capture, source), "briveren-realtime-input").start();
    }

    /** Streams 960-byte microphone chunks (30 ms) for as long as this capture is the current one. */
    private void record(int session, int capture, AudioRecord source) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        byte[] chunk = new byte[960];
        try {
            while (session == generation && active && capture == input && !muted) {
                int read = source.read(chunk, 0, chunk.length, AudioRecord.READ_BLOCKING);
                // A stop or mute while the read waited drops the chunk.
                if (session != generation || capture != input || muted) return;
                if (read < 0) throw new IllegalStateException();
                if (read == 0) continue;
                synchronized (this) {
                    if (session == generation && capture == input && active && !muted) {
                        send(session, RealtimeProtocol.event("input_audio_buffer.append")
                                .put("audio", Base64.encodeToString(chunk, 0, read, Base64.NO_WRAP)));
                    }
                }
            }
        } catch (Exception error) {
            // A failure caused by a normal stop or mute stays silent.
            if (capture == input && !muted) postError(session, "麦克风输入已中断，请重新开始");
        }
    }

    /**
     * Feeds the track from the playback queue. Playback starts once the queue is primed and the
     * track's buffer is full, and the end of a reply is reported when the track has rendered
     * every queued frame, trailing silence included.
     */
    private void play(int session) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        long lastHead = 0;
        long progressAt = SystemClock.elapsedRealtime();
        try {
            while (session == generation && active) {
                boolean wrote = false;
                synchronized (this) {
                    if (player == null || buffer == null || session != generation || !active) return;
                    RealtimePcmBuffer.Chunk chunk = buffer.next();
                    if (chunk != null && (playing || buffer.primed())) {
                        int bytes = player.write(chunk.pcm, chunk.offset,
                                Math.min(4_800, chunk.pcm.length - chunk.offset), AudioTrack.WRITE_NON_BLOCKING);
                        if (bytes < 0) throw new IllegalStateException();
                        buffer.wrote(bytes);
                        wrote = bytes > 0;
                        if (!playing && (buffer.writtenFrames() >= player.getBufferSizeInFrames() || bytes == 0)) {
                            player.play();
                            playing = true;
                        }
                    }
                    long head = Integer.toUnsignedLong(player.getPlaybackHeadPosition());
                    long now = SystemClock.elapsedRealtime();
                    if (head != lastHead || wrote || !buffer.pending()) {
                        lastHead = head;
                        progressAt = now;
                    }
                    // Eight seconds without progress while audio is still pending.
                    if (playing && buffer.pending() && (buffer.queuedBytes() > 0 || head < buffer.writtenFrames())
                            && now - progressAt > 8_000) {
                        postError(session, "音频输出长时间没有进展，请检查耳机连接后重新开始");
                        return;
                    }
                    if (!responsePending && buffer.completed(head)) {
                        lastTurn = now;
                        postState(session, muted ? "麦克风已静音" : "你可以继续说，或直接打断");
                    }
                }
                if (!wrote) Thread.sleep(10);
            }
        } catch (Exception error) {
            postError(session, "语音播放已中断，请重新开始");
        }
    }

    /**
     * Tears down in a fixed order. Main-thread callbacks go first, so no queued work runs against
     * half-freed state. Then come the recorder, the queue, the player, audio focus and routing,
     * and last the socket. Each step checks for null, so a repeated call only advances generation.
     */
    private synchronized void reset() {
        generation++;
        active = false;
        ready = false;
        muted = false;
        responsePending = false;
        main.removeCallbacksAndMessages(null);
        releaseRecorder();
        // The queue is emptied before it is dropped, so a thread still holding it sees no audio.
        if (buffer != null) buffer.clear();
        buffer = null;
        playing = false;
        carried = "";
        carry = -1;
        interrupted.clear();
        response = "";
        cancelledAt = 0;
        if (player != null) {
            try {
                player.pause();
                player.flush();
            } catch (Exception ignored) {
            }
            player.release();
            player = null;
        }
        if (focus != null) {
            audio.abandonAudioFocusRequest(focus);
            focus = null;
            // Routing is restored only if this session changed the mode and it is still in
            // communication mode.
            if (modeSet && audio.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                if (deviceSet) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (savedDevice != null) audio.setCommunicationDevice(savedDevice);
                        else audio.clearCommunicationDevice();
                    } else {
                        audio.setSpeakerphoneOn(savedSpeaker);
                    }
                }
                audio.setMode(savedMode);
            }
        }
        WebSocket connection = socket;
        socket = null;
        listener = null;
        if (connection != null) {
            // Closes with code 1000, then cancels a second later on the client's executor, so a
            // server that never answers the close cannot keep the connection open.
            connection.close(1000, "finished");
            client.dispatcher().executorService().execute(() -> {
                try {
                    Thread.sleep(1_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                connection.cancel();
            });
        }
    }

    /**
     * Advances input before stopping, so the input thread's value is already stale. Stop failures
     * are ignored, so the effects and the recorder are still released, effects first.
     */
    private void releaseRecorder() {
        ++input;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception ignored) {
            }
        }
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /** Whether a reply was interrupted; an empty id is never filtered. */
    private boolean interrupted(String id) {
        return !id.isEmpty() && interrupted.contains(id);
    }

    /** An empty id matches whichever response is current. */
    private boolean current(String id) {
        return !carried.isEmpty() && (id.isEmpty() || id.equals(carried));
    }

    /**
     * Passes audio on in whole 2-byte frames, only for the current response; an odd trailing byte
     * is carried to the next delta. With no carried byte, 5 bytes give 4 and keep the fifth.
     */
    private byte[] frames(String id, byte[] bytes) {
        if (!current(id)) return new byte[0];
        int total = bytes.length + (carry >= 0 ? 1 : 0);
        byte[] pcm = new byte[total & -2];
        int offset = 0;
        if (carry >= 0 && pcm.length > 0) {
            pcm[0] = (byte) carry;
            offset = 1;
        }
        System.arraycopy(bytes, 0, pcm, offset, pcm.length - offset);
        carry = (total & 1) != 0 ? bytes[bytes.length - 1] & 255 : -1;
        return pcm;
    }

    /** A response's audio is complete unless an odd byte of it is still waiting. */
    private boolean complete(String id) {
        return !current(id) || carry < 0;
    }

    /**
     * Reads the events of one connection. Every event is handled under the conversation's lock and
     * dropped once this connection's generation is no longer current. Setup is ordered:
     * session.created sends the configuration once, and only a later session.updated starts audio
     * and recording.
     */
    private final class Events extends WebSocketListener {
        private final int session;
        private final int topic;
        private final RealtimeProfile profile;
        /** Set once the configuration has been sent; session.updated is ignored until then. */
        private boolean configured;

        Events(int session, int topic, RealtimeProfile profile) {
            this.session = session;
            this.topic = topic;
            this.profile = profile;
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
            synchronized (RealtimeConversation.this) {
                if (session != generation || !active) return;
                try {
                    // Messages over 1,500,000 characters are refused before parsing.
                    if (message.length() > 1_500_000) throw new IllegalArgumentException();
                    handle(socket, new JSONObject(message));
                } catch (Exception error) {
                    postError(session, "实时服务返回的音频或事件无法读取，请重新开始");
                }
            }
        }

        /** A refused handshake reports its HTTP status; a dropped connection the generic text. */
        @Override
        public void onFailure(WebSocket socket, Throwable error, Response response) {
            postError(session, RealtimeProtocol.safeError(response == null ? 0 : response.code(), ""));
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            postError(session, RealtimeProtocol.safeError(0, ""));
        }

        private void handle(WebSocket socket, JSONObject event) throws Exception {
            String id = event.optString("response_id");
            long now = SystemClock.elapsedRealtime();
            switch (event.optString("type")) {
                case "session.created" -> {
                    if (!configured) {
                        // A failed send is reported, and a repeated session.created does not
                        // retry.
                        configured = true;
                        if (!socket.send(RealtimeProtocol.configure(topic, profile.model, profile.voice).toString())) {
                            postError(session, "会话配置未能发送，请重新开始");
                        }
                    }
                }
                case "session.updated" -> {
                    // ready makes the audio start run at most once.
                    if (configured && !ready) {
                        ready = true;
                        try {
                            startAudio(session);
                            startRecording(session);
                        } catch (Exception error) {
                            postError(session, "麦克风或音频无法启动，请结束其他通话并检查权限");
                            return;
                        }
                        postState(session, "已连接，直接用英语开始说话");
                        watch(session);
                    }
                }
                case "input_audio_buffer.speech_started" -> {
                    // The learner talks over the reply: it stops playing here, and the server
                    // drops it itself.
                    lastTurn = now;
                    interruptResponse(false);
                    postState(session, "正在听你说…");
                }
                case "input_audio_buffer.speech_stopped" -> {
                    lastTurn = now;
                    postState(session, "正在思考…");
                }
                case "response.created" -> {
                    // The response id is the target of the later audio and subtitle events.
                    JSONObject created = event.optJSONObject("response");
                    response = created == null ? "" : created.optString("id");
                    if (buffer != null) buffer.begin(response);
                    if (!response.equals(carried)) {
                        carried = response;
                        carry = -1;
                    }
                    responsePending = true;
                    lastReply = lastTurn = now;
                }
                case "response.audio.delta", "response.output_audio.delta" -> {
                    if (interrupted(id)) return;
                    String encoded = event.optString("delta");
                    // 640,000 Base64 characters decode to at most 480,000 bytes, the queue's cap.
                    if (encoded.length() > 640_000) throw new IllegalArgumentException();
                    byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                    if (bytes.length == 0) return;
                    byte[] pcm = frames(id, bytes);
                    lastReply = now;
                    if (pcm.length == 0) return;
                    // A missing queue or a refused write ends the conversation rather than
                    // silently dropping audio.
                    if (buffer == null || !buffer.append(id, pcm)) {
                        postError(session, "播放跟不上网络，请重新开始对话");
                        return;
                    }
                    lastTurn = now;
                    postState(session, "千问正在说…");
                }
                case "response.audio.done", "response.output_audio.done" -> {
                    if (interrupted(id)) return;
                    if (!complete(id)) {
                        postError(session, "本次语音缺少最后一个采样字节，请重新开始对话");
                        return;
                    }
                    if (buffer != null) buffer.finish(id);
                }
                case "response.audio_transcript.delta", "response.output_audio_transcript.delta",
                        "response.text.delta" -> {
                    // Assistant text falls back to the current response id without an item_id.
                    if (!interrupted(id)) {
                        postTranscript(session, event.optString("item_id", response), false,
                                event.optString("delta"), false);
                    }
                }
                case "response.audio_transcript.done", "response.output_audio_transcript.done",
                        "response.text.done" -> {
                    if (!interrupted(id)) {
                        postTranscript(session, event.optString("item_id", response), false,
                                event.optString("transcript", event.optString("text")), true);
                    }
                }
                // The learner's subtitles are never filtered and use item_id with no fallback.
                case "conversation.item.input_audio_transcription.delta" -> postTranscript(session,
                        event.optString("item_id"), true, event.optString("delta"), false);
                case "conversation.item.input_audio_transcription.completed" -> postTranscript(session,
                        event.optString("item_id"), true, event.optString("transcript"), true);
                case "conversation.item.input_audio_transcription.failed" -> postState(session,
                        "字幕未能识别，仍可继续语音对话");
                case "response.done" -> {
                    // response.done carries its id inside the response object.
                    JSONObject done = event.optJSONObject("response");
                    String finished = done == null ? "" : done.optString("id");
                    if (interrupted(finished)) return;
                    if (finished.equals(response)) {
                        if (!complete(finished)) {
                            postError(session, "本次语音数据不完整，请重新开始对话");
                            return;
                        }
                        responsePending = false;
                        if (buffer != null) buffer.finish(finished);
                    }
                    lastTurn = now;
                    // Without audio left to play the end is reported here; otherwise the
                    // playback thread reports it.
                    if (finished.equals(response) && (buffer == null || !buffer.pending())) {
                        postState(session, muted ? "麦克风已静音" : "本次回复没有音频，可继续说或重新开始对话");
                    }
                    if (done != null && "failed".equals(done.optString("status"))) {
                        postError(session, "模型未完成回复，请核对模型权限后重新开始");
                    }
                }
                case "error" -> {
                    JSONObject error = event.optJSONObject("error");
                    String code = error == null ? "" : error.optString("code").toLowerCase(Locale.ROOT);
                    String text = error == null ? "" : error.optString("message").toLowerCase(Locale.ROOT);
                    // A cancel error within 5 seconds of our own cancel only means the reply had
                    // already ended.
                    if (now - cancelledAt < 5_000 && (code.contains("cancel") || text.contains("cancel")
                            && (text.contains("no active") || text.contains("no response") || text.contains("no ongoing")))) {
                        return;
                    }
                    postError(session, RealtimeProtocol.safeError(0, code));
                }
                default -> {
                }
            }
        }
    }
}
