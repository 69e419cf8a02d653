/*
 * Only onTextChanged does anything; the before and after hooks are empty for every kind. Kind 0
 * resets a WordPanel's countdown to 60 and refreshes its sentences on each edit. Any other kind
 * runs the target as a PreviewRunnable.
 * Kind 0 now lives in WordPanel.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class CountdownTextWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public CountdownTextWatcher(int kind, Object object) {
        this.kind = kind;
        this.target = object;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (kind) {
            case 0 -> {
            }
            default -> {
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (kind) {
            case 0 -> {
            }
            default -> {
            }
        }
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (kind) {
            case 0 -> {
            }
            default -> ((PreviewRunnable)this.target).run();
        }
    }
}
