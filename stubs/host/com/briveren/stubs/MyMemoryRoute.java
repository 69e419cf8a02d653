/*
 * Stand-in for the free MyMemory translation service's GET /get (stubs/): translates q for the
 * langpair asked (en|zh-CN or zh-CN|en) from the word table and answers in MyMemory's shape.
 * Unknown Chinese comes back as it was, as MyMemory does with text it cannot translate.
 */
package com.briveren.stubs;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

final class MyMemoryRoute implements StandInServer.Route {
    @Override public MockResponse answer(RecordedRequest request) throws Exception {
        HttpUrl url = request.getRequestUrl();
        String q = url.queryParameter("q"), pair = url.queryParameter("langpair");
        if (q == null || q.trim().isEmpty() || pair == null) {
            return StandInServer.json(200, new JSONObject().put("responseStatus", 403)
                    .put("responseDetails", "NO QUERY SPECIFIED").put("responseData", new JSONObject().put("translatedText", "")));
        }
        String translated;
        if ("en|zh-CN".equals(pair)) translated = WordTable.chinese(q);
        else if ("zh-CN|en".equals(pair)) translated = WordTable.english(q.trim()) != null ? WordTable.english(q.trim()) : q;
        else return StandInServer.json(200, new JSONObject().put("responseStatus", 403)
                .put("responseDetails", "INVALID LANGUAGE PAIR").put("responseData", new JSONObject().put("translatedText", "")));
        return StandInServer.json(200, new JSONObject().put("responseStatus", 200).put("responseDetails", "")
                .put("quotaFinished", false).put("responseData", new JSONObject().put("translatedText", translated).put("match", 1)));
    }
}
