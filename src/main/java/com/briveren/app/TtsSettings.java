/*
 * Persists the text-to-speech profile in private preferences. snapshot rebuilds it with per-field
 * defaults, and save writes all three fields in one commit.
 */
package com.briveren.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

final class TtsSettings {
    private final SharedPreferences prefs;
    TtsSettings(Context c) { prefs = c.getSharedPreferences("tts_preferences_v1", Context.MODE_PRIVATE); }
    TtsProfile snapshot() {
        // A stored value of the wrong type, or any value that fails validation, discards every
        // stored field. For example, a speed of 2.0 returns the whole DEFAULT profile.
        try { return new TtsProfile(prefs.getString("voice", TtsProfile.DEFAULT.voice), prefs.getString("language", TtsProfile.DEFAULT.language), prefs.getFloat("speed", TtsProfile.DEFAULT.speed)); }
        catch (RuntimeException invalid) { return TtsProfile.DEFAULT; }
    }
    void save(TtsProfile p) throws IOException {
        // commit writes synchronously and returns false if the write fails, and that result is
        // turned into an IOException.
        if (!prefs.edit().putString("voice", p.voice).putString("language", p.language).putFloat("speed", p.speed).commit()) throw new IOException("发音设置未保存，请重试");
    }
}
