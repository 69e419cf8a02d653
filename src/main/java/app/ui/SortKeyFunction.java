/*
 * Supplies integer sort keys: kind 0 reads a ProviderConfig's provider code, any other kind reads
 * a WordEntry's count.
 */
package app.ui;

import java.util.function.ToIntFunction;

public final class SortKeyFunction implements ToIntFunction {
    public final int kind;

    public SortKeyFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object item) {
        switch (this.kind) {
            case 0:
                return ((ProviderConfig) item).provider;
            default:
                return ((WordEntry) item).count;
        }
    }
}
