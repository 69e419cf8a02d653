/*
 * Casts its argument to String and otherwise ignores it, so a non-String argument throws.
 */
package app.ui;

import java.util.function.Consumer;

public final class NoOpConsumer implements Consumer {
    @Override
    public final void accept(Object obj) {
        String str = (String) obj;
    }
}
