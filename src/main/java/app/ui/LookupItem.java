package app.ui;

/**
 * One lookup shown as a card in a WordPanel: a word with the sentence it came from, or a sentence
 * of its own, on the AI route or the free one. SelectionController keeps one item for each
 * combination and asks for its translation; revision tells the current answer from a late one.
 */
public final class LookupItem {
    public final String text;
    /** The sentence the word was picked from; empty for a sentence item. */
    public final String sentence;
    public final boolean isSentence;
    public final boolean freeTranslation;
    public int revision;
    public boolean loading;
    public boolean ready;
    /** The phonetic spelling when the route gives one. */
    public String headline = "";
    public String translatedText = "";
    /** Which route answered, e.g. "MyMemory · 免费英译中". */
    public String footnote = "";
    public String errorMessage = "";
    public boolean saved;

    public LookupItem(String text, String sentence, boolean isSentence, boolean freeTranslation) {
        this.text = text;
        this.sentence = sentence;
        this.isSentence = isSentence;
        this.freeTranslation = freeTranslation;
    }
}
