/*
 * Stand-in for the chat-completions endpoints of Qwen (DashScope compatible mode), DeepSeek and
 * Zhipu (stubs/): checks the bearer key, reads the user message the app builds (word and context,
 * a whole text, or a Chinese term) and answers with the JSON object the app's system prompt asks
 * for, computed from the word table, in the chat-completions response shape.
 */
package com.briveren.stubs;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatRoute implements StandInServer.Route {
    @Override public MockResponse answer(RecordedRequest request) throws Exception {
        String key = StandInServer.bearer(request);
        if (key.isEmpty() || key.equals("bad-key")) return StandInServer.error(401, "invalid_api_key", "Incorrect API key provided.");
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        String model = body.optString("model");
        if (model.isEmpty()) return StandInServer.error(400, "invalid_request_error", "model is required");
        JSONArray messages = body.getJSONArray("messages");
        JSONObject data = new JSONObject(messages.getJSONObject(messages.length() - 1).getString("content"));
        JSONObject answer = new JSONObject();
        if (data.has("chinese")) {
            String chinese = data.getString("chinese"), english = WordTable.english(chinese);
            String[] entry = english == null ? null : WordTable.entry(english);
            answer.put("english", english == null ? "untranslated" : english)
                    .put("meaning", entry == null ? WordTable.UNTRANSLATED + chinese : entry[0])
                    .put("phonetic", entry == null ? "" : entry[1]).put("example", "");
        } else if (data.has("text")) {
            answer.put("meaning", WordTable.chinese(data.getString("text"))).put("phonetic", "");
        } else {
            String word = data.getString("word");
            String[] entry = WordTable.entry(word);
            answer.put("meaning", entry == null ? WordTable.UNTRANSLATED + word : entry[0]).put("phonetic", entry == null ? "" : entry[1]);
        }
        JSONObject message = new JSONObject().put("role", "assistant").put("content", answer.toString());
        return StandInServer.json(200, new JSONObject().put("id", "chatcmpl-" + System.nanoTime()).put("object", "chat.completion")
                .put("model", model).put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                        .put("finish_reason", "stop").put("message", message))));
    }
}
