/*
 * Every lookup and test hands its job to run(), which executes it on the pool and posts either the
 * value or a message from describe() back through the main-looper handler. Word lookups go through
 * a TranslationResolver built from the settings snapshot, the free MyMemory path and the static AI
 * path. Sentence and Chinese lookups choose their route themselves from a fresh snapshot. All
 * network calls share open() and read(): post() talks to the AI provider and get() to MyMemory,
 * and free results are read from the cache before a fetch and written to it after one succeeds.
 */
package com.briveren.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ui.net.Endpoints;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Looks up English words and sentences (English to Chinese) and Chinese terms (Chinese to English)
 * through the selected AI provider or the free MyMemory service. Work runs off the main thread and
 * every result comes back on it; after close() nothing is delivered.
 */
public final class LanguageEngine {
    /**
     * Exactly one of the two methods is called per request, on the main thread, and neither is
     * called once close() has run.
     */
    public interface Callback<T> { void success(T value); void failure(String message); }

    /**
     * Holds the looked-up text, its translation, the surrounding sentence ("" when none) and a
     * label naming the route used. Phonetic stays "" unless the result supplies one.
     */
    public static final class Meaning {
        public final String word, meaning, sentence, source;
        public String phonetic = "";
        Meaning(String word, String meaning, String sentence, String source) {
            this.word = word; this.meaning = meaning; this.sentence = sentence; this.source = source;
        }
    }

    private interface Work<T> { T run() throws Exception; }

    private static final String FREE = "MyMemory · 免费英译中", CACHED = "MyMemory · 本地缓存";
    private final SecureAiSettings settings;
    private final TranslationCache cache;
    private final TranslationResolver resolver;
    /**
     * Two workers, so up to two lookups run at once and a third waits in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread and read inside callbacks posted to it, so a result that finishes
     * after close() is dropped rather than delivered.
     */
    private volatile boolean closed;

    LanguageEngine(Context context) {
        settings = new SecureAiSettings(context);
        cache = new TranslationCache(context);
        // The resolver gets the snapshot supplier, not a fixed profile, so a key changed in
        // settings applies to the next lookup without rebuilding the engine.
        resolver = new TranslationResolver(settings::snapshot, this::free, LanguageEngine::ai);
    }

    /** True when the selected provider has a usable key, so a lookup goes to the AI engine. */
    public boolean usesAi() {
        try { return settings.snapshot().ready(); } catch (Exception e) { return false; }
    }

    /**
     * Differs from translateFree only in the flag handed to resolver.translate.
     */
    public void translate(String word, String sentence, Callback<Meaning> cb) {
        run(cb, () -> meaning(word, sentence, resolver.translate(word, sentence, false)));
    }

    public void translateFree(String word, String sentence, Callback<Meaning> cb) {
        run(cb, () -> meaning(word, sentence, resolver.translate(word, sentence, true)));
    }

    /**
     * The AI engine takes the whole text at once. The free route caches the whole text and, on a
     * miss, sends it in parts of at most MyMemoryProtocol.MAX_BYTES, joined with single spaces.
     */
    public void translateSentence(String text, boolean free, Callback<Meaning> cb) {
        run(cb, () -> {
            String clean = LookupText.checked(text);
            AiProfile profile = settings.snapshot();
            // A chosen provider without a usable key falls through to the free route, as does an
            // explicit free request.
            if (!free && profile.ready()) {
                AiProtocol.Result r = AiProtocol.result(post(profile, AiProtocol.request(profile, clean, "", true)), profile);
                return new Meaning(clean, r.meaning, "", r.source);
            }
            // An empty string from the cache means a miss. On a hit the whole text is answered
            // without splitting or any request.
            String whole = cache.get(clean);
            if (!whole.isEmpty()) return new Meaning(clean, whole, "", CACHED);
            List<String> parts = LookupText.freeParts(clean);
            StringBuilder joined = new StringBuilder();
            for (String part : parts) {
                String translated = cache.get(part);
                // Each part is cached on its own, so if a later part fails, the parts already
                // fetched are not requested again on a retry.
                if (translated.isEmpty()) {
                    translated = MyMemoryProtocol.translation(get(MyMemoryProtocol.url(part)));
                    cache.put(part, translated);
                }
                if (joined.length() > 0) joined.append(' ');
                joined.append(translated);
            }
            // Storing the joined result under the whole text lets the next identical request stop
            // at the lookup above. For example, text split into three parts and fetched once is
            // answered from the cache the second time.
            cache.put(clean, joined.toString());
            return new Meaning(clean, joined.toString(), "", parts.size() > 1 ? FREE + " · 分段翻译" : FREE);
        });
    }

    /** chinese is already reduced to the bare term by ChineseLookupProtocol.query. */
    void translateChinese(String chinese, boolean free, Callback<Meaning> cb) {
        run(cb, () -> {
            AiProfile profile = settings.snapshot();
            if (!free && profile.ready()) {
                return ChineseLookupProtocol.result(post(profile, ChineseLookupProtocol.request(profile, chinese)), profile, chinese);
            }
            // Reverse lookups share the word cache under their own key prefix.
            String key = "reverse:zh-CN|en:" + chinese, english = cache.get(key);
            // The cache state is remembered before the fetch so that the returned label tells a
            // stored answer from a fresh one.
            boolean cached = !english.isEmpty();
            if (!cached) {
                english = ChineseLookupProtocol.english(MyMemoryProtocol.translation(get(MyMemoryProtocol.reverseUrl(chinese))));
                cache.put(key, english);
            }
            // The roles are swapped here: the word field holds the English result and the meaning
            // field holds the Chinese term that was asked about.
            return new Meaning(english, chinese, "", cached ? "MyMemory · 中译英本地缓存" : "MyMemory · 免费中译英");
        });
    }

