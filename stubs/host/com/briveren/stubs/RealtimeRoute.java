/*
 * Stand-in (stubs/) for the Qwen-Omni-Realtime WebSocket,
 * wss://<workspace>.cn-beijing.maas.aliyuncs.com/api-ws/v1/realtime?model=…, in the event shapes
 * that RealtimeProtocol builds and RealtimeConversation reads. The handshake checks the bearer key
 * ("bad-key" gets a 401). The learner's appended 16 kHz audio is watched for speech by its
 * loudness; once it has been quiet for the configured silence, Debian's pocketsphinx transcribes
 * it, and a reply computed from that transcript is streamed as subtitle deltas and 24 kHz audio
 * deltas made by espeak-ng (resampled by sox), then the done events. response.cancel, or new
 * speech, stops a reply.
 */
package com.briveren.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP route checks the bearer key and the model query, then upgrades the connection to a
 * WebSocket whose Session holds that connection's turn state. Audio is accepted only after a
 * session.update and is scored by RMS loudness, with 300 ms kept from before the speech starts.
 * When the quiet run reaches silenceMs at 32 bytes per ms (900 ms is 28,800 bytes), the turn is
 * committed and passed to one worker thread. That thread transcribes the audio and streams the
 * reply in 100 ms chunks, one every 50 ms. Clearing the volatile replying id cancels the reply at
 * its next chunk, and closing or failure shuts the worker down.
 */
final class RealtimeRoute implements StandInServer.Route {
    @Override public MockResponse answer(RecordedRequest request) {
        String key = StandInServer.bearer(request);
        if (key.isEmpty() || key.equals("bad-key")) return StandInServer.error(401, "InvalidApiKey", "Invalid API-key provided.");
        String model = request.getRequestUrl().queryParameter("model");
        if (model == null || model.isEmpty()) return StandInServer.error(400, "InvalidParameter", "model is required");
        return new MockResponse().withWebSocketUpgrade(new Session(model));
    }

    /** One connection. Events arrive one at a time on the server's reader thread. */
    private static final class Session extends WebSocketListener {
        private static final int LOUD = 500;         // RMS of 16-bit samples that counts as speech
        private static final int BYTES_PER_MS = 32;  // 16 kHz mono 16-bit

        private final String model;
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        private final AtomicInteger items = new AtomicInteger();
        private final ArrayDeque<byte[]> preroll = new ArrayDeque<>();
        private final ByteArrayOutputStream speech = new ByteArrayOutputStream();
        private WebSocket socket;
        private int silenceMs = 900;
        private boolean configured;
        private boolean speaking;
        private int quietBytes;
        private long heardBytes;
        private String item = "";
        /** The reply being streamed, or "" when none; clearing it stops the stream. */
        private volatile String replying = "";

        Session(String model) {
            this.model = model;
        }

        @Override public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            try {
                send(event("session.created").put("session", new JSONObject().put("id", "sess_" + UUID.randomUUID()).put("model", model)));
            } catch (JSONException e) {
                webSocket.close(1011, "stand-in error");
            }
        }

        @Override public void onMessage(WebSocket webSocket, String text) {
            try {
                handle(new JSONObject(text));
            } catch (Exception e) {
                try {
                    send(error("invalid_request_error", "unreadable event: " + e));
                } catch (JSONException ignored) {
                }
            }
        }

        private void handle(JSONObject event) throws JSONException {
            switch (event.optString("type")) {
                case "session.update" -> {
                    JSONObject session = event.getJSONObject("session");
                    JSONObject turns = session.optJSONObject("turn_detection");
                    if (turns != null) silenceMs = turns.optInt("silence_duration_ms", silenceMs);
                    configured = true;
                    send(event("session.updated").put("session", session.put("model", model)));
                }
                case "input_audio_buffer.append" -> {
                    if (!configured) send(error("invalid_request_error", "session.update must come first"));
                    else listen(Base64.getDecoder().decode(event.getString("audio")));
                }
                case "input_audio_buffer.clear" -> {
                    speaking = false;
                    speech.reset();
                    preroll.clear();
                    send(event("input_audio_buffer.cleared"));
                }
                case "response.cancel" -> {
                    if (replying.isEmpty()) send(error("response_cancel_not_active", "Cancellation failed: no active response found"));
                    replying = "";
                }
                default -> send(error("invalid_request_error", "unknown event type " + event.optString("type")));
            }
        }

