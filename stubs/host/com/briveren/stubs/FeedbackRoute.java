/*
 * Stand-in for the feedback service (stubs/): checks the body exactly as FeedbackPayload builds it
 * (schema 1, a UUID submission id, bug/idea/other, a trimmed 5–3000 character message, a one-line
 * contact of at most 160 characters, optional diagnostics), keeps each accepted submission once
 * per id, and answers accepted with the same submission id; a body that breaks a rule gets 400.
 */
package com.briveren.stubs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

/**
 * Handles POSTs of feedback JSON; any other method gets 405. The body must have exactly the
 * expected key set, so an extra field is rejected. Rules are checked in order and the first one
 * broken is returned as the 400 message. An accepted body is stored as text under its submission
 * id, and submission() parses that text again on each call. A repeated id keeps the first body but
 * is still answered with 200 accepted.
 */
public final class FeedbackRoute implements StandInServer.Route {
    static final String PATH = "/api/v1/feedback";
    private static final Map<String, String> received = new LinkedHashMap<>();

    /** The submission kept under an id, or null when none was accepted. */
    public static synchronized JSONObject submission(String submissionId) throws org.json.JSONException {
        String body = received.get(submissionId);
        return body == null ? null : new JSONObject(body);
    }

    @Override public MockResponse answer(RecordedRequest request) throws Exception {
        if (!"POST".equals(request.getMethod())) return StandInServer.error(405, "method_not_allowed", "POST only");
        JSONObject body;
        try {
            body = new JSONObject(request.getBody().readUtf8());
        } catch (org.json.JSONException e) {
            return StandInServer.error(400, "invalid_feedback", "body is not a JSON object");
        }
        String problem = problem(body);
        if (problem != null) return StandInServer.error(400, "invalid_feedback", problem);
        String id = body.getString("submission_id");
        synchronized (FeedbackRoute.class) {
            received.putIfAbsent(id, body.toString());
        }
        return StandInServer.json(200, new JSONObject().put("status", "accepted").put("submission_id", id));
    }

    private static String problem(JSONObject body) {
        boolean diagnostics = body.has("diagnostics");
        if (!keys(body).equals(new HashSet<>(Arrays.asList(("schema submission_id category message contact" + (diagnostics ? " diagnostics" : "")).split(" ")))))
            return "unexpected fields";
        if (body.optInt("schema") != 1) return "schema must be 1";
        if (!body.optString("submission_id").matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) return "submission_id must be a UUID";
        if (!body.optString("category").matches("bug|idea|other")) return "unknown category";
        String message = body.optString("message"), contact = body.optString("contact");
        if (!message.equals(message.trim()) || message.length() < 5 || message.length() > 3000) return "message must be 5-3000 trimmed characters";
        if (!contact.equals(contact.trim()) || contact.length() > 160 || contact.matches("(?s).*[\\x00-\\x1f].*")) return "contact must be one line of at most 160 characters";
        if (message.matches("(?s).*[\\x00-\\x08\\x0b-\\x1f].*")) return "message holds control characters";
        if (!diagnostics) return null;
        JSONObject device = body.optJSONObject("diagnostics");
        if (device == null || !keys(device).equals(new HashSet<>(Arrays.asList("app_version", "android_api", "device_model")))
                || !(device.opt("android_api") instanceof Integer) || device.optString("app_version").isEmpty())
            return "diagnostics must hold app_version, android_api and device_model";
        return null;
    }

    private static HashSet<String> keys(JSONObject object) {
        HashSet<String> keys = new HashSet<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }
}
