package com.briveren.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bundled CET word list (assets/vocabulary/cet.json) with study progress per book in
 * deck-progress.db. The list is read once into memory; progress rows exist only for studied words.
 */
final class DeckStore extends SQLiteOpenHelper {
    /** stage -1 means never studied in this book; due is 0 then. */
    static final class Entry {
        String word, meaning, phonetic; boolean cet4; int frequency; int stage = -1; long due;
    }

    private final List<Entry> entries = new ArrayList<>();

    DeckStore(Context context) {
        super(context.getApplicationContext(), "deck-progress.db", null, 1);
        try (InputStream input = context.getAssets().open("vocabulary/cet.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = input.read(chunk)) != -1; ) output.write(chunk, 0, n);
            JSONArray array = new JSONArray(output.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                // Only phonetic is optional; any other missing key aborts the whole load.
                JSONObject o = array.getJSONObject(i); Entry e = new Entry();
                e.word = o.getString("word"); e.meaning = o.getString("meaning"); e.phonetic = o.optString("phonetic");
                e.cet4 = o.getBoolean("cet4"); e.frequency = o.getInt("frequency"); entries.add(e);
            }
        } catch (Exception e) {
            throw new IllegalStateException("离线词汇表无法加载", e);
        }
        // Lower frequency values are more common words, so they come first.
        entries.sort(Comparator.comparingInt(e -> e.frequency));
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // One progress row per word in each book, so cet4 and cet6 are studied separately.
        db.execSQL("CREATE TABLE progress(book TEXT NOT NULL, word TEXT NOT NULL, stage INTEGER NOT NULL, due INTEGER NOT NULL, PRIMARY KEY(book,word))");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) { }

    /**
     * Only "cet4" narrows the list, to entries flagged cet4; "cet6" holds the whole list. The
     * search is lower-cased for the word and compared as typed for the meaning. Filter 1 keeps
     * unstudied words, 2 studied words due now, 3 stage 5 or higher; any other value keeps all.
     * Returns copies, so the loaded list never carries one book's progress.
     */
    List<Entry> list(String deck, String search, int filter) {
        HashMap<String, long[]> progress = new HashMap<>();
        try (Cursor c = getReadableDatabase().query("progress", new String[]{"word", "stage", "due"}, "book=?", new String[]{deck}, null, null, null)) {
            while (c.moveToNext()) progress.put(c.getString(0), new long[]{c.getInt(1), c.getLong(2)});
        }
        String needle = search.trim().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        ArrayList<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            if (deck.equals("cet4") && !e.cet4) continue;
            if (!needle.isEmpty() && !e.word.toLowerCase(Locale.ROOT).contains(needle) && !e.meaning.contains(needle)) continue;
            long[] state = progress.get(e.word);
            int stage = state == null ? -1 : (int) state[0]; long due = state == null ? 0 : state[1];
            if (filter == 1 && stage != -1) continue;
            if (filter == 2 && (stage == -1 || due > now)) continue;
            if (filter == 3 && stage < 5) continue;
            Entry copy = new Entry(); copy.word = e.word; copy.meaning = e.meaning; copy.phonetic = e.phonetic;
            copy.cet4 = e.cet4; copy.frequency = e.frequency; copy.stage = stage; copy.due = due; out.add(copy);
        }
        return out;
    }

    /** A round of at most 20 words: due words first, then unstudied ones. */
    List<Entry> study(String deck) {
        List<Entry> due = list(deck, "", 2);
        ArrayList<Entry> queue = new ArrayList<>(due.subList(0, Math.min(20, due.size())));
        for (Entry e : list(deck, "", 1)) {
            if (queue.size() >= 20) break;
            queue.add(e);
        }
        return queue;
    }

    /** Saves the rating as progress in this book. The passed entry keeps its old stage and due. */
    void review(String deck, Entry entry, int rating) {
        Learning.Schedule next = Learning.next(entry.stage, rating, System.currentTimeMillis());
        ContentValues v = new ContentValues();
        v.put("book", deck); v.put("word", entry.word); v.put("stage", next.stage); v.put("due", next.due);
        getWritableDatabase().insertWithOnConflict("progress", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
