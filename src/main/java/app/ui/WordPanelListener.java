/*
 * Host contract: show words with a lookup callback, close, and the optional onHidden and
 * onWordSaved hooks that do nothing by default.
 */
package app.ui;

public interface WordPanelListener {
    void showWords(String text, boolean allWords, LookupResultConsumer callback);
    void close();
    default void onHidden() {}
    default void onWordSaved() {}
}
