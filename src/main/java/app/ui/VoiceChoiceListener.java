/*
 * Handles a voice pick: it stores the picked label in slot 0 of the shared selection array, then
 * relabels the button with the voice's display label. Models whose name starts with "qwen3.8-" use
 * the full UiHelper label and name tables. Any other model uses the first 17 entries, with slot 16
 * replaced by Ethan. A voice not found in the table falls back to Tina for those models and to
 * Ethan otherwise.
 */
package app.ui;

import android.content.DialogInterface;

import com.google.android.material.button.MaterialButton;

import java.util.Arrays;
import java.util.List;

import app.text.StringFormatter;

public final class VoiceChoiceListener implements DialogInterface.OnClickListener {
    public final MaterialButton button;

    public final String model;

    public final String[] labels;

    /**
     * This is a one-element array, so the value written here is visible to every other holder of
     * the same array.
     */
    public final String[] selection;

    public VoiceChoiceListener(String[] selection, String[] labels, MaterialButton button, String model) {

        this.selection = selection;
        this.labels = labels;
        this.button = button;
        this.model = model;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String[] labels = this.labels;
        String label = labels[which];
        this.selection[0] = label;

        StringBuilder builder = new StringBuilder();
        String[] selection = this.selection;
        String currentVoice = selection[0];

        String model = this.model;
        boolean isNativeModel = model != null && model.startsWith("qwen3.8-");

        String[] emptyValues = UiHelper.emptyValues;

        String[] finalLabels;
        if (isNativeModel) {
            finalLabels = Arrays.copyOf(emptyValues, emptyValues.length);
        } else {
            // copyOf pads with nulls when the source is shorter than 17 and cuts when it is
            // longer; slot 16 is always overwritten.
            finalLabels = Arrays.copyOf(emptyValues, 17);
            finalLabels[16] = "Ethan · 阳光温暖";
        }

        String[] values;
        String[] allKeys = UiHelper.voiceNames;

        boolean isNativeModelCheck = model != null && model.startsWith("qwen3.8-");

        if (isNativeModelCheck) {
            values = Arrays.copyOf(allKeys, allKeys.length);
        } else {
            values = Arrays.copyOf(allKeys, 17);
            values[16] = "Ethan";
        }

        List<String> names = Arrays.asList(values);

        int selectedIndex;
        // Falls back when the stored value is not one of the names in the table, for example a
        // display label.
        if (names.indexOf(currentVoice) < 0) {
            boolean isTina = model != null && model.startsWith("qwen3.8-");
            currentVoice = isTina ? "Tina" : "Ethan";
        }

        String voice = currentVoice;
        String[] prefixes = UiHelper.voiceNames;

        String[] filteredKeys;
        boolean isNative = model != null && model.startsWith("qwen3.8-");

        if (isNative) {
            filteredKeys = Arrays.copyOf(prefixes, prefixes.length);
        } else {
            filteredKeys = Arrays.copyOf(prefixes, 17);
            filteredKeys[16] = "Ethan";
        }

        // filteredKeys is built exactly like values, so this index lines up with finalLabels: a
        // voice at position 3 is shown with finalLabels[3].
        selectedIndex = Arrays.asList(filteredKeys).indexOf(voice);

        String displayLabel = finalLabels[selectedIndex];
        String suffix = "  ›";
        // The button text is the display label followed by the "  ›" suffix.
        String text = StringFormatter.format(builder, displayLabel, suffix);

        MaterialButton button = this.button;
        button.setText(text);

        dialog.dismiss();
    }
}
