/*
 * Holds a provider, model and API key, validated on construction so that a bad value throws
 * IllegalArgumentException with a user-facing message; an empty key passes, and ready() tells
 * whether one is set.
 */
package com.briveren.app;

final class AiProfile {
    final AiProvider provider;
    final String model;
    final String key;

    AiProfile(AiProvider provider, String model, String key) {
        this.provider = provider;
        this.model = validateModel(model);
        this.key = validateKey(key);
    }

    boolean ready() {
        return !key.isEmpty();
    }

    static String validateModel(String value) {
        String model = value == null ? "" : value.trim();
        if (model.isEmpty() || model.length() > 120 || !model.matches("[A-Za-z0-9_./:-]+")) {
            throw new IllegalArgumentException("请填写有效的模型名称，或使用默认模型");
        }
        return model;
    }

    static String validateKey(String value) {
        String key = value == null ? "" : value.trim();
        // The key may be empty; otherwise, after trimming, it must be at most 4096 printable ASCII
        // characters with no spaces.
        if (key.length() > 4096 || (!key.isEmpty() && !key.matches("[!-~]+"))) {
            throw new IllegalArgumentException("API Key 含有空格或无效字符，请重新粘贴");
        }
        return key;
    }
}
