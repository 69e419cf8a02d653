/*
 * Declares one display method; both default methods just forward to it.
 */
package app.ui;

public interface MessageSink {
    void display(String s);

    default void showText(String message) {
        display(message);
    }

    default void showMessage(String message) {
        display(message);
    }
}