    /** Translates "hello" through MyMemory itself, never from the cache. */
    void test(Callback<String> cb) {
        run(cb, () -> "连接成功 ✓\nhello → " + MyMemoryProtocol.translation(get(MyMemoryProtocol.url("hello"))));
    }

    void testAi(Callback<String> cb) {
        // Goes straight to ai(), bypassing the resolver, so only the AI provider is tested.
        run(cb, () -> {
            AiProfile profile = settings.snapshot();
            // Being an IOException, this message reaches the failure callback unchanged through
            // describe().
            if (!profile.ready()) throw new IOException("请先填写所选服务的 API Key");
            AiProtocol.Result r = ai(profile, "hello", "Hello, nice to meet you.");
            return "连接成功 ✓\n" + r.source + "\nhello → " + r.meaning;
        });
    }

    /**
     * shutdownNow interrupts running jobs and drops queued ones. A job that still completes is
     * stopped at the closed check in run().
     */
    void close() {
        closed = true;
        executor.shutdownNow();
    }

    /**
     * The free path for single words. A hit returns the cached text; a miss fetches it and stores
     * it before returning.
     */
    private AiProtocol.Result free(String word) throws Exception {
        String cached = cache.get(word);
        if (!cached.isEmpty()) return new AiProtocol.Result(cached, "", CACHED);
        // Only the word itself is sent; the free route takes no context.
        String translated = MyMemoryProtocol.translation(get(MyMemoryProtocol.url(word)));
        cache.put(word, translated);
        return new AiProtocol.Result(translated, "", FREE);
    }

    private static AiProtocol.Result ai(AiProfile profile, String word, String paragraph) throws Exception {
        return AiProtocol.result(post(profile, AiProtocol.request(profile, word, paragraph)), profile);
    }

    private static Meaning meaning(String word, String sentence, AiProtocol.Result r) {
        Meaning m = new Meaning(word, r.meaning, sentence == null ? "" : sentence, r.source);
        m.phonetic = r.phonetic;
        return m;
    }

    /**
     * Any Exception from the work, including JSON parsing errors, is turned into a message on the
     * worker thread, so the callback always gets a plain string.
     */
    private <T> void run(Callback<T> cb, Work<T> work) {
        executor.execute(() -> {
            try {
                T value = work.run();
                main.post(() -> { if (!closed) cb.success(value); });
            } catch (Exception error) {
                String message = describe(error);
                main.post(() -> { if (!closed) cb.failure(message); });
            }
        });
    }

    /** Timeouts and unknown hosts are IOExceptions too, so they are checked first. */
    private static String describe(Exception error) {
        if (error instanceof SocketTimeoutException) return "翻译响应超时，请检查网络后重试";
        if (error instanceof UnknownHostException) return "无法连接翻译服务，请检查网络后重试";
        // These messages are passed on as written. That includes the texts thrown by get(), post()
        // and testAi.
        if (error instanceof IOException || error instanceof IllegalArgumentException) return error.getMessage();
        return "翻译返回内容无法解析，请稍后重试或使用默认模型";
    }

    private static JSONObject post(AiProfile profile, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // AI calls get a 30 second read timeout, and MyMemory calls 20 seconds. Both use the 10
        // second connect timeout set in open().
        HttpURLConnection connection = open(profile.provider.endpoint, 30_000);
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + profile.key);
            connection.setDoOutput(true);
            // The body length is known in advance, so it is streamed with a fixed Content-Length.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // A failed response may have no error stream. read() turns that into "", which
            // AiProtocol.error then receives together with the status.
            String response = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) throw new IOException(AiProtocol.error(status, response));
            return new JSONObject(response);
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject get(String url) throws Exception {
        HttpURLConnection connection = open(url, 20_000);
        try {
            int status = connection.getResponseCode();
            // A 429 rate limit gets its own message. Any other status outside 200 to 299 reports
            // its code.
            if (status == 429) throw new IOException("免费翻译请求过快，请稍后重试");
            if (status < 200 || status >= 300) throw new IOException("免费翻译暂时无法响应（" + status + "），请稍后重试");
            return new JSONObject(read(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    /** Redirects are not followed, so a 3xx answer counts as a failed request. */
    private static HttpURLConnection open(String url, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Endpoints.buildUrl(url)).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /** Reads the whole body as UTF-8, refusing one over 1,000,000 bytes. A null stream is empty. */
    private static String read(InputStream stream) throws IOException {
        // getErrorStream can return null, and this check keeps post() from failing before it
        // reports the status.
        if (stream == null) return "";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = stream) {
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
                // The size is checked after each chunk of up to 4096 bytes, so the buffer can go
                // slightly over the limit before the throw.
                if (output.size() > 1_000_000) throw new IOException("翻译响应过大，请稍后重试");
            }
        }
        return output.toString("UTF-8");
    }
}
