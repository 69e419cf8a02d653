/*
 * Builds JSON events for the realtime voice service. event stamps each message with its type and a
 * fresh id. configure produces the session.update that sets audio formats, voice, the practice
 * prompt and turn detection. safeError turns an HTTP status and an error code into fixed
 * user-facing messages. TOPICS holds one label per SCENARIOS entry, matched by index.
 */
package com.briveren.app;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Qwen-Omni-Realtime event builders and practice prompts. */
final class RealtimeProtocol {
    static final String[] TOPICS = {"技术晨会", "代码评审", "问题排查", "科技闲聊"};

    private static final String[] SCENARIOS = {
            "You are a teammate in a daily stand-up. Ask about yesterday's work, today's plan and blockers.",
            "You are a friendly engineer reviewing a pull request. Discuss tests, errors and design trade-offs.",
            "You are a teammate diagnosing a slow service. Ask about symptoms, measurements and possible causes.",
            "You are a colleague discussing software, the internet and AI tools. Avoid inventing current news."
    };

    static JSONObject event(String type) throws JSONException {
        // Each call appends a new random UUID after the evt_ prefix, so every event carries its
        // own id.
        return new JSONObject().put("type", type).put("event_id", "evt_" + UUID.randomUUID());
    }

    static JSONObject configure(int topic, String model) throws JSONException {
        return configure(topic, model, RealtimeVoices.defaultVoice(model));
    }

    static JSONObject configure(int topic, String model, String voice) throws JSONException {
        // Models starting with qwen3.8- take the richer payload: extra input format fields and the
        // voice inside audio.output. Other models get the voice at session level below.
        boolean modernPayload = model.startsWith("qwen3.8-");
        // The voice is checked before anything is built, so an unsupported pairing throws
        // IllegalArgumentException and no event is produced.
        if (RealtimeVoices.index(model, voice) < 0) throw new IllegalArgumentException("Unsupported realtime voice");
        // Microphone input is described as 16 kHz PCM, while output is 24 kHz, the rate the
        // playback buffer is sized for.
        JSONObject inputFormat = new JSONObject().put("type", "pcm").put("sample_rate", 16_000);
        if (modernPayload) {
            inputFormat.put("sample_format", "s16le").put("channels", 1)
                    .put("packing", "interleaved").put("channel_layout", "mono");
        }
        JSONObject audio = new JSONObject()
                .put("input", new JSONObject().put("format", inputFormat))
                .put("output", new JSONObject().put(
                        "format", new JSONObject().put("type", "pcm").put("sample_rate", 24_000)));
        if (modernPayload) audio.getJSONObject("output").put("voice", voice);
        String prompt = "Practice spoken English with an adult IT professional at B1-B2 level. "
                + SCENARIOS[Math.floorMod(topic, SCENARIOS.length)]
                + " Speak natural English. Keep each reply to one or two short sentences and ask "
                + "one question at a time. Let the learner finish speaking. If asked, briefly explain "
                + "a phrase in Chinese, then return to English. Offer a gentle correction only when "
                + "useful; do not interrupt every sentence. Never request passwords, API keys, "
                + "private customer information or production secrets.";
        JSONObject session = new JSONObject()
                .put("modalities", new JSONArray().put("text").put("audio"))
                .put("instructions", prompt)
                .put("audio", audio)
                .put("input_audio_transcription", new JSONObject().put("model", "qwen3-asr-flash-realtime"))
                .put("turn_detection", new JSONObject()
                        .put("type", "semantic_vad").put("threshold", 0.55)
                        .put("silence_duration_ms", 900))
                .put("max_tokens", 256)
                .put("enable_search", false);
        if (!modernPayload) session.put("voice", voice);
        return event("session.update").put("session", session);
    }

    static String safeError(int http, String code) {
        // A null code counts as empty, so only the HTTP status decides.
        String normalized = code == null ? "" : code.toLowerCase(Locale.ROOT);
        // Checks run in order and the first hit wins. For example, http 400 with code
        // invalid_api_key gives the key message, not the configuration one. The raw code is never
        // shown to the user.
        if (http == 401 || normalized.contains("api_key") || normalized.contains("apikey")
                || normalized.contains("authentication")) return "Key 无效或已失效，请检查实时语音配置";
        if (http == 403 || normalized.contains("permission") || normalized.contains("access_denied")) {
            return "没有实时模型权限，请核对北京地域、业务空间与模型权限";
        }
        if (http == 429 || normalized.contains("rate_limit")
                || normalized.contains("quota") || normalized.contains("balance")) {
            return "实时语音额度不足或请求过快，请检查百炼账户后重试";
        }
        if (http == 400 || http == 404 || normalized.contains("model")
                || normalized.contains("invalid_parameter")) return "实时模型或配置不可用，请核对模型名称与业务空间 ID";
        // Any other status or code, such as a 500 with an unknown code, falls back to the generic
        // reconnect message.
        return "实时连接未能继续，请检查网络后重新开始";
    }
}
