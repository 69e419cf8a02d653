package com.briveren.app;

import java.io.IOException;
import java.util.Arrays;

/** Conversation voices per realtime model; ids and labels are index-aligned. */
final class RealtimeVoices {
    /** The voices qwen3.8 models offer; Tina is their default. */
    private static final String[] VOICES = {"Tina", "Aiden", "Jennifer", "Mione"};
    private static final String[] LABELS = {"Tina", "Aiden · 美语男声", "Jennifer · 美语女声", "Mione · 英伦风格"};

    /** Other models take the first 16 qwen3.8 voices followed by Ethan, their default. */
    private static final int SHARED = Math.min(16, VOICES.length);

    static String[] ids(String model) {
        if (modern(model)) return VOICES.clone();
        String[] ids = Arrays.copyOf(VOICES, SHARED + 1);
        ids[SHARED] = "Ethan";
        return ids;
    }

    static String[] labels(String model) {
        if (modern(model)) return LABELS.clone();
        String[] labels = Arrays.copyOf(LABELS, SHARED + 1);
        labels[SHARED] = "Ethan · 阳光温暖";
        return labels;
    }

    static String defaultVoice(String model) {
        return modern(model) ? "Tina" : "Ethan";
    }

    /** -1 when the model does not offer the voice. */
    static int index(String model, String voice) {
        return Arrays.asList(ids(model)).indexOf(voice);
    }

    /** The voice when the model offers it, else the model's default. */
    static String compatible(String model, String voice) {
        return index(model, voice) < 0 ? defaultVoice(model) : voice;
    }

    static String validate(String model, String voice) throws IOException {
        if (index(model, voice) < 0) throw new IOException("请选择当前实时模型支持的音色");
        return voice;
    }

    static String label(String model, String voice) {
        return labels(model)[index(model, compatible(model, voice))];
    }

    private static boolean modern(String model) {
        return model != null && model.startsWith("qwen3.8-");
    }

    private RealtimeVoices() {}
}
