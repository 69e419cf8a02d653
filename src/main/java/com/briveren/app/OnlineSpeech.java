/*
 * submit() cancels any earlier request, takes the current generation as its ticket and runs
 * transcribe() on the executor. transcribe() base64-encodes the whole file into a JSON chat body
 * and registers its connection with the runner so that a cancel can drop it. It then returns the
 * trimmed text of the first content item in the reply. submit() turns every failure into a
 * message, and the ticket is checked again on the main thread before either callback runs.
 */
package com.briveren.app;

import android.util.Base64;

import app.ui.HttpRequestRunner;
import app.ui.net.Endpoints;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a WAV recording to Qwen speech recognition (qwen3-asr-flash) with the user's Qwen key.
 * Requests run one at a time on the runner's executor; cancel() raises the generation and drops
 * the connection, so only the newest request reports, on the main thread.
 */
final class OnlineSpeech {
    /**
     * Exactly one method runs per request that is still current, always on the main thread.
     */
    interface Result {
        void ready(String text);
        void failed(String message);
    }

    private static final String ENDPOINT = "https://dashscope.aliyuncs.com/api/v1/services/aigc/multimodal-generation/generation";

    private final HttpRequestRunner runner = new HttpRequestRunner();

    /** Recognises English speech, for shadowing. */
    void recognize(File wav, String apiKey, Result result) {
        submit(wav, apiKey, "en", result);
    }

    /** Lets the service detect Chinese or English, for voice lookup. */
    void recognizeAuto(File wav, String apiKey, Result result) {
        submit(wav, apiKey, "", result);
    }

    void cancel() {
        runner.cancel();
    }

    /**
     * After this the executor takes no new work, so the object cannot be reused.
     */
    void close() {
        runner.cancel();
        runner.executor.shutdownNow();
    }

    private void submit(File wav, String apiKey, String language, Result result) {
        // The earlier request is cancelled before the ticket is read, so the ticket is the new
        // generation and any older request fails its own ticket check.
        runner.cancel();
        int ticket = runner.generation;
        runner.executor.execute(() -> {
            String text = null, message = null;
            try {
                text = transcribe(wav, apiKey, language, ticket);
            } catch (SocketTimeoutException error) {
                message = "语音识别超时，请检查网络后重试";
            } catch (IOException error) {
                // Messages built in transcribe() begin with 千问 and are shown as they are. Any
                // other IOException, such as a refused connection or the empty exception from a
                // cancelled ticket, gets the generic network text.
                message = error.getMessage() != null && error.getMessage().startsWith("千问")
                        ? error.getMessage() : "无法连接千问语音服务，请检查网络后重试";
            } catch (Exception error) {
                message = "千问语音识别返回内容无法解析，请重试";
            }
            // Effectively final copies are needed because the lambda posted below cannot capture
            // the reassigned locals.
            String heard = text, problem = message;
            runner.mainHandler.post(() -> {
                // A newer submit() or a cancel() raises the generation, so a superseded result is
                // dropped here even if its request completed.
                if (ticket != runner.generation) return;
                if (problem == null) result.ready(heard);
                else result.failed(problem);
            });
        });
    }

    private String transcribe(File wav, String apiKey, String language, int ticket) throws Exception {
        // The whole recording is held in memory as base64, which is about four thirds of the
        // file's size, before anything is sent.
        String audio = "data:audio/wav;base64," + Base64.encodeToString(Files.readAllBytes(wav.toPath()), Base64.NO_WRAP);
        JSONArray messages = new JSONArray()
                .put(new JSONObject().put("role", "system").put("content", new JSONArray().put(new JSONObject().put("text", ""))))
                .put(new JSONObject().put("role", "user").put("content", new JSONArray().put(new JSONObject().put("audio", audio))));
        // Without a language the service detects it.
        JSONObject options = language.isEmpty() ? new JSONObject() : new JSONObject().put("language", language);
        byte[] body = new JSONObject().put("model", "qwen3-asr-flash").put("input", new JSONObject().put("messages", messages))
                .put("parameters", new JSONObject().put("asr_options", options)).toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(Endpoints.buildUrl(ENDPOINT)).openConnection();
        // Publishing the connection lets a cancel() from the main thread disconnect it while this
        // thread is blocked on the network.
        runner.connection = connection;
        try {
            // A request cancelled before it got here stops without sending the recording.
            if (ticket != runner.generation) throw new IOException();
            connection.setConnectTimeout(10000);
            // A read timeout of 50 seconds leaves the service time to process the audio, and
            // expiring it ends in the timeout message in submit().
            connection.setReadTimeout(50000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            // Only status 200 counts as success, so any other 2xx is treated as an error.
            if (status != 200) {
                // The service explains errors in {"code":…,"message":…}; without one the status is shown.
                String detail = "";
                try {
                    detail = new JSONObject(read(connection.getErrorStream())).optString("message");
                } catch (Exception unreadable) {
                    detail = "";
                }
                throw new IOException("千问语音识别未完成：" + (detail.isEmpty() ? "HTTP " + status : detail));
            }
            // A reply that lacks any key on this path throws a JSON exception, which submit()
            // reports as an unparseable reply.
            String text = new JSONObject(read(connection.getInputStream())).getJSONObject("output").getJSONArray("choices")
                    .getJSONObject(0).getJSONObject("message").getJSONArray("content").getJSONObject(0).optString("text").trim();
            if (text.isEmpty()) throw new IOException("千问没有识别到语音，请靠近麦克风再说一次");
            return text;
        } finally {
            connection.disconnect();
            // The field is cleared only if it still holds this connection, so a newer request's
            // connection is never cleared.
            if (runner.connection == connection) runner.connection = null;
        }
    }

    /** Reads a response of at most 1,000,000 bytes as UTF-8. */
    private static String read(InputStream input) throws IOException {
        // The passed stream is closed here even when the size check throws. A null error stream
        // ends in an exception that the caller catches, falling back to the HTTP status.
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = input.read(chunk)) != -1; ) {
                output.write(chunk, 0, n);
                if (output.size() > 1_000_000) throw new IOException("千问语音识别响应过大，请重试");
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
