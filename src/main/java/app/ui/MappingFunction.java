/*
 * Function whose behaviour depends on kind: 0 turns any string into a new empty list, 1 reads a
 * ProviderConfig's apiKey and any other value reads its model.
 */
package app.ui;

import java.util.ArrayList;
import java.util.function.Function;

public final class MappingFunction implements Function {
    public final int kind;

    public MappingFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                return new ArrayList();
            case 1:
                return ((ProviderConfig) obj).apiKey;
            default:
                return ((ProviderConfig) obj).model;
        }
    }
}
