/*
 * Checks the request and reply helpers of two translation protocols without any network: the
 * MyMemory URL builders and reply reader, and the AI chat request builder, result reader and error
 * mapper. Each test passes hand-built strings or JSONObjects to static methods. It then compares
 * the return value, or the message of the IOException thrown, so the text a user sees is pinned
 * here.
 */
package com.briveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;

public class ProtocolTest {
    @Test public void myMemoryBuildsTheUrlAndReadsTheReply() throws Exception {
        // The query is trimmed and inner runs of spaces collapse to one before form encoding, so a
        // space becomes '+' and the pipe in the language pair becomes %7C; this direction is en to
        // zh-CN.
        assertEquals(MyMemoryProtocol.ENDPOINT + "?q=look+up&langpair=en%7Czh-CN", MyMemoryProtocol.url(" look  up "));
        // reverseUrl swaps the pair to zh-CN|en and percent-encodes non-ASCII text as its UTF-8
        // bytes.
        assertEquals(MyMemoryProtocol.ENDPOINT + "?q=%E4%BD%A0%E5%A5%BD&langpair=zh-CN%7Cen", MyMemoryProtocol.reverseUrl("你好"));
        // The translated text arrives HTML-escaped, so both the named entity and the numeric one
        // (&#65; gives "A") must be unescaped by translation.
        JSONObject reply = new JSONObject("{\"responseStatus\":200,\"responseData\":{\"translatedText\":\"查 &amp; 找&#65;\"}}");
        assertEquals("查 & 找A", MyMemoryProtocol.translation(reply));
    }

    @Test public void myMemoryErrorsBecomeUserMessages() throws Exception {
        // A query over 500 characters is refused before any request is made, with a message naming
        // the limit.
        try { MyMemoryProtocol.url("x".repeat(501)); fail(); } catch (IOException e) { assertTrue(e.getMessage().contains("500")); }
        // A quotaFinished flag wins even though responseStatus is 200.
        try { MyMemoryProtocol.translation(new JSONObject("{\"responseStatus\":200,\"quotaFinished\":true}")); fail(); }
        catch (IOException e) { assertEquals(MyMemoryProtocol.QUOTA_MESSAGE, e.getMessage()); }
        // Status 429 gets its own rate-limit message rather than a generic failure.
        try { MyMemoryProtocol.translation(new JSONObject("{\"responseStatus\":429,\"responseData\":{}}")); fail(); }
        catch (IOException e) { assertEquals("免费翻译请求过快，请稍后重试", e.getMessage()); }
        // The service can also report exhausted quota inside the translated text with status 200;
        // that warning must raise the quota message, not come back as a translation.
        try { MyMemoryProtocol.translation(new JSONObject("{\"responseStatus\":200,\"responseData\":{\"translatedText\":\"MYMEMORY WARNING: YOU USED ALL\"}}")); fail(); }
        catch (IOException e) { assertEquals(MyMemoryProtocol.QUOTA_MESSAGE, e.getMessage()); }
    }

    @Test public void aiRequestCarriesWordContextAndProviderFlags() throws Exception {
        AiProfile qwen = new AiProfile(AiProvider.QWEN, "qwen-flash", "sk-1");
        // The three-argument form builds a word lookup: the word is trimmed and sent with its
        // sentence as a JSON string in the content of the second message.
        JSONObject word = AiProtocol.request(qwen, " habit ", "A small habit.");
        JSONObject user = new JSONObject(word.getJSONArray("messages").getJSONObject(1).getString("content"));
        assertEquals("habit", user.getString("word"));
        assertEquals("A small habit.", user.getString("context"));
        // Word lookups cap output at 600 tokens, and for Qwen thinking is switched off with a
        // top-level enable_thinking flag.
        assertEquals(600, word.getInt("max_tokens"));
        assertFalse(word.getBoolean("enable_thinking"));
        // The trailing true selects a whole-sentence request, whose payload carries the text under
        // "text" instead of "word"; DeepSeek switches thinking off with a nested thinking.type
        // object instead.
        JSONObject sentence = AiProtocol.request(new AiProfile(AiProvider.DEEPSEEK, "deepseek-flash", "k"), "I read.", "", true);
        assertEquals("I read.", new JSONObject(sentence.getJSONArray("messages").getJSONObject(1).getString("content")).getString("text"));
        assertEquals("disabled", sentence.getJSONObject("thinking").getString("type"));
        // An empty word is refused with an IOException rather than sent.
        try { AiProtocol.request(qwen, "", ""); fail(); } catch (IOException e) { assertTrue(e.getMessage().contains("整句")); }
    }

    @Test public void aiResultReadsFencedJsonAndRejectsUnfinished() throws Exception {
        AiProfile profile = new AiProfile(AiProvider.ZHIPU, "glm-4.7-flash", "k");
        // The content wraps its JSON in a markdown json fence, which result must strip before
        // parsing meaning and phonetic.
        JSONObject reply = new JSONObject().put("choices", new org.json.JSONArray().put(new JSONObject()
                .put("finish_reason", "stop").put("message", new JSONObject().put("content", "```json\n{\"meaning\":\"n. 习惯\",\"phonetic\":\"ˈhæbɪt\"}\n```"))));
        AiProtocol.Result result = AiProtocol.result(reply, profile);
        assertEquals("n. 习惯", result.meaning);
        assertEquals("ˈhæbɪt", result.phonetic);
        // source joins the provider's display name and the model name with middle dots.
        assertEquals("智谱 · BigModel · glm-4.7-flash", result.source);
        // finish_reason "length" marks a reply cut off mid-output, so the same reply is then
        // rejected.
        reply.getJSONArray("choices").getJSONObject(0).put("finish_reason", "length");
        try { AiProtocol.result(reply, profile); fail(); } catch (IOException e) { assertTrue(e.getMessage().contains("未生成完整")); }
    }

    @Test public void aiErrorsMapStatusAndCode() {
        // error maps by HTTP status and by the provider's error code in the body; a body that is
        // not JSON, or is empty, still yields a message, and an unmapped status is quoted in it.
        assertEquals("API Key 无效或已失效，请检查所选服务商与密钥", AiProtocol.error(401, "{\"error\":{\"code\":\"invalid_api_key\"}}"));
        assertTrue(AiProtocol.error(400, "{\"error\":{\"code\":\"Arrearage\"}}").contains("余额"));
        assertTrue(AiProtocol.error(404, "not json").contains("模型名称"));
        assertTrue(AiProtocol.error(503, "").contains("503"));
    }
}
