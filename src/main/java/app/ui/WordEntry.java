/*
 * Immutable vocabulary row: pinyin and gloss pass through truncateSafely with limits of 90 and 80,
 * while id and text are kept as given.
 */
package app.ui;

public final class WordEntry {
    public final long id;
    public final String text;
    public final String pinyin;
    public final String gloss;

    public WordEntry(long id, String text, String pinyin, String gloss) {
        this.id = id;
        this.text = text;
        this.pinyin = LingoHelpers.truncateSafely(90, pinyin);
        this.gloss = LingoHelpers.truncateSafely(80, gloss);
    }
}