        @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            replying = "";
            worker.shutdownNow();
            webSocket.close(1000, null);
        }

        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            replying = "";
            worker.shutdownNow();
        }

        /** Server-side turn detection: speech starts with a loud chunk and ends after the configured silence. */
        private void listen(byte[] pcm) throws JSONException {
            boolean loud = rms(pcm) > LOUD;
            heardBytes += pcm.length;
            if (!speaking && loud) {
                speaking = true;
                quietBytes = 0;
                item = "item_" + items.incrementAndGet();
                speech.reset();
                for (byte[] earlier : preroll) speech.writeBytes(earlier);
                // New speech stops a reply that is still streaming.
                replying = "";
                send(event("input_audio_buffer.speech_started").put("item_id", item).put("audio_start_ms", (heardBytes - pcm.length) / BYTES_PER_MS));
            }
            if (!speaking) {
                // Keeps 300 ms before the onset, so the first sound is not cut off.
                preroll.addLast(pcm);
                int kept = 0;
                for (byte[] earlier : preroll) kept += earlier.length;
                while (kept > 300 * BYTES_PER_MS) kept -= preroll.removeFirst().length;
                return;
            }
            speech.writeBytes(pcm);
            quietBytes = loud ? 0 : quietBytes + pcm.length;
            if (quietBytes < silenceMs * BYTES_PER_MS) return;
            speaking = false;
            preroll.clear();
            String said = item;
            byte[] audio = speech.toByteArray();
            send(event("input_audio_buffer.speech_stopped").put("item_id", said).put("audio_end_ms", heardBytes / BYTES_PER_MS));
            send(event("input_audio_buffer.committed").put("item_id", said));
            worker.execute(() -> answer(said, audio));
        }

        private void answer(String said, byte[] audio) {
            try {
                answer(said, transcribed(audio));
            } catch (JSONException ignored) {
                // Only an event that cannot be built lands here; the connection stays open.
            }
        }

        private static String transcribed(byte[] audio) {
            try {
                return transcribe(audio);
            } catch (Exception e) {
                return "";
            }
        }

        private void answer(String said, String heard) throws JSONException {
            String reply;
            if (heard.isEmpty()) {
                send(event("conversation.item.input_audio_transcription.failed").put("item_id", said)
                        .put("error", new JSONObject().put("code", "no_speech").put("message", "nothing recognised")));
                reply = "Sorry, I did not catch that. Could you say it again?";
            } else {
                String[] words = heard.split(" ");
                for (int i = 0; i < words.length; i++) {
                    send(event("conversation.item.input_audio_transcription.delta").put("item_id", said).put("delta", (i == 0 ? "" : " ") + words[i]));
                }
                send(event("conversation.item.input_audio_transcription.completed").put("item_id", said).put("transcript", heard));
                reply = "You said " + heard + ". Could you tell me more about that?";
            }
            try {
                reply(reply);
            } catch (Exception e) {
                send(error("server_error", "reply failed: " + e.getMessage()));
            }
        }

        /** Streams the reply at twice real time, subtitles keeping pace with the audio. */
        private void reply(String text) throws Exception {
            String id = "resp_" + UUID.randomUUID();
            String item = "item_" + items.incrementAndGet();
            // qwen3.8 models name their reply events output_audio; the others audio.
            String audio = model.startsWith("qwen3.8-") ? "response.output_audio" : "response.audio";
            replying = id;
            send(event("response.created").put("response", new JSONObject().put("id", id).put("status", "in_progress")));
            byte[] pcm = synthesize(text);
            String[] words = text.split(" ");
            int chunk = 4_800;  // 100 ms at 24 kHz
            int chunks = (pcm.length + chunk - 1) / chunk;
            int sent = 0;
            for (int i = 0; i < chunks; i++) {
                if (!id.equals(replying)) {
                    send(event("response.done").put("response", new JSONObject().put("id", id).put("status", "cancelled")));
                    return;
                }
                for (int due = (i + 1) * words.length / chunks; sent < due; sent++) {
                    send(event(audio + "_transcript.delta").put("response_id", id).put("item_id", item).put("delta", (sent == 0 ? "" : " ") + words[sent]));
                }
                byte[] part = Arrays.copyOfRange(pcm, i * chunk, Math.min(pcm.length, (i + 1) * chunk));
                send(event(audio + ".delta").put("response_id", id).put("item_id", item).put("delta", Base64.getEncoder().encodeToString(part)));
                Thread.sleep(50);
            }
            send(event(audio + ".done").put("response_id", id).put("item_id", item));
            send(event(audio + "_transcript.done").put("response_id", id).put("item_id", item).put("transcript", text));
            send(event("response.done").put("response", new JSONObject().put("id", id).put("status", "completed")));
            if (id.equals(replying)) replying = "";
        }

        private void send(JSONObject event) {
            socket.send(event.toString());
        }
    }

    static JSONObject event(String type) throws JSONException {
        return new JSONObject().put("type", type).put("event_id", "event_" + UUID.randomUUID());
    }

    static JSONObject error(String code, String message) throws JSONException {
        return event("error").put("error", new JSONObject().put("type", "invalid_request_error").put("code", code).put("message", message));
    }

    static double rms(byte[] pcm) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int count = pcm.length / 2;
        for (int i = 0; i < count; i++) {
            double sample = samples.getShort();
            sum += sample * sample;
        }
        return count == 0 ? 0 : Math.sqrt(sum / count);
    }

    /** 16 kHz mono 16-bit PCM to text with pocketsphinx_continuous; "" when nothing is recognised. */
    static String transcribe(byte[] pcm) throws IOException, InterruptedException {
        File wav = File.createTempFile("realtime-", ".wav");
        try {
            Files.write(wav.toPath(), wav(pcm, 16_000));
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return text.trim().replaceAll("\\s+", " ");
        } finally {
            wav.delete();
        }
    }

    /** Text to 24 kHz mono 16-bit little-endian PCM: espeak-ng speaks it, sox resamples it. */
    static byte[] synthesize(String text) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("sh", "-c",
                "espeak-ng --stdout | sox -t wav - -t raw -r 24000 -c 1 -b 16 -e signed-integer -L -")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] pcm = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0 || pcm.length < 2) throw new IOException("espeak-ng/sox failed");
        return Arrays.copyOf(pcm, pcm.length & -2);
    }

    /** A RIFF header for mono 16-bit PCM. */
    static byte[] wav(byte[] pcm, int rate) {
        ByteBuffer out = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        out.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        out.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return out.array();
    }
}
