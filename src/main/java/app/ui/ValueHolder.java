/*
 * Holds one AiPrefStore, fixed at construction.
 */
package app.ui;

public final class ValueHolder {

    public final AiPrefStore value;

    public ValueHolder(AiPrefStore v) {
        value = v;
    }
}
