/*
 * Exercises LanguageEngine against the local MockWebServer that Host.start brings up and points
 * Endpoints.PROPERTY at, with SecureAiSettings deciding whether an AI provider has a key. Every
 * test builds its own engine on the Robolectric application and closes it afterwards. The await
 * helper turns the engine's asynchronous Callback into a return value by idling the main looper
 * until the callback fires, so each assertion compares either a Meaning or a failure string.
 */
package com.briveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.function.Consumer;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LanguageEngineTest {
    private Context context;
    private MockWebServer server;
    private LanguageEngine engine;

    @Before public void start() throws Exception {
        // Host.start runs before the engine is built, so the endpoints property already names the
        // local server's port.
        server = Host.start();
        context = RuntimeEnvironment.getApplication();
        engine = new LanguageEngine(context);
    }

    @After public void close() { engine.close(); }

    /** Runs one engine call and waits on the main looper for its callback: the value, or "failure: " + message. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object await(Consumer<LanguageEngine.Callback> call) throws InterruptedException {
        // A one-element array lets the anonymous callback store a value that the lambda given to
        // Host.await can read, since captured locals must be effectively final; a success carrying
        // null would leave it null until Host.await's 60-second timeout.
        Object[] result = {null};
        call.accept(new LanguageEngine.Callback<Object>() {
            public void success(Object value) { result[0] = value; }
            // The prefix lets a failure be compared as one string, for example "failure: " +
            // AiProtocol.error(401, "").
            public void failure(String message) { result[0] = "failure: " + message; }
        });
        Host.await(() -> result[0] != null);
        return result[0];
    }

    /**
     * With no key saved, usesAi is false and the word goes to MyMemory; once a DeepSeek key is
     * saved, the same word comes back with a phonetic and a source naming provider and model.
     */
    @Test public void wordGoesFreeWithoutKeyAndToTheSelectedProviderWithOne() throws Exception {
        assertFalse(engine.usesAi());
        LanguageEngine.Meaning free = (LanguageEngine.Meaning) await(cb -> engine.translate("habit", "A small habit.", cb));
        assertEquals("习惯", free.meaning);
        assertEquals("MyMemory · 免费英译中", free.source);
        assertEquals("A small habit.", free.sentence);
        // The key is saved through a separate SecureAiSettings on the same context, and the engine
        // built earlier picks it up, as usesAi turning true shows.
        new SecureAiSettings(context).save(AiProvider.DEEPSEEK, "deepseek-flash", "sk-test");
        assertTrue(engine.usesAi());
        LanguageEngine.Meaning ai = (LanguageEngine.Meaning) await(cb -> engine.translate("habit", "A small habit.", cb));
        assertEquals("n. 习惯", ai.meaning);
        assertEquals("ˈhæbɪt", ai.phonetic);
        assertEquals("DeepSeek · deepseek-flash", ai.source);
        // translateFree for a word already looked up is expected to answer from the local cache.
        LanguageEngine.Meaning cached = (LanguageEngine.Meaning) await(cb -> engine.translateFree("habit", "", cb));
        assertEquals("MyMemory · 本地缓存", cached.source);
    }

    @Test public void longSentenceIsSentInFreePartsThenCached() throws Exception {
        // Each repetition is 25 characters, so 22 of them trimmed give 549, which the test expects
        // to go out as exactly two requests.
        String text = "Hello, nice to meet you. ".repeat(22).trim();
        int before = server.getRequestCount();
        LanguageEngine.Meaning m = (LanguageEngine.Meaning) await(cb -> engine.translateSentence(text, false, cb));
        assertEquals(2, server.getRequestCount() - before);
        assertEquals("MyMemory · 免费英译中 · 分段翻译", m.source);
        assertTrue(m.meaning.startsWith("你好") && m.meaning.contains("认识"));
        // The repeat, with the flag set to true, still comes from the cache: the request count
        // stays at 2.
        LanguageEngine.Meaning again = (LanguageEngine.Meaning) await(cb -> engine.translateSentence(text, true, cb));
        assertEquals("MyMemory · 本地缓存", again.source);
        assertEquals(2, server.getRequestCount() - before);
    }

    @Test public void chineseTermFindsItsEnglishFreeAndThroughAi() throws Exception {
        LanguageEngine.Meaning free = (LanguageEngine.Meaning) await(cb -> engine.translateChinese("贴纸", false, cb));
        assertEquals("sticker", free.word);
        assertEquals("MyMemory · 免费中译英", free.source);
        // An unknown term with the flag true ends in failure with a fixed message instead of a
        // Meaning.
        assertEquals("failure: 没有获得简短的英文表达，请换个说法或重试", await(cb -> engine.translateChinese("不存在的词", true, cb)));
        new SecureAiSettings(context).save(AiProvider.QWEN, "qwen-flash", "sk-test");
        LanguageEngine.Meaning ai = (LanguageEngine.Meaning) await(cb -> engine.translateChinese("贴纸", false, cb));
        assertEquals("sticker", ai.word);
        assertEquals("通义千问 · 阿里云百炼 · qwen-flash · 中译英", ai.source);
    }

    /**
     * A rejected key surfaces as AiProtocol.error(401, "") from both translate and testAi, while
     * engine.test still reports success with its hello line.
     */
    @Test public void rejectedKeyReachesFailureWithTheProtocolText() throws Exception {
        new SecureAiSettings(context).save(AiProvider.ZHIPU, "glm-4.7-flash", "bad-key");
        assertEquals("failure: " + AiProtocol.error(401, ""), await(cb -> engine.translate("habit", "", cb)));
        assertEquals("failure: " + AiProtocol.error(401, ""), await(cb -> engine.testAi(cb)));
        assertEquals("连接成功 ✓\nhello → 你好", await(cb -> engine.test(cb)));
    }

    @Test public void settingsKeepABlankKeyAndClearOnlyThatProvider() throws Exception {
        SecureAiSettings settings = new SecureAiSettings(context);
        settings.save(AiProvider.QWEN, "qwen-plus", "sk-qwen");
        settings.save(AiProvider.DEEPSEEK, "deepseek-flash", "sk-deep");
        // A blank key keeps Qwen's stored sk-qwen but still updates its model and makes Qwen the
        // selected provider again.
        settings.save(AiProvider.QWEN, "qwen-flash", "  ");
        assertEquals(AiProvider.QWEN, settings.selected());
        assertEquals("sk-qwen", settings.snapshot().key);
        assertEquals("qwen-flash", settings.model(AiProvider.QWEN));
        settings.saveSpeechKey("sk-speech");
        // After saveSpeechKey, snapshot(QWEN) reports the speech key as Qwen's key.
        assertEquals("sk-speech", settings.snapshot(AiProvider.QWEN).key);
        settings.clear(AiProvider.QWEN);
        assertFalse(settings.hasKey(AiProvider.QWEN));
        assertEquals("", settings.snapshot(AiProvider.QWEN).key);
        assertEquals("sk-deep", settings.snapshot(AiProvider.DEEPSEEK).key);
        // The summary reads as unconfigured because the selected provider, Qwen, has no key left,
        // even though DeepSeek keeps sk-deep.
        assertEquals("未配置 Key · 使用 MyMemory 免费翻译", settings.summary());
    }
}
