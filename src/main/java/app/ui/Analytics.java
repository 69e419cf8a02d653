/*
 * Keeps an in-memory whitelist of analytics events, built once in the static block. Simple events
 * map to an empty dimension map; every other event maps its single dimension name to a set of
 * allowed values. buildEvent checks a name, dimension and value against this table before
 * producing an event object. buildPayload wraps a JSON array of such events with the install
 * identifiers and schema number.
 */
package app.ui;

import com.briveren.app.BuildConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event schema: the allowed event names and, per event, its single dimension with the whitelisted values.
 */
public abstract class Analytics {
    /**
     * Raw map from event name to a Map of dimension name to allowed values; simple events map to
     * an empty map, which means no dimension is allowed.
     */
    public static final HashMap eventDimensions;

    static {
        eventDimensions = new HashMap();

        String[] simpleEvents = new String[]{"app_open", "word_saved", "review_completed", "feedback_submitted"};
        for (String name : simpleEvents) {
            eventDimensions.put(name, Collections.emptyMap());
        }

        registerEvent("screen_view", "screen", "home vocabulary practice settings video feedback support privacy analytics updates about");
        registerEvent("capture_start", "source", "screen camera album input voice video share");
        registerEvent("lookup_success", "kind", "word sentence chinese");
        registerEvent("lookup_error", "kind", "word sentence chinese");
        registerEvent("practice_start", "mode", "listening shadowing dialog");
        registerEvent("update_check", "outcome", "available current error");
        registerEvent("update_download", "outcome", "success error cancelled");
    }

    public static JSONObject buildPayload(String installId, String deleteToken, int androidApi, JSONArray events) throws JSONException {
        JSONObject payload = new JSONObject().put("schema", 1);
        payload = payload.put("install_id", installId);
        payload = payload.put("delete_token", deleteToken);
        payload = payload.put("app_version", BuildConfig.VERSION_NAME);
        payload = payload.put("android_api", androidApi);
        payload = payload.put("events", events);
        return payload;
    }

    /**
     * valuesRaw is split on single spaces, so "word sentence chinese" allows exactly those three
     * values; registering the same name again replaces the earlier schema.
     */
    public static void registerEvent(String name, String dimension, String valuesRaw) {
        String[] parts = valuesRaw.split(" ");
        HashSet<String> values = new HashSet<>(Arrays.asList(parts));
        Map<String, HashSet<String>> schema = Collections.singletonMap(dimension, values);
        eventDimensions.put(name, schema);
    }

    /**
     * Example: ("lookup_success", "kind", "word") passes. A null dimension for lookup_success adds
     * 0 dims against a schema size of 1, giving "Missing dimension". Any dimension on "app_open"
     * finds no allowed set, giving "Unknown dimension".
     */
    public static JSONObject buildEvent(long timeMillis, String name, String dimension, String value) throws JSONException {
        Map<String, HashSet<String>> schema = (Map<String, HashSet<String>>) eventDimensions.get(name);
        if (schema == null) {
            throw new IllegalArgumentException("Unknown event");
        }

        JSONObject dims = new JSONObject();
        if (dimension != null) {
            HashSet<String> allowed = schema.get(dimension);
            boolean isValid = (allowed != null) && allowed.contains(value);
            if (!isValid) {
                throw new IllegalArgumentException("Unknown dimension");
            }
            dims.put(dimension, value);
        }

        // This catches a missing dimension; an extra one is already rejected above, because each
        // schema holds at most one entry.
        if (dims.length() != schema.size()) {
            throw new IllegalArgumentException("Missing dimension");
        }

        JSONObject event = new JSONObject();
        // Each event gets a fresh random UUID, so building the same event twice gives two distinct
        // ids.
        event.put("id", UUID.randomUUID().toString());
        event.put("name", name);
        event.put("at", timeMillis);
        event.put("dimensions", dims);

        return event;
    }
}
