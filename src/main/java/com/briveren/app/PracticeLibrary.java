package com.briveren.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The built-in listening and shadowing lessons from assets/practice.json. Each sentence has its
 * own audio asset under practice/<id>/<index>.wav, stored uncompressed so it can be played
 * through AssetManager.openFd.
 */
final class PracticeLibrary {
    static final class Lesson {
        String id, title, level, category, url, translation;
        String[] sentences;

        String text() { return String.join(" ", sentences); }

        String audio(int index) { return "practice/" + id + "/" + index + ".wav"; }
    }

    /** Never empty: MainActivity indexes it with floorMod. */
    final List<Lesson> lessons;

    /**
     * Any failure (a missing asset, malformed JSON, a missing required key, a lesson without
     * sentences or no lesson at all) aborts the load, so no partial library is returned.
     */
    PracticeLibrary(Context context) {
        List<Lesson> loaded = new ArrayList<>();
        try (InputStream input = context.getAssets().open("practice.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            JSONArray data = new JSONArray(output.toString(StandardCharsets.UTF_8.name()));
            for (int i = 0; i < data.length(); i++) {
                JSONObject object = data.getJSONObject(i);
                Lesson lesson = new Lesson();
                lesson.id = object.getString("id");
                lesson.title = object.getString("title");
                lesson.level = object.getString("level");
                lesson.category = object.getString("category");
                // Required although nothing shows it yet.
                object.getString("source");
                lesson.url = object.optString("url");
                lesson.translation = object.getString("translation");
                JSONArray sentences = object.getJSONArray("sentences");
                if (sentences.length() == 0) throw new IllegalStateException("empty lesson " + lesson.id);
                lesson.sentences = new String[sentences.length()];
                for (int j = 0; j < sentences.length(); j++) lesson.sentences[j] = sentences.getString(j);
                loaded.add(lesson);
            }
            if (loaded.isEmpty()) throw new IllegalStateException("no lessons");
        } catch (Exception error) {
            throw new IllegalStateException("练习素材无法加载", error);
        }
        lessons = Collections.unmodifiableList(loaded);
    }

    /**
     * Splits the user's own text after . ! ? and at line breaks, the same cut Learning.sentence
     * uses. Blank pieces are dropped; text with no cut stays one sentence, so the result is never
     * empty.
     */
    static String[] sentences(String text) {
        List<String> out = new ArrayList<>();
        for (String part : text.split("(?<=[.!?])\\s+|\\n")) {
            String sentence = MyMemoryProtocol.normalize(part);
            if (!sentence.isEmpty()) out.add(sentence);
        }
        if (out.isEmpty()) out.add(MyMemoryProtocol.normalize(text));
        return out.toArray(new String[0]);
    }
}
