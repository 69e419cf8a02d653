/*
 * Turns text into speech audio through the DashScope multimodal-generation endpoint. It posts a
 * qwen3-tts-flash request for a voice, using `apiKey` as the bearer key. It then either downloads
 * audio from a URL in the response or decodes inline base64 data. The callback is polled before
 * each network step, and returning false aborts with an IOException. `connection` exposes the
 * connection in flight to other threads, and `requestId` keeps the id of the last parsed response.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import app.ui.net.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public final class DashScopeTtsClient {
    /**
     * Volatile so other threads see the connection in flight. It is cleared in finally only if it
     * still holds the connection that block opened.
     */
    public volatile HttpURLConnection connection;
    public volatile String requestId;

    public final byte[] synthesize(String reading, String apiKey,
            String voice, String language, BooleanSupplier callback) throws IOException, URISyntaxException, JSONException {
        // A false answer from the callback cancels before any network work is done.
        if (!callback.getAsBoolean()) {
            throw new IOException();
        }
        // Reset first, so a failed call leaves an empty id rather than one from an earlier
        // request.
        requestId = "";
        HttpURLConnection current = (HttpURLConnection) new URL(Endpoints.buildUrl(
                "https://dashscope.aliyuncs.com/api/v1/services/aigc/multimodal-generation/generation"))
                .openConnection();
        this.connection = current;
        JSONObject response;
        try {
            String text;
            current.setConnectTimeout(10000);
            current.setReadTimeout(30000);
            // Redirects are not followed, so any 3xx reply counts as a non-200 failure below.
            current.setInstanceFollowRedirects(false);
            if (!callback.getAsBoolean()) {
                throw new IOException();
            }
            current.setRequestMethod("POST");
            current.setDoOutput(true);
            current.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            current.setRequestProperty("Authorization", "Bearer " + apiKey);
            JSONObject input = new JSONObject().put("text", reading).put("voice", voice)
                    .put("language_type", language);
            byte[] payload = new JSONObject().put("model", "qwen3-tts-flash").put("input", input).toString()
                    .getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the exact byte count of the UTF-8 payload instead of
            // buffering the body.
            current.setFixedLengthStreamingMode(payload.length);
            try (
                OutputStream output = current.getOutputStream()
            ) {
                output.write(payload);
            }
            int status = current.getResponseCode();
            if (status != 200) {
                text = status == 401 || status == 403 ? "千问 Key 无效或无权使用发音模型，请检查千问语音 Key"
                        : "千问发音服务暂时不可用（HTTP " + status + "），请稍后重试";
                throw new IOException(text);
            }
            // Reading fails once the body exceeds 12,000,000 bytes. The failure becomes the
            // generic network message below.
            byte[] body = readLimited(current.getInputStream(), 12_000_000);
            text = new String(body, StandardCharsets.UTF_8);
            requestId = new JSONObject(text).optString("request_id", "");
            response = new JSONObject(text).getJSONObject("output").getJSONObject("audio");
        } catch (IOException error) {
            // Messages already meant for the user are passed on unchanged
            boolean normalized = error.getMessage() != null
                    && error.getMessage().startsWith("千问");
            // Other IOExceptions (timeouts, cancellation, an oversized body) are replaced by one
            // generic message. JSONException is not caught and propagates unchanged.
            throw normalized ? error
                    : new IOException("千问发音未完成，请检查网络后重试");
        } finally {
            current.disconnect();
            if (this.connection == current) {
                this.connection = null;
            }
        }
        // A non-empty url takes precedence over inline data in the parsed response.
        String url = response.optString("url", "");
        if (!url.isEmpty()) {
            if (!callback.getAsBoolean()) {
                throw new IOException();
            }
            URI location = new URI(url);
            String host = location.getHost();
            // Audio is only fetched from the service's own result storage
            boolean trustedHost = host != null && host.matches(
                    "dashscope-result(?:-[a-z0-9]+)?\\.oss-cn-beijing\\.aliyuncs\\.com");
            boolean safeAddress = trustedHost
                    && location.getUserInfo() == null && location.getFragment() == null
                    && (location.getPort() == -1 || location.getPort() == 443)
                    && ("http".equals(location.getScheme()) || "https".equals(location.getScheme()));
            if (!safeAddress) {
                throw new IOException("千问返回了无法使用的音频地址，请重试");
            }
            if ("http".equals(location.getScheme())) {
                url = "https" + url.substring(4);
            }
            // The host was checked on the service's own address; the connection goes through
            // Endpoints like every other one.
            HttpURLConnection download = (HttpURLConnection) new URL(Endpoints.buildUrl(url)).openConnection();
            try {
                this.connection = download;
                download.setConnectTimeout(10000);
                download.setReadTimeout(30000);
                download.setInstanceFollowRedirects(false);
                if (!callback.getAsBoolean()) {
                    throw new IOException();
                }
                if (download.getResponseCode() != 200) {
                    throw new IOException();
                }
                byte[] audio = readLimited(download.getInputStream(), 8_000_000);
                // getContentLengthLong returns -1 when no length header was sent, which skips the
                // comparison.
                long expectedLength = download.getContentLengthLong();
                if (expectedLength >= 0
                        && audio.length != expectedLength) {
                    throw new IOException();
                }
                // Expect at least a complete WAV header
                if (audio.length < 44
                        || !new String(audio, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                    throw new IOException();
                }
                return audio;
            } catch (IOException error) {
                throw new IOException("千问音频下载未完成，请重试");
            } finally {
                download.disconnect();
                if (this.connection == download) {
                    this.connection = null;
                }
            }
        }
        String text = response.optString("data", "");
        // Caps the base64 text at 11,000,000 characters, which is about 8,250,000 decoded bytes
        // (times 3/4). An empty or missing "data" value fails here.
        if (text.isEmpty() || text.length() > 11_000_000) {
            throw new IOException("千问没有返回有效发音，请重试");
        }
        // The decoder throws IllegalArgumentException, not IOException, on malformed base64.
        return Base64.getDecoder().decode(text);
    }

    /**
     * Closes the stream in every case. The size is checked after each chunk of up to 8192 bytes,
     * so exactly `maximum` bytes is accepted, and the first chunk that pushes the total past it
     * throws.
     */
    public static byte[] readLimited(InputStream input, int maximum) throws IOException {
        try (
            input; ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                output.write(chunk, 0, read);
                if (output.size() > maximum) {
                    throw new IOException();
                }
            }
            return output.toByteArray();
        }
    }
}
