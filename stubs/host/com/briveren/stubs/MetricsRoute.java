/*
 * Stand-in for the usage-statistics service (stubs/): checks an upload in the shape the app's
 * Analytics.buildPayload makes (schema 1, install id, 64-hex delete token, app version, Android
 * API, 1–32 events with id, name, at and dimensions), records each event once by its id, and
 * answers 202 with the count it took; a body that breaks a rule gets 400 and nothing is recorded.
 */
package com.briveren.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MetricsRoute implements StandInServer.Route {
    static final String PATH = "/api/ops/v1/events";
    /** Event id to "install id|name|dimensions". */
    private static final Map<String, String> events = new LinkedHashMap<>();

    /** The recorded events of one install, as name or name:value, in arrival order. */
    public static synchronized List<String> events(String installId) {
        List<String> names = new ArrayList<>();
        for (String event : events.values()) {
            String[] parts = event.split("\\|", 3);
            if (parts[0].equals(installId)) names.add(parts[1] + parts[2]);
        }
        return names;
    }

    @Override public MockResponse answer(RecordedRequest request) throws Exception {
        JSONObject body;
        try {
            body = new JSONObject(request.getBody().readUtf8());
        } catch (org.json.JSONException e) {
            return StandInServer.error(400, "invalid_events", "body is not a JSON object");
        }
        if (!keys(body).equals(set("schema install_id delete_token app_version android_api events")) || body.optInt("schema") != 1
                || !body.optString("install_id").matches("[0-9a-f-]{36}") || !body.optString("delete_token").matches("[0-9a-f]{64}")
                || body.optString("app_version").isEmpty() || !(body.opt("android_api") instanceof Integer))
            return StandInServer.error(400, "invalid_events", "unexpected envelope");
        JSONArray batch = body.optJSONArray("events");
        if (batch == null || batch.length() == 0 || batch.length() > 32) return StandInServer.error(400, "invalid_events", "1-32 events per upload");
        Map<String, String> taken = new LinkedHashMap<>();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.optJSONObject(i);
            if (event == null || !keys(event).equals(set("id name at dimensions")) || !event.optString("name").matches("[a-z_]{1,40}")
                    || event.optLong("at") <= 0 || event.optJSONObject("dimensions") == null || event.getJSONObject("dimensions").length() > 1)
                return StandInServer.error(400, "invalid_events", "event " + i + " is malformed");
            JSONObject dimensions = event.getJSONObject("dimensions");
            String value = dimensions.length() == 0 ? "" : ":" + dimensions.getString(dimensions.keys().next());
            taken.put(event.getString("id"), body.getString("install_id") + "|" + event.getString("name") + "|" + value);
        }
        synchronized (MetricsRoute.class) {
            for (Map.Entry<String, String> event : taken.entrySet()) events.putIfAbsent(event.getKey(), event.getValue());
        }
        return StandInServer.json(202, new JSONObject().put("accepted", taken.size()));
    }

    private static HashSet<String> set(String names) {
        return new HashSet<>(Arrays.asList(names.split(" ")));
    }

    private static HashSet<String> keys(JSONObject object) {
        HashSet<String> keys = new HashSet<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }
}
