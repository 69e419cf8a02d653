/*
 * Validates the workspace, model, key and voice for a realtime session and builds the WebSocket
 * address from them. The constructor throws IOException at the first invalid field, and it checks
 * the voice after the model because the allowed voices depend on it.
 */
package com.briveren.app;

import java.io.IOException;
import java.util.Locale;

/** Validated Beijing-region realtime profile. */
final class RealtimeProfile {
    static final String DEFAULT_MODEL = "qwen3.8-omni-flash-realtime";

    final String workspace;
    final String model;
    final String key;
    final String voice;

    RealtimeProfile(String workspace, String model, String key) throws IOException {
        this(workspace, model, key, RealtimeVoices.defaultVoice(model));
    }

    RealtimeProfile(String workspace, String model, String key, String voice) throws IOException {
        this.workspace = validateWorkspace(workspace);
        this.model = validateModel(model);
        this.key = AiProfile.validateKey(key);
        if (this.key.isEmpty()) throw new IOException("请先配置实时对话 API Key");
        this.voice = RealtimeVoices.validate(this.model, voice);
    }

    static String validateWorkspace(String value) throws IOException {
        String cleaned = value == null ? "" : value.trim();
        // Accepts one to 63 letters, digits or hyphens, not starting or ending with a hyphen, so
        // the value fits as a host label in url(); for example " Ws-01 " becomes "ws-01".
        if (!cleaned.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) {
            throw new IOException("请填写北京地域的业务空间 ID（不是网址）");
        }
        return cleaned.toLowerCase(Locale.ROOT);
    }

    static String validateModel(String value) throws IOException {
        String cleaned = AiProfile.validateModel(value);
        // Accepts 3.8 or 3.5, flash or plus, and an optional suffix of digits and hyphens such as
        // "-1".
        if (!cleaned.matches("qwen3\\.(?:8|5)-omni-(?:flash|plus)-realtime(?:-[0-9-]+)?")) {
            throw new IOException("请使用千问 Omni Realtime 实时语音模型");
        }
        return cleaned;
    }

    String url() {
        return "wss://" + workspace + ".cn-beijing.maas.aliyuncs.com/api-ws/v1/realtime?model=" + model;
    }
}
