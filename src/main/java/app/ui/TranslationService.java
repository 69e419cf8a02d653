/*
 * Handles the network side of translation. postJson sends an authorized JSON POST to a configured
 * endpoint, and fetchFreeTranslation sends a plain GET. Both read responses through readBody,
 * which caps the size and decodes UTF-8. describeError turns the exceptions they throw into
 * user-facing text. An instance owns a two-thread executor, a main-looper handler used by
 * runOnMain, and two CacheCleanupTask objects that share the cache store and differ only in the
 * mode of their second SentenceTranslator, 1 or 2.
 */
package app.ui;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.cache.CacheCleanupTask;
import app.ui.compat.ActionRunnable;
import app.ui.compat.ApiConfig;
import app.ui.net.Endpoints;

/**
 * 翻译服务：网络请求、错误文案与主线程回调。
 */
public final class TranslationService {
    public static final Object LOCK = new Object();
    /**
     * With two threads, at most two submitted tasks run at once and the rest wait in the queue.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CacheCleanupTask primaryTranslator;
    public final CacheCleanupTask fallbackTranslator;
    public final MetricsQueue database;
    public final AiPrefStore prefs;
    public final AiPrefStore cache;
    /**
     * volatile makes a write on one thread visible to the others without locking.
     */
    public volatile boolean cancelled;

    public TranslationService(ContextWrapper context) {
        this.database = MetricsQueue.getInstance(context);
        this.prefs = new AiPrefStore(context);
        this.cache = new AiPrefStore(context, 0);
        this.primaryTranslator = new CacheCleanupTask(new ValueHolder(cache), new SentenceTranslator(this, 0), new SentenceTranslator(this, 1),
                6);
        this.fallbackTranslator = new CacheCleanupTask(new ValueHolder(cache), new SentenceTranslator(this, 0), new SentenceTranslator(this, 2),
                6);
    }

    public void runOnMain(Runnable task) {
        // The task is wrapped with this service and the value 8, then posted to run on the main
        // thread after the messages already queued.
        mainHandler.post(new ActionRunnable(this, 8, task));
    }

    /** 以 JSON 体发起 POST 请求，非 2xx 时抛出带状态码的异常。 */
    public static JSONObject postJson(ApiConfig config, JSONObject body) throws IOException, JSONException {
        // The body is encoded once so its exact byte length can be declared before writing.
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(Endpoints.buildUrl(config.endpoint)).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Redirects are not followed, so a 3xx response falls into the non-2xx branch and
            // becomes an error.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + (String) config.token);
            connection.setDoOutput(true);
            // Fixed-length mode requires exactly bytes.length bytes to be written.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(bytes);
            }
            int responseCode = connection.getResponseCode();
            // getErrorStream may return null. readBody then gives an empty string, and the error
            // is still formatted with its status code.
            String response = readBody(responseCode >= 200 && responseCode < 300 ? connection.getInputStream()
                    : connection.getErrorStream());
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException(LingoHelpers.formatHttpError(responseCode, response));
            }
            return new JSONObject(response);
        } finally {
            // The connection is disconnected on every path, including thrown exceptions.
            connection.disconnect();
        }
    }

    /** 通过 GET 请求免费翻译接口并解析结果。 */
    public static String fetchFreeTranslation(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            int responseCode = connection.getResponseCode();
            // Status 429 gets its own rate-limit text. Any other non-2xx status, for example 503,
            // is reported with its code, and its body is never read.
            if (responseCode == 429) {
                throw new IOException("免费翻译请求过快，请稍后重试");
            }
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("免费翻译暂时无法响应（"
                        + responseCode + "），请稍后重试");
            }
            return LingoHelpers.parseFreeTranslation(new JSONObject(readBody(connection.getInputStream())));
        } finally {
            connection.disconnect();
        }
    }

    /** 把异常转换为面向用户的提示文案。 */
    public static String describeError(Exception error) {
        // Timeouts and unknown hosts are checked before the general IOException case because both
        // are subclasses of it. Other IOExceptions, including the HTTP errors built above, show
        // their own message. Anything else, such as a JSONException, gets the parse-failure text.
        if (error instanceof SocketTimeoutException) {
            return "翻译响应超时，请检查网络后重试";
        }
        if (error instanceof UnknownHostException) {
            return "无法连接翻译服务，请检查网络后重试";
        }
        return error instanceof IOException ? error.getMessage()
                : "翻译返回内容无法解析，请稍后重试或使用默认模型";
    }

    /** 读取整个响应体（UTF-8），超过约 1MB 时抛出异常；读完后关闭流。 */
    public static String readBody(InputStream stream) throws IOException {
        // A null stream gives an empty body instead of failing.
        if (stream == null) {
            return "";
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = stream) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                // The check runs after each write, so up to one 4096-byte buffer past 1000000
                // bytes is read before the throw.
                if (output.size() > 1000000) {
                    throw new IOException("翻译响应过大，请稍后重试");
                }
            }
        }
        // Decoding happens only at the end, so multi-byte UTF-8 characters split across reads
        // decode intact.
        return output.toString("UTF-8");
    }
}
