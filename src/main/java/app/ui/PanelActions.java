/*
 * Two text actions a panel can call: speaking a string and copying a string.
 */
package app.ui;

public interface PanelActions {
    void speak(String text);
    void copy(String text);
}
