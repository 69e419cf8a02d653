/*
 * Copies the id and text from a WordEntry, pairing them with a separately supplied meaning.
 */
package app.ui;

public final class ReviewCardRecord {
    public final long rowId;
    public final String word, meaning;
    public ReviewCardRecord(WordEntry record, String meaning) {
        rowId = record.id;
        word = record.text;
        this.meaning = meaning;
    }
}
