/*
 * Stand-in (stubs/) for Alibaba Cloud DashScope's multimodal-generation endpoint as the app calls
 * it with the Qwen key: qwen3-tts-flash text to speech and qwen3-asr-flash speech recognition, and
 * for the result storage (dashscope-result-*.oss-cn-beijing.aliyuncs.com) that TTS audio is
 * fetched from. Speech is made by Debian's espeak-ng from the requested text; recognition runs
 * Debian's pocketsphinx (US English model) on the uploaded 16 kHz mono WAV. Answers and errors
 * use the service's shapes: output.audio.url for TTS, output.choices[0].message.content[0].text
 * for recognition, {"code","message"} for errors.
 */
package com.briveren.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

final class DashScopeRoute implements StandInServer.Route {
    static final String PATH = "/api/v1/services/aigc/multimodal-generation/generation";
    /** Path of made audio on the result host; the id query names one clip. */
    static final String AUDIO_PATH = "/stand-in/tts.wav";
    private static final String AUDIO_HOST = "https://dashscope-result-bj.oss-cn-beijing.aliyuncs.com";

    /** Made clips by id, the oldest dropped past 32. */
    private final Map<String, byte[]> clips = new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            // Drops the oldest clip once 33 are held, so a URL can answer 404 long before the
            // expires_at it was handed out with, unlike the real storage, which serves the clip
            // until then.
            return size() > 32;
        }
    };

    @Override public MockResponse answer(RecordedRequest request) throws Exception {
        String key = StandInServer.bearer(request);
        if (key.isEmpty()) return error(401, "InvalidApiKey", "No API-key provided.");
        // Any other non-empty key is accepted, unlike DashScope, which rejects keys it did not
        // issue.
        if (key.equals("bad-key")) return error(401, "InvalidApiKey", "Invalid API-key provided.");
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        String model = body.optString("model");
        JSONObject input = body.optJSONObject("input");
        if (input == null) return error(400, "InvalidParameter", "Required parameter(s) missing or invalid: input");
        if (model.startsWith("qwen3-tts")) return speech(input.optString("text").trim());
        if (model.startsWith("qwen3-asr")) return recognition(input.optJSONArray("messages"));
        return error(400, "InvalidParameter", "Model not exist.");
    }

    /** Serves a clip made by speech(), as the result storage does. */
    MockResponse audio(RecordedRequest request) {
        String id = request.getRequestUrl().queryParameter("id");
        byte[] wav;
        synchronized (clips) {
            wav = id == null ? null : clips.get(id);
        }
        if (wav == null) return new MockResponse().setResponseCode(404);
        return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(wav));
    }

    private MockResponse speech(String text) throws Exception {
        if (text.isEmpty()) return error(400, "InvalidParameter", "The input text is empty.");
        File wav = File.createTempFile("stand-in-tts-", ".wav");
        try {
            // Every text is spoken by espeak-ng's US English voice and any voice named in the
            // request is ignored, unlike qwen3-tts-flash, which speaks with the voice it is given.
            run("espeak-ng", "-v", "en-us", "-w", wav.getPath(), text);
            String id = UUID.randomUUID().toString();
            synchronized (clips) {
                clips.put(id, Files.readAllBytes(wav.toPath()));
            }
            JSONObject audio = new JSONObject().put("id", "audio_" + id).put("data", "")
                    .put("url", AUDIO_HOST + AUDIO_PATH + "?id=" + id)
                    .put("expires_at", System.currentTimeMillis() / 1000 + 86400);
            return StandInServer.json(200, new JSONObject().put("request_id", UUID.randomUUID().toString())
                    .put("output", new JSONObject().put("finish_reason", "stop").put("audio", audio))
                    .put("usage", new JSONObject().put("characters", text.length())));
        } finally {
            wav.delete();
        }
    }

    private MockResponse recognition(JSONArray messages) throws Exception {
        String audio = "";
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONArray content = messages.getJSONObject(i).optJSONArray("content");
            for (int j = 0; content != null && j < content.length(); j++) {
                String value = content.getJSONObject(j).optString("audio");
                if (!value.isEmpty()) audio = value;
            }
        }
        int comma = audio.indexOf(',');
        // Only an inline data URL is taken, unlike DashScope, which also fetches the audio from an
        // ordinary URL.
        if (!audio.startsWith("data:") || comma < 0) return error(400, "InvalidParameter", "The audio is missing or not a data URL.");
        byte[] wav = Base64.getDecoder().decode(audio.substring(comma + 1));
        if (wav.length < 44 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            return error(400, "InvalidParameter", "The audio format is not supported.");
        }
        File file = File.createTempFile("stand-in-asr-", ".wav");
        try {
            Files.write(file.toPath(), wav);
            String text = run("pocketsphinx_continuous", "-infile", file.getPath(), "-logfn", "/dev/null")
                    .replaceAll("\\s+", " ").trim();
            // The language is always reported as English, since pocketsphinx's US English model
            // hears every clip whatever was spoken.
            JSONObject message = new JSONObject().put("role", "assistant")
                    .put("content", new JSONArray().put(new JSONObject().put("text", text)))
                    .put("annotations", new JSONArray().put(new JSONObject().put("type", "audio_info").put("language", "en")));
            return StandInServer.json(200, new JSONObject().put("request_id", UUID.randomUUID().toString())
                    .put("output", new JSONObject().put("choices", new JSONArray()
                            .put(new JSONObject().put("finish_reason", "stop").put("message", message))))
                    .put("usage", new JSONObject().put("seconds", (wav.length - 44) / 32000)));
        } finally {
            file.delete();
        }
    }

    /** Runs a tool and returns its standard output; a failure becomes the route's 500. */
    private static String run(String... command) throws Exception {
        File out = File.createTempFile("stand-in-out-", ".txt");
        try {
            Process process = new ProcessBuilder(command).redirectOutput(out)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException(command[0] + " timed out");
            }
            if (process.exitValue() != 0) throw new IOException(command[0] + " exited with " + process.exitValue());
            return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        } finally {
            out.delete();
        }
    }

    /** DashScope's own error shape, unlike the chat-completions one. */
    private static MockResponse error(int status, String code, String message) throws Exception {
        return StandInServer.json(status, new JSONObject().put("code", code).put("message", message)
                .put("request_id", UUID.randomUUID().toString()));
    }
}
