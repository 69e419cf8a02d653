/*
 * An immutable, validated text-to-speech setting. The voice must be in VOICES, the language must
 * be exactly "English" or "Auto", and the speed must be a finite value from 0.75 to 1.25.
 * Otherwise the constructor throws IllegalArgumentException, so every instance satisfies these
 * rules.
 */
package com.briveren.app;

import java.util.Arrays;

final class TtsProfile {
    static final String[] VOICES = {"Aiden", "Jennifer", "Serena", "Cherry", "Ryan",
            "Neil", "Ethan", "Maia", "Kai", "Katerina", "Mia", "Elias", "Seren",
            "Eldric Sage", "Andre", "Chelsie", "Momo", "Vivian", "Moon", "Vincent"};
    /**
     * label() indexes this array by the voice's position in VOICES, so both arrays must keep the
     * same length and order.
     */
    static final String[] LABELS = {
            "Aiden · 美语男声", "Jennifer · 美语女声", "Serena · 温柔女声",
            "Cherry · 活力女声", "Ryan · 富有表现力的男声", "Neil · 新闻播报男声",
            "Ethan · 阳光男声", "Maia · 知性女声", "Kai · 舒缓男声",
            "Katerina · 成熟女声", "Mia · 柔和女声", "Elias · 讲解女声",
            "Seren · 温和女声", "Eldric Sage · 沉稳长者", "Andre · 磁性男声",
            "Chelsie · 灵动女声", "Momo · 活泼女声", "Vivian · 个性女声",
            "Moon · 率性男声", "Vincent · 沙哑男声"
    };
    static final TtsProfile DEFAULT = new TtsProfile("Aiden", "English", 1f);
    final String voice; final String language; final float speed;
    TtsProfile(String voice, String language, float speed) {
        if (!Arrays.asList(VOICES).contains(voice)) throw new IllegalArgumentException("请选择列表中的音色");
        if (!"English".equals(language) && !"Auto".equals(language)) throw new IllegalArgumentException("请选择英语或自动识别");
        // Float.isFinite is needed because NaN fails both range comparisons and would otherwise be
        // accepted.
        if (!Float.isFinite(speed) || speed < .75f || speed > 1.25f) throw new IllegalArgumentException("语速应在 0.75 至 1.25 倍之间");
        this.voice = voice; this.language = language; this.speed = speed;
    }
    /**
     * The constructor guarantees membership, so the index is never -1 and label() stays in bounds.
     */
    int voiceIndex() { return Arrays.asList(VOICES).indexOf(voice); }
    String label() { return LABELS[voiceIndex()]; }
}
