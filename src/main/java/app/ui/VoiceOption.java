/*
 * Holds one validated text-to-speech choice: a voice name from the fixed list, a language of
 * English or Auto, and a speed multiplier. The constructor throws IllegalArgumentException with a
 * message the user can read for any bad value, so every instance, DEFAULT included, has passed
 * these checks.
 */
package app.ui;

public final class VoiceOption {
    public static final String[] VOICE_NAMES = {
        "Aiden", "Jennifer", "Serena", "Cherry", "Ryan", "Neil", "Ethan", "Maia", "Kai", "Katerina",
        "Mia", "Elias", "Seren", "Eldric Sage", "Andre", "Chelsie", "Momo", "Vivian", "Moon", "Vincent"
    };

    /**
     * Labels pair with VOICE_NAMES by index, so both arrays must keep the same order and length.
     */
    public static final String[] VOICE_LABELS = {
        "Aiden · 美语男声", "Jennifer · 美语女声", "Serena · 温柔女声", "Cherry · 活力女声",
        "Ryan · 富有表现力的男声", "Neil · 新闻播报男声", "Ethan · 阳光男声", "Maia · 知性女声",
        "Kai · 舒缓男声", "Katerina · 成熟女声", "Mia · 柔和女声", "Elias · 讲解女声",
        "Seren · 温和女声", "Eldric Sage · 沉稳长者", "Andre · 磁性男声", "Chelsie · 灵动女声",
        "Momo · 活泼女声", "Vivian · 个性女声", "Moon · 率性男声", "Vincent · 沙哑男声"
    };
    public final String voice;
    public final String language;
    public final float speed;
    public static final VoiceOption DEFAULT = new VoiceOption("Aiden", "English", 1.0f);

    public VoiceOption(String voice, String language, float speed) {
        if (!java.util.Arrays.asList(VOICE_NAMES).contains(voice)) throw new IllegalArgumentException("请选择列表中的音色");
        if (!"English".equals(language) && !"Auto".equals(language)) throw new IllegalArgumentException("请选择英语或自动识别");
        // isFinite rejects NaN, which would slip past both range comparisons; for example 1.3f
        // throws and 1.25f is accepted.
        if (!Float.isFinite(speed) || speed < 0.75f || speed > 1.25f) throw new IllegalArgumentException("语速应在 0.75 至 1.25 倍之间");
        this.voice = voice;
        this.language = language;
        this.speed = speed;
    }
}
