/*
 * One SQLiteOpenHelper class serves two separate databases, chosen by the constructor. The
 * MainActivity constructor opens deck-progress.db, whose progress table holds study state per
 * book, and loads the bundled word list from assets into memory; listProgressWords combines the
 * two. The ContextWrapper constructor opens words.db, which holds saved words and reviews, and
 * keeps the application context. The query, import, export and save methods work on its words
 * table. listProgressWords casts data to a list and saveWord casts it to a Context, so each works
 * only on an instance built by the matching constructor.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ui.compat.AnalysisResult;

import com.briveren.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReviewRepository extends SQLiteOpenHelper {
    /**
     * 0 for the progress database and 1 for the words database; selects the branch taken in
     * onCreate and onUpgrade.
     */
    public final int schemaKind;
    /**
     * Holds the sorted WordEntry list when schemaKind is 0 and the application Context when it is
     * 1.
     */
    public final Object data;

    public ReviewRepository(ContextWrapper wrapper) {
        super(wrapper.getApplicationContext(), "words.db", null, 1);
        schemaKind = 1;
        data = wrapper.getApplicationContext();
    }

    public ReviewRepository(MainActivity activity) {
        super(activity.getApplicationContext(), "deck-progress.db", null, 1);
        schemaKind = 0;
        data = new ArrayList();
        // The whole asset is read into memory in 8 KB chunks and decoded as UTF-8 before parsing.
        try (InputStream input = activity.getAssets().open("vocabulary/cet.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = input.read(chunk)) != -1; ) output.write(chunk, 0, n);
            JSONArray array = new JSONArray(output.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                WordEntry entry = new WordEntry();
                entry.word = item.getString("word");
                entry.meaning = item.getString("meaning");
                // Only phonetic is optional (optString yields an empty string); the other getters
                // throw on a missing key, which aborts the whole load.
                entry.phonetic = item.optString("phonetic");
                entry.cet4 = item.getBoolean("cet4");
                entry.frequency = item.getInt("frequency");
                ((ArrayList) data).add(entry);
            }
            ((ArrayList) data).sort(Comparator.comparingInt(new SortKeyFunction(1)));
        } catch (Exception exception) {
            // Any failure, such as a missing asset, malformed JSON or a missing required key,
            // makes construction throw, so no instance exists without its word list.
            throw new IllegalStateException("离线词汇表无法加载", exception);
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        switch (schemaKind) {
            case 0:
                // The composite key allows one progress row per word in each book.
                database.execSQL("CREATE TABLE progress(book TEXT NOT NULL, word TEXT NOT NULL, stage INTEGER NOT NULL, due INTEGER NOT NULL, PRIMARY KEY(book,word))");
                return;
            default:
                // COLLATE NOCASE UNIQUE makes words that differ only in case collide, so the
                // CONFLICT_IGNORE inserts below skip them; due and added hold epoch milliseconds.
                database.execSQL("CREATE TABLE words(id INTEGER PRIMARY KEY, word TEXT NOT NULL COLLATE NOCASE UNIQUE, meaning TEXT NOT NULL, sentence TEXT NOT NULL, phonetic TEXT NOT NULL, source TEXT NOT NULL, stage INTEGER NOT NULL DEFAULT 0, due INTEGER NOT NULL, added INTEGER NOT NULL)");
                database.execSQL("CREATE TABLE reviews(id INTEGER PRIMARY KEY, at INTEGER NOT NULL, word_id INTEGER NOT NULL, rating INTEGER NOT NULL)");
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        switch (schemaKind) {
            case 0:
                migrateV1(database, oldVersion, newVersion);
                return;
            default:
                migrateV2(database, oldVersion, newVersion);
        }
    }

    private void migrateV1(SQLiteDatabase database, int oldVersion, int newVersion) {}

    private void migrateV2(SQLiteDatabase database, int oldVersion, int newVersion) {}

    public AnalysisResult loadVocabulary() throws NoSuchAlgorithmException, JSONException {
        ArrayList words = new ArrayList();
        // Keeps words of 2 to 40 characters that start with a letter and contain only letters,
        // apostrophes and hyphens (the doubled quote is an escaped apostrophe in SQL). Rows come
        // newest first, at most 501 of them.
        try (Cursor cursor = getReadableDatabase().query("words", new String[] {"id", "word", "meaning", "phonetic"}, "length(word) BETWEEN 2 AND 40 AND word GLOB '[A-Za-z]*' AND word NOT GLOB '*[^A-Za-z''-]*'", null, null, null, "added DESC, id DESC", String.valueOf(501))) {
            while (cursor.moveToNext()) words.add(new WordItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        return new AnalysisResult(words);
    }

    public int countWords(boolean dueOnly) {
        // With dueOnly, the current time is inlined as a literal and only words due by now are
        // counted; otherwise every row is counted.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM words" + (dueOnly ? " WHERE due <= " + System.currentTimeMillis() : ""), null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    public String exportJson() throws JSONException {
        JSONArray array = new JSONArray();
        // An empty search becomes the pattern %%, which matches every row, so scope 0 exports all
        // saved words, newest first.
        for (ReviewCard word : (ArrayList<ReviewCard>) searchWords(0, "")) {
            JSONObject item = new JSONObject();
            item.put("word", word.word);
            item.put("meaning", word.meaning);
            item.put("sentence", word.sentence);
            item.put("phonetic", word.phonetic);
            item.put("source", word.source);
            item.put("stage", word.stage);
            item.put("due", word.due);
            item.put("added", word.added);
            array.put(item);
        }
        // importJson accepts only this format tag, so an export can be read back in.
        return new JSONObject().put("format", "briveren-v1").put("words", array).toString(2);
    }

    public ReviewCard findWord(String word) {
        // The column's NOCASE collation makes this lookup case-insensitive; null is returned when
        // no row matches.
        try (Cursor cursor = getReadableDatabase().query("words", null, "word=?", new String[] {word}, null, null, null, "1")) {
            if (!cursor.moveToFirst()) return null;
            ReviewCard card = new ReviewCard();
            // Columns are read by position in CREATE TABLE order: id, word, meaning, sentence,
            // phonetic, source, stage, due, added.
            card.id = cursor.getLong(0);
            card.word = cursor.getString(1);
            card.meaning = cursor.getString(2);
            card.sentence = cursor.getString(3);
            card.phonetic = cursor.getString(4);
            card.source = cursor.getString(5);
            card.stage = cursor.getInt(6);
            card.due = cursor.getLong(7);
            card.added = cursor.getLong(8);
            return card;
        }
    }

    public int importJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        if (!"briveren-v1".equals(root.optString("format"))) throw new JSONException("不支持的生词本格式");
        JSONArray array = root.getJSONArray("words");
        // Both checks run before any write: a wrong format tag or more than 20,000 entries rejects
        // the file outright.
        if (array.length() > 20000) throw new JSONException("文件过大");
        SQLiteDatabase database = getWritableDatabase();
        int imported = 0;
        database.beginTransaction();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String word = item.getString("word").trim();
                // Throwing here skips setTransactionSuccessful, so endTransaction rolls back rows
                // already inserted and the import is all-or-nothing.
                if (word.isEmpty() || word.length() > 200) throw new JSONException("无效单词");
                ContentValues values = new ContentValues();
                values.put("word", word);
                values.put("meaning", item.getString("meaning"));
                values.put("sentence", item.optString("sentence"));
                values.put("phonetic", item.optString("phonetic"));
                values.put("source", item.optString("source", "导入"));
                // Stage is clamped to 0..6, so 9 becomes 6 and -2 becomes 0; a missing due or
                // added defaults to the current time.
                values.put("stage", Math.max(0, Math.min(6, item.optInt("stage"))));
                values.put("due", item.optLong("due", System.currentTimeMillis()));
                values.put("added", item.optLong("added", System.currentTimeMillis()));
                // Words already present, ignoring case, are skipped and not counted: importing
                // three entries of which one exists returns 2.
                if (database.insertWithOnConflict("words", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) imported++;
            }
            database.setTransactionSuccessful();
            return imported;
        } finally {
            database.endTransaction();
        }
    }

    public ArrayList listProgressWords(int scope, String gradeBook, String search) {
        HashMap<String, long[]> progress = new HashMap<>();
        // Maps each studied word in this book to {stage, due}, read from the word, stage and due
        // columns.
        try (Cursor cursor = getReadableDatabase().query("progress", null, "book=?", new String[]{gradeBook}, null, null, null)) {
            while (cursor.moveToNext()) progress.put(cursor.getString(1), new long[]{cursor.getInt(2), cursor.getLong(3)});
        }
        String needle = search.trim().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        ArrayList<WordEntry> words = new ArrayList<>();
        for (WordEntry entry : (ArrayList<WordEntry>) data) {
            // Only the book name cet4 narrows the list, to entries flagged cet4; any other name
            // uses the whole list.
            if ("cet4".equals(gradeBook) && !entry.cet4) continue;
            // The search text is lowercased for the word match, but the meaning is compared as
            // stored.
            if (!needle.isEmpty()
                    && !entry.word.toLowerCase(Locale.ROOT).contains(needle)
                    && !entry.meaning.contains(needle)) continue;
            long[] state = progress.get(entry.word);
            // Stage -1 marks a word with no progress row.
            int stage = state == null ? -1 : (int) state[0];
            long due = state == null ? 0L : state[1];
            // Scope 1 keeps unstudied words, 2 keeps studied words due by now, 3 keeps words at
            // stage 5 or higher, and any other value keeps everything.
            if (scope == 1 && stage != -1) continue;
            if (scope == 2 && (stage == -1 || due > now)) continue;
            if (scope == 3 && stage < 5) continue;
            // A copy is filled so that stage and due are not written into the cached entries.
            WordEntry word = new WordEntry();
            word.word = entry.word;
            word.meaning = entry.meaning;
            word.phonetic = entry.phonetic;
            word.cet4 = entry.cet4;
            word.frequency = entry.frequency;
            word.stage = stage;
            word.due = due;
            words.add(word);
        }
        return words;
    }

    public boolean saveWord(String word, String meaning, String sentence, String phonetic, String source) {
        ContentValues values = new ContentValues();
        values.put("word", word.trim());
        values.put("meaning", meaning);
        values.put("sentence", sentence);
        values.put("phonetic", phonetic);
        values.put("source", source);
        // A new word is due immediately, so it shows up in due-word queries at once.
        values.put("due", System.currentTimeMillis());
        values.put("added", System.currentTimeMillis());
        boolean added = getWritableDatabase().insertWithOnConflict("words", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
        // Only an actual insert is tracked; a duplicate returns false without a metrics event.
        if (added) MetricsQueue.getInstance((Context) data).track("word_saved", null, null);
        return added;
    }

    @SuppressWarnings("unchecked")
    public ArrayList searchWords(int scope, String search) {
        // Scope 1 adds words due by now, scope 2 adds stage 5 or higher, and scope 0 applies only
        // the text filter.
        String where = scope == 1
                ? "(word LIKE ? ESCAPE '\\' OR meaning LIKE ? ESCAPE '\\') AND due <= " + System.currentTimeMillis()
                : "(word LIKE ? ESCAPE '\\' OR meaning LIKE ? ESCAPE '\\')";
        if (scope == 2) where += " AND stage >= 5";
        // Backslash is escaped first so the escapes added for % and _ are not doubled; a search of
        // 50% becomes the pattern %50\%% and matches the text literally.
        String clean = search.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        ArrayList words = new ArrayList();
        try (Cursor cursor = getReadableDatabase().query("words", null, where,
                new String[]{"%" + clean + "%", "%" + clean + "%"}, null, null, "added DESC")) {
            while (cursor.moveToNext()) {
                ReviewCard card = new ReviewCard();
                card.id = cursor.getLong(0);
                card.word = cursor.getString(1);
                card.meaning = cursor.getString(2);
                card.sentence = cursor.getString(3);
                card.phonetic = cursor.getString(4);
                card.source = cursor.getString(5);
                card.stage = cursor.getInt(6);
                card.due = cursor.getLong(7);
                card.added = cursor.getLong(8);
                words.add(card);
            }
        }
        return words;
    }

    @SuppressWarnings("unchecked")
    public ArrayList listRecentWords() {
        // Returns only the word strings, newest first.
        ArrayList result = new ArrayList();
        /* Only the 5,000 most recently added words are read. */
        try (Cursor cursor = getReadableDatabase().query("words", new String[] {"word"}, null, null, null, null, "added DESC", String.valueOf(5000))) {
            while (cursor.moveToNext()) result.add(cursor.getString(0));
        }
        return result;
    }
}
