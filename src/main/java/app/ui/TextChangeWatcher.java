/*
 * Only onTextChanged acts, and it routes each edit by mode. Modes 0 to 2 store the text in a
 * MainActivity search field and re-run the supplied task. Mode 3, which only the second
 * constructor sets, checks a held voice name against the model name being typed and relabels the
 * model button with that voice's display entry.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;

import com.google.android.material.button.MaterialButton;
import com.briveren.app.MainActivity;

import java.util.Arrays;

public final class TextChangeWatcher implements TextWatcher {
    public final int mode;
    public final KeyEvent.Callback target;
    public final Object callback;

    /**
     * The runnable must be a ReviewListTask for modes 0 and 2 and a TaskRunnable3 for mode 1,
     * otherwise the cast in onTextChanged throws.
     */
    public TextChangeWatcher(MainActivity activity, Runnable runnable, int mode) {
        this.mode = mode;
        this.target = activity;
        this.callback = runnable;
    }

    /**
     * selectedModel acts as a one-element holder whose slot 0 is rewritten in place on every edit.
     */
    public TextChangeWatcher(String[] selectedModel, MaterialButton selectAiModelButton) {
        this.mode = 3;
        this.callback = selectedModel;
        this.target = selectAiModelButton;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (mode) {
            case 0 -> {
                String str = charSequence.toString();
                ((MainActivity)target).searchQuery = str;
                ((ReviewListTask)callback).run();
            }
            case 1 -> {
                String str = charSequence.toString();
                ((MainActivity)target).comparisonSearch = str;
                ((TaskRunnable3)callback).run();
            }
            case 2 -> {
                MainActivity mainActivity = (MainActivity)target;
                String str = charSequence.toString();
                mainActivity.vocabularySearch = str;
                // Every change to the vocabulary search also resets pendingCount to 0.
                mainActivity.pendingCount = 0;
                ((ReviewListTask)callback).run();
            }
            default -> {
                String body = charSequence.toString().trim();
                String[] array = (String[])this.callback;
                String value = array[0];
                // A model name that starts with "qwen3.8-" allows the full voiceNames list. Any
                // other name allows the first 16 entries plus "Ethan" at index 16, because
                // Arrays.copyOf truncates or null-pads the copy to 17 slots.
                boolean z = body != null && body.startsWith("qwen3.8-");
                String[] allowed = LingoHelpers.voiceNames;
                String[] source;
                if (z) {
                    source = allowed.clone();
                } else {
                    source = Arrays.copyOf(allowed, 17);
                    source[16] = "Ethan";
                }
                // A voice that is not allowed falls back to "Tina" for prefixed models and to
                // "Ethan" otherwise. For example, a name outside the first 16 entries becomes
                // "Ethan" when a non-prefixed model is typed.
                if (Arrays.asList(source).indexOf(value) < 0) {
                    value = body != null && body.startsWith("qwen3.8-") ? "Tina" : "Ethan";
                }
                array[0] = value;
                StringBuilder sb = new StringBuilder();
                body = charSequence.toString().trim();
                value = array[0];
                boolean modern = body != null && body.startsWith("qwen3.8-");
                // emptyValues must be index-aligned with voiceNames, because the label takes the
                // entry at the voice's index. For non-prefixed models, slot 16 is rewritten to the
                // Ethan label so that it pairs with "Ethan".
                String[] catalog = LingoHelpers.emptyValues;
                String[] source2;
                if (modern) {
                    source2 = catalog.clone();
                } else {
                    source2 = Arrays.copyOf(catalog, 17);
                    source2[16] = "Ethan · 阳光温暖";
                }
                String[] names;
                if (modern) {
                    names = allowed.clone();
                } else {
                    names = Arrays.copyOf(allowed, 17);
                    names[16] = "Ethan";
                }
                if (Arrays.asList(names).indexOf(value) < 0) {
                    value = body == null || !body.startsWith("qwen3.8-") ? "Ethan" : "Tina";
                }
                String[] lookup;
                if (body != null && body.startsWith("qwen3.8-")) {
                    lookup = allowed.clone();
                } else {
                    lookup = Arrays.copyOf(allowed, 17);
                    lookup[16] = "Ethan";
                }
                // The label is the display entry for the voice followed by "  ›".
                sb.append(source2[Arrays.asList(lookup).indexOf(value)]).append("  ›");
                ((MaterialButton)target).setText(sb.toString());
            }
        }
    }
}
