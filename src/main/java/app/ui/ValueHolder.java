/*
 * Holds one SecureAiSettings, fixed at construction.
 */
package app.ui;

import com.briveren.app.SecureAiSettings;

public final class ValueHolder {

    public final SecureAiSettings value;

    public ValueHolder(SecureAiSettings v) {
        value = v;
    }
}
