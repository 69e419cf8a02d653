/*
 * Caches word translations in private shared preferences. Each entry is a JSON object holding the
 * translation and the write time in milliseconds, stored under the word's normalized key. get
 * returns a translation only while it is at most MAX_AGE old. put evicts the entry with the
 * smallest timestamp when a new key would push the store past MAX_ENTRIES.
 */
package com.briveren.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class TranslationCache {
    private static final int MAX_ENTRIES = 300;
    /**
     * Thirty days in milliseconds is 2,592,000,000, which is above the int range, so the 30L
     * literal keeps the product in long arithmetic.
     */
    private static final long MAX_AGE = 30L * 24 * 60 * 60 * 1000;
    private final SharedPreferences prefs;

    TranslationCache(Context context) { prefs = context.getApplicationContext().getSharedPreferences("mymemory_cache_v1", Context.MODE_PRIVATE); }

    String get(String word) {
        // A missing key, text that is not valid JSON, or an object lacking either field ends in
        // the catch, so the caller gets an empty string.
        String raw = prefs.getString(MyMemoryProtocol.normalize(word), "");
        // A negative age means the stored time is ahead of the clock, and such an entry counts as
        // stale just like one past MAX_AGE.
        try { JSONObject item = new JSONObject(raw); long age = System.currentTimeMillis() - item.getLong("time"); if (age >= 0 && age <= MAX_AGE) return item.getString("translation"); }
        catch (JSONException ignored) {}
        return "";
    }

    void put(String word, String translation) {
        try {
            String key = MyMemoryProtocol.normalize(word);
            // The map is a snapshot taken before any edit, so the eviction scan and the size check
            // see the store as it was before this put.
            Map<String, ?> all; SharedPreferences.Editor editor = prefs.edit(); all = prefs.getAll();
            // When full, evict the entry with the oldest timestamp to make room for a new key.
            if (!all.containsKey(key) && all.size() >= MAX_ENTRIES) {
                String oldest = null; long oldestTime = Long.MAX_VALUE;
                // An entry whose time cannot be parsed counts as time 0 and is evicted first. For
                // stored times 5, unparseable and 3, the unparseable entry goes. On a tie the
                // first entry seen in iteration order is kept as the choice.
                for (Map.Entry<String, ?> entry : all.entrySet()) { long time = 0; try { time = new JSONObject(String.valueOf(entry.getValue())).getLong("time"); } catch (JSONException ignored) {} if (oldest == null || time < oldestTime) { oldest = entry.getKey(); oldestTime = time; } }
                if (oldest != null) editor.remove(oldest);
            }
            // A single synchronous commit applies the eviction and the new value together.
            editor.putString(key, new JSONObject().put("translation", translation).put("time", System.currentTimeMillis()).toString()).commit();
        } catch (JSONException ignored) {}
    }
}
