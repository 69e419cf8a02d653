/*
 * Gives a long sort key: kind 0 casts the value to WordEntry and reads its id, and any other kind
 * casts it to File and reads lastModified().
 */
package app.ui;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LongValueSelector implements ToLongFunction {
    public final int kind;

    public LongValueSelector(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object value) {
        switch (kind) {
            default:
                return ((File)value).lastModified();
            case 0:
                return ((WordEntry)value).id;
        }
    }
}
