/*
 * Host contract: show words with a lookup callback, close, and an optional onHidden hook that does
 * nothing by default.
 */
package app.ui;

public interface WordPanelListener {
    void showWords(String text, boolean allWords, LookupResultConsumer callback);
    void close();
    default void onHidden() {}
}
