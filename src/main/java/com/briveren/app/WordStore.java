/*
 * Keeps saved words and a log of their reviews in a two-table SQLite database at version 1. Words
 * are unique case-insensitively, so save() and importJson() silently skip duplicates and report
 * them as not inserted. review() advances a word's stage and due time through Learning.next and
 * logs the rating in one transaction. exportJson() and importJson() round-trip the words, without
 * ids or review history, in a "briveren-v1" JSON wrapper.
 */
package com.briveren.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local SQLite store for saved words and their review history. */
public final class WordStore extends SQLiteOpenHelper {
    /**
     * Mutable mirror of one words row; due and added are epoch milliseconds from
     * System.currentTimeMillis().
     */
    public static final class Word {
        public long id; public String word, meaning, sentence, phonetic, source; public int stage; public long due, added;
    }

    /**
     * The helper holds the application context rather than the caller's context.
     */
    public WordStore(Context context) { super(context.getApplicationContext(), "words.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        // COLLATE NOCASE UNIQUE makes "Apple" and "apple" collide. Column order matters, since
        // list() reads cursor columns by index 0 to 8.
        db.execSQL("CREATE TABLE words(id INTEGER PRIMARY KEY, word TEXT NOT NULL COLLATE NOCASE UNIQUE, meaning TEXT NOT NULL, sentence TEXT NOT NULL, phonetic TEXT NOT NULL, source TEXT NOT NULL, stage INTEGER NOT NULL DEFAULT 0, due INTEGER NOT NULL, added INTEGER NOT NULL)");
        // word_id has no foreign-key constraint, so delete() removes only the words row and its
        // review rows still count in todayReviews().
        db.execSQL("CREATE TABLE reviews(id INTEGER PRIMARY KEY, at INTEGER NOT NULL, word_id INTEGER NOT NULL, rating INTEGER NOT NULL)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) { }

    /**
     * Returns false when the word already exists case-insensitively, because CONFLICT_IGNORE makes
     * the insert return -1. A new word is due immediately and starts at stage 0.
     */
    public boolean save(String word, String meaning, String sentence, String phonetic, String source) {
        ContentValues v = new ContentValues();
        v.put("word", word.trim()); v.put("meaning", meaning); v.put("sentence", sentence); v.put("phonetic", phonetic);
        v.put("source", source); v.put("due", System.currentTimeMillis()); v.put("added", System.currentTimeMillis());
        return getWritableDatabase().insertWithOnConflict("words", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /**
     * Filter 1 keeps words due by now and filter 2 keeps stage 5 or higher; any other value
     * applies only the keyword match. An empty keyword becomes "%%" and matches every row.
     */
    public List<Word> list(String keyword, int filter) {
        StringBuilder where = new StringBuilder("(word LIKE ? ESCAPE '\\' OR meaning LIKE ? ESCAPE '\\')");
        if (filter == 1) where.append(" AND due <= ").append(System.currentTimeMillis());
        if (filter == 2) where.append(" AND stage >= 5");
        // Backslash is escaped first so the escapes added for % and _ are not doubled; keyword
        // "50%" then matches literally.
        String escaped = keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        String[] args = {"%" + escaped + "%", "%" + escaped + "%"};
        ArrayList<Word> out = new ArrayList<>();
        // A null column list selects all columns in table order, which the index reads below rely
        // on; newest additions come first.
        try (Cursor c = getReadableDatabase().query("words", null, where.toString(), args, null, null, "added DESC")) {
            while (c.moveToNext()) {
                Word w = new Word(); w.id=c.getLong(0); w.word=c.getString(1); w.meaning=c.getString(2); w.sentence=c.getString(3);
                w.phonetic=c.getString(4); w.source=c.getString(5); w.stage=c.getInt(6); w.due=c.getLong(7); w.added=c.getLong(8); out.add(w);
            }
        }
        return out;
    }

    public int count(boolean dueOnly) {
        String sql = "SELECT COUNT(*) FROM words" + (dueOnly ? " WHERE due <= " + System.currentTimeMillis() : "");
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) { c.moveToFirst(); return c.getInt(0); }
    }
    public int todayReviews() {
        // Cutoff is local midnight today, so only reviews since the start of the current calendar
        // day are counted.
        Calendar cal=Calendar.getInstance(); cal.set(Calendar.HOUR_OF_DAY,0); cal.set(Calendar.MINUTE,0); cal.set(Calendar.SECOND,0); cal.set(Calendar.MILLISECOND,0);
        try (Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM reviews WHERE at >= ?", new String[]{String.valueOf(cal.getTimeInMillis())})) { c.moveToFirst(); return c.getInt(0); }
    }

    /**
     * The update and the log row commit together; if either throws, endTransaction runs without
     * success and both roll back. The next schedule starts from word.stage as passed in, not a
     * fresh read.
     */
    public void review(Word word, int rating) {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            long now=System.currentTimeMillis(); Learning.Schedule next=Learning.next(word.stage, rating, now);
            ContentValues update=new ContentValues(); update.put("stage", next.stage); update.put("due", next.due);
            db.update("words", update, "id=?", new String[]{String.valueOf(word.id)});
            ContentValues log=new ContentValues(); log.put("at", now); log.put("word_id", word.id); log.put("rating", rating);
            db.insert("reviews", null, log); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public void delete(long id) { getWritableDatabase().delete("words", "id=?", new String[]{String.valueOf(id)}); }

    public String exportJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Exports every word, newest first.
        for (Word w : list("", 0)) {
            JSONObject o=new JSONObject(); o.put("word", w.word); o.put("meaning", w.meaning); o.put("sentence", w.sentence);
            o.put("phonetic", w.phonetic); o.put("source", w.source); o.put("stage", w.stage); o.put("due", w.due); o.put("added", w.added); array.put(o);
        }
        return new JSONObject().put("format", "briveren-v1").put("words", array).toString(2);
    }

    public int importJson(String json) throws JSONException {
        // A missing or different format string is rejected before anything is written.
        JSONObject root=new JSONObject(json); if(!"briveren-v1".equals(root.optString("format"))) throw new JSONException("不支持的生词本格式");
        JSONArray array=root.getJSONArray("words"); if(array.length()>20000) throw new JSONException("文件过大");
        SQLiteDatabase db=getWritableDatabase(); int imported=0; db.beginTransaction();
        // Any invalid entry throws inside the transaction, so nothing from the file is kept. Stage
        // is clamped to 0..6 (9 becomes 6, -1 becomes 0). Missing due and added values default to
        // now. Words that already exist are skipped and not counted.
        try { for(int i=0;i<array.length();i++){ JSONObject o=array.getJSONObject(i); String word=o.getString("word").trim(); if(word.isEmpty()||word.length()>200) throw new JSONException("无效单词"); ContentValues v=new ContentValues(); v.put("word", word); v.put("meaning", o.getString("meaning")); v.put("sentence", o.optString("sentence")); v.put("phonetic", o.optString("phonetic")); v.put("source", o.optString("source", "导入")); int stage=Math.max(0,Math.min(6,o.optInt("stage"))); v.put("stage",stage); v.put("due", o.optLong("due", System.currentTimeMillis())); v.put("added", o.optLong("added", System.currentTimeMillis())); if(db.insertWithOnConflict("words", null, v, SQLiteDatabase.CONFLICT_IGNORE)!=-1) imported++; }
          // Returns only the number of rows actually inserted.
          db.setTransactionSuccessful(); } finally { db.endTransaction(); } return imported;
    }
}
