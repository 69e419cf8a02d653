/*
 * Matches code points below 32, the ASCII control range, which includes tab and newline.
 */
package app.ui;

import java.util.function.IntPredicate;

public final class ControlCharPredicate implements IntPredicate {
    @Override
    public final boolean test(int ch) {
        return ch < 32;
    }
}
