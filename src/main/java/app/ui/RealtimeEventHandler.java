/*
 * Reads the JSON events of one realtime voice conversation and drives RealtimeSession from them.
 * Every event is handled while holding the session's monitor and is dropped when this handler's
 * generation no longer matches the session's or the session is inactive, so events from a replaced
 * connection cannot touch the current one. Setup is ordered: session.created sends the session
 * configuration once, and only a later session.updated starts audio and recording. Audio deltas
 * are decoded, filtered through the session state and written to the audio buffer, and done events
 * mark the stream and buffer as ended.
 */
package app.ui;

import android.os.SystemClock;
import android.util.Base64;

import java.util.Locale;

import org.json.JSONObject;

import app.net.RealtimeConnection;

public final class RealtimeEventHandler {
    public final RealtimeSession session;
    public final int generation;
    public final int mode;
    public final AppHub settings;
    /**
     * Set once the configuration has been sent. session.updated is ignored until then, and a
     * repeated session.created does not send again.
     */
    public boolean configSent;

    public RealtimeEventHandler(RealtimeSession session, int generation, int mode, AppHub settings) {
        this.session = session;
        this.generation = generation;
        this.mode = mode;
        this.settings = settings;
    }

    public final void onServerEvent(RealtimeConnection connection, String message) {
        synchronized (this.session) {
            if (this.generation != RealtimeSession.getGeneration(this.session) || !RealtimeSession.isActive(this.session)) return;
            try {
                // Messages over 1,500,000 characters are refused before parsing; the exception
                // lands in the catch below and reports the generic unreadable-event error.
                if (message.length() > 1_500_000) throw new IllegalArgumentException();
                JSONObject event = new JSONObject(message);
                switch (event.optString("type")) {
                    case "session.created" -> {
                        if (!this.configSent) {
                            this.configSent = true;
                            // A failed send reports an error but configSent stays true, so a later
                            // session.created does not retry.
                            if (!connection.send(LingoHelpers.buildRealtimeSessionUpdate(this.mode, (String) this.settings.secondary, (String) this.settings.extra).toString())) {
                                RealtimeSession.notifyError(this.session, this.generation, "会话配置未能发送，请重新开始");
                            }
                        }
                    }
                    case "session.updated" -> {
                        // isResponseDone and markResponseDone make the audio start run at most
                        // once, even if session.updated arrives again.
                        if (this.configSent && !RealtimeSession.isResponseDone(this.session)) {
                            RealtimeSession.markResponseDone(this.session);
                            try {
                                RealtimeSession.startAudioSession(this.session, this.generation);
                                RealtimeSession.beginRecording(this.session, this.generation);
                            } catch (Exception ignored) {
                                RealtimeSession.notifyError(this.session, this.generation, "麦克风或音频无法启动，请结束其他通话并检查权限");
                                return;
                            }
                            RealtimeSession.notifyStatus(this.session, this.generation, "已连接，直接用英语开始说话");
                            RealtimeSession.scheduleTimeout(this.session, this.generation);
                        }
                    }
                    case "input_audio_buffer.speech_started" -> {
                        // Both speech events refresh connectStartTime; only the start event also
                        // calls interrupt on the session.
                        this.session.connectStartTime = SystemClock.elapsedRealtime();
                        RealtimeSession.interrupt(this.session);
                        RealtimeSession.notifyStatus(this.session, this.generation, "正在听你说…");
                    }
                    case "input_audio_buffer.speech_stopped" -> {
                        this.session.connectStartTime = SystemClock.elapsedRealtime();
                        RealtimeSession.notifyStatus(this.session, this.generation, "正在思考…");
                    }
                    case "response.created" -> {
                        // A response without an id gives the empty string. That id becomes the
                        // current item id and is handed to the audio buffer and the session state
                        // as their target, so later deltas can be matched to this response.
                        RealtimeSession.setCurrentItemId(this.session, event.optJSONObject("response") == null ? "" : event.getJSONObject("response").optString("id"));
                        if (RealtimeSession.getAudioBuffer(this.session) != null) RealtimeSession.getAudioBuffer(this.session).setSource(RealtimeSession.getCurrentItemId(this.session));
                        this.session.state.setTarget(RealtimeSession.getCurrentItemId(this.session));
                        this.session.responsePending = true;
                        // The chained assignment gives sessionStart and connectStartTime the same
                        // instant.
                        this.session.sessionStart = this.session.connectStartTime = SystemClock.elapsedRealtime();
                    }
                    case "response.audio.delta", "response.output_audio.delta" -> {
                        // Deltas for a response id for which hasSeenKey is true are dropped before
                        // decoding.
                        if (RealtimeSession.hasSeenKey(this.session, event.optString("response_id"))) return;
                        String encoded = event.optString("delta");
                        // The base64 text is capped at 640,000 characters, which decodes to at
                        // most 480,000 bytes (4 characters per 3 bytes).
                        if (encoded.length() > 640_000) throw new IllegalArgumentException();
                        byte[] bytes = Base64.decode(encoded, 0);
                        if (bytes.length == 0) return;
                        // filterBytes may return fewer bytes than it was given. An empty result
                        // still refreshes sessionStart but writes nothing and shows no status.
                        byte[] audio = this.session.state.filterBytes(event.optString("response_id"), bytes);
                        this.session.sessionStart = SystemClock.elapsedRealtime();
                        if (audio.length == 0) return;
                        // A missing buffer or a refused write ends the conversation with an error
                        // rather than silently dropping audio.
                        if (RealtimeSession.getAudioBuffer(this.session) == null || !RealtimeSession.getAudioBuffer(this.session).write(event.optString("response_id"), audio)) {
                            RealtimeSession.notifyError(this.session, this.generation, "播放跟不上网络，请重新开始对话");
                            return;
                        }
                        this.session.connectStartTime = SystemClock.elapsedRealtime();
                        RealtimeSession.notifyStatus(this.session, this.generation, "千问正在说…");
                    }
                    case "response.audio.done", "response.output_audio.done" -> {
                        if (!RealtimeSession.hasSeenKey(this.session, event.optString("response_id"))) {
                            var state = this.session.state;
                            String responseId = event.optString("response_id");
                            // When the state tracks no response or a different one there is
                            // nothing to check and the stream counts as complete. An empty
                            // incoming id matches whatever id the state tracks.
                            boolean complete = false;
                            // the stream only counts as complete when no partial sample byte is left over
                            if (!((String) state.responseId).isEmpty() && (responseId.isEmpty() || responseId.equals((String) state.responseId))) {
                                if (state.pendingByte < 0) {
                                    state.complete = true;
                                    complete = true;
                                }
                            } else {
                                complete = true;
                            }
                            if (!complete) {
                                RealtimeSession.notifyError(this.session, this.generation, "本次语音缺少最后一个采样字节，请重新开始对话");
                                return;
                            }
                        }
                        if (!RealtimeSession.hasSeenKey(this.session, event.optString("response_id")) && RealtimeSession.getAudioBuffer(this.session) != null) {
                            var buffer = RealtimeSession.getAudioBuffer(this.session);
                            String responseId = event.optString("response_id");
                            // The buffer is ended only once and only for its own response, an
                            // empty incoming id matching any. If it is already playing, one
                            // zero-filled chunk of bufferSize bytes is queued, e.g. 4096 zero
                            // bytes for a bufferSize of 4096.
                            if (!buffer.responseId.isEmpty() && (responseId.isEmpty() || buffer.responseId.equals(responseId)) && !buffer.ended) {
                                buffer.ended = true;
                                if (buffer.playing) {
                                    buffer.enqueue(new byte[buffer.bufferSize]);
                                }
                            }
                        }
                    }
                    case "response.audio_transcript.delta", "response.output_audio_transcript.delta", "response.text.delta" -> {
                        if (!RealtimeSession.hasSeenKey(this.session, event.optString("response_id"))) {
                            // The first flag is true only for input-audio transcription events and
                            // the last flag only for done or completed events; assistant text
                            // falls back to the current item id when the event has no item_id.
                            RealtimeSession.postTranscript(this.session, this.generation, event.optString("item_id", RealtimeSession.getCurrentItemId(this.session)), false, event.optString("delta"), false);
                        }
                    }
                    case "response.audio_transcript.done", "response.output_audio_transcript.done", "response.text.done" -> {
                        if (!RealtimeSession.hasSeenKey(this.session, event.optString("response_id"))) {
                            RealtimeSession.postTranscript(this.session, this.generation, event.optString("item_id", RealtimeSession.getCurrentItemId(this.session)), false, event.optString("transcript", event.optString("text")), true);
                        }
                    }
                    // User transcription events are not filtered by hasSeenKey and use item_id
                    // with no fallback.
                    case "conversation.item.input_audio_transcription.delta" -> RealtimeSession.postTranscript(this.session, this.generation, event.optString("item_id"), true, event.optString("delta"), false);
                    case "conversation.item.input_audio_transcription.completed" -> RealtimeSession.postTranscript(this.session, this.generation, event.optString("item_id"), true, event.optString("transcript"), true);
                    case "conversation.item.input_audio_transcription.failed" -> RealtimeSession.notifyStatus(this.session, this.generation, "字幕未能识别，仍可继续语音对话");
                    case "response.done" -> {
                        // response.done carries its id inside the response object, not in
                        // response_id, and repeats the completeness check from the audio done
                        // event against that id.
                        String responseId = event.optJSONObject("response") == null ? "" : event.getJSONObject("response").optString("id");
                        if (RealtimeSession.hasSeenKey(this.session, responseId)) return;
                        // Only the current response changes state here; done events for other ids
                        // still refresh connectStartTime and can still report a failed status
                        // below.
                        if (responseId.equals(RealtimeSession.getCurrentItemId(this.session))) {
                            var state = this.session.state;
                            boolean complete;
                            if (!((String) state.responseId).isEmpty() && (responseId.isEmpty() || responseId.equals((String) state.responseId))) {
                                if (state.pendingByte >= 0) {
                                    complete = false;
                                } else {
                                    state.complete = true;
                                    complete = true;
                                }
                            } else {
                                complete = true;
                            }
                            if (!complete) {
                                RealtimeSession.notifyError(this.session, this.generation, "本次语音数据不完整，请重新开始对话");
                                return;
                            }
                            // responsePending is cleared only after the completeness check passes.
                            this.session.responsePending = false;
                            if (RealtimeSession.getAudioBuffer(this.session) != null) {
                                var buffer = RealtimeSession.getAudioBuffer(this.session);
                                if (!buffer.responseId.isEmpty() && (responseId.isEmpty() || buffer.responseId.equals(responseId)) && !buffer.ended) {
                                    buffer.ended = true;
                                    if (buffer.playing) {
                                        buffer.enqueue(new byte[buffer.bufferSize]);
                                    }
                                }
                            }
                        }
                        this.session.connectStartTime = SystemClock.elapsedRealtime();
                        // The final status appears only when no buffered audio is left to play;
                        // isCommitted chooses between the muted message and the no-audio message.
                        if (responseId.equals(RealtimeSession.getCurrentItemId(this.session)) && (RealtimeSession.getAudioBuffer(this.session) == null || !RealtimeSession.getAudioBuffer(this.session).hasPendingAudio())) {
                            RealtimeSession.notifyStatus(this.session, this.generation, RealtimeSession.isCommitted(this.session) ? "麦克风已静音" : "本次回复没有音频，可继续说或重新开始对话");
                        }
                        // A failed response status is reported as an error even when a status
                        // message was just shown.
                        if (event.optJSONObject("response") != null && "failed".equals(event.getJSONObject("response").optString("status"))) {
                            RealtimeSession.notifyError(this.session, this.generation, "模型未完成回复，请核对模型权限后重新开始");
                        }
                    }
                    case "error" -> {
                        JSONObject error = event.optJSONObject("error");
                        String code = error == null ? "" : error.optString("code");
                        String message2 = error == null ? "" : error.optString("message").toLowerCase(Locale.ROOT);
                        // Cancel errors within 5,000 ms of the last cancel are ignored: a code
                        // containing "cancel", or a message containing "cancel" together with "no
                        // active", "no response" or "no ongoing". The same error arriving 6,000 ms
                        // after the cancel is reported.
                        if (SystemClock.elapsedRealtime() - RealtimeSession.getLastCancelTime(this.session) < 5000 && (code.toLowerCase(Locale.ROOT).contains("cancel") || message2.contains("cancel") && (message2.contains("no active") || message2.contains("no response") || message2.contains("no ongoing")))) {
                            return;
                        }
                        // Every other error is turned into a user message by realtimeErrorMessage
                        // from its code.
                        RealtimeSession.notifyError(this.session, this.generation, LingoHelpers.realtimeErrorMessage(0, code));
                    }
                }
            } catch (Exception e) {
                // JSON, base64 and size failures from any event all end here with one generic
                // message.
                RealtimeSession.notifyError(this.session, this.generation, "实时服务返回的音频或事件无法读取，请重新开始");
            }
        }
    }
}
