/*
 * One click listener class serving three buttons, where mode chooses the behavior and each generic
 * field is cast back to its mode's type. Mode 0 opens a picker of conversation voices for the
 * model typed in the input, mode 1 removes the stored realtime key, and any other mode opens the
 * pronunciation voice picker. The pickers share their current choice through a one-element array
 * and store the created dialog in the first slot of the holder array before showing it.
 */
package app.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.briveren.app.MainActivity;

import java.io.IOException;
import java.util.Arrays;

public final class OptionClickListener implements View.OnClickListener {
    /**
     * Set only by the constructor, and it decides how target, source, holder and extra are read in
     * onClick.
     */
    public final int mode;
    public final Object target;

    public final KeyEvent.Callback source;
    public final MaterialButton button;
    public final Object holder;
    public final Object extra;

    public OptionClickListener(RealtimeConfig config, TextInputEditText keyInput, MaterialButton button,
                       ActionClickListener2 callback, TextView statusText) {
        mode = 1;
        target = config;
        source = keyInput;
        this.button = button;
        holder = callback;
        extra = statusText;
    }

    public OptionClickListener(TextInputEditText modelInput, String[] sizes, d.f[] dialog2, MainActivity context,
                       MaterialButton voiceButton) {
        mode = 0;
        source = modelInput;
        target = sizes;
        holder = dialog2;
        extra = context;
        button = voiceButton;
    }

    public OptionClickListener(d.f[] dialogs, Activity activity, VoiceOption[] options, MaterialButton labelChild,
                       PreviewRunnable previewRunnable) {
        mode = 2;
        holder = dialogs;
        source = activity;
        target = options;
        button = labelChild;
        extra = previewRunnable;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                // The model is read when the button is clicked, so the list reflects the text
                // typed at that moment; the voice list rules are the same as in
                // RealtimeConfig.saveConfig.
                String model = ((TextInputEditText) source).getText().toString().trim();
                String[] options = (String[]) target;
                String selectedVoice = options[0];
                String[] availableVoices;
                if (model != null && model.startsWith("qwen3.8-")) {
                    availableVoices = UiHelper.voiceNames.clone();
                } else {
                    availableVoices = Arrays.copyOf(UiHelper.voiceNames, 17);
                    availableVoices[16] = "Ethan";
                }
                // An unsupported voice falls back to Tina or Ethan and is written back to
                // options[0] before the dialog opens, so the shared choice is valid even if the
                // dialog closes without a selection.
                if (Arrays.asList(availableVoices).indexOf(selectedVoice) < 0) {
                    selectedVoice = model != null && model.startsWith("qwen3.8-") ? "Tina" : "Ethan";
                }
                options[0] = selectedVoice;

                final String[] availableVoices1;
                if (model != null && model.startsWith("qwen3.8-")) {
                    availableVoices1 = UiHelper.voiceNames.clone();
                } else {
                    availableVoices1 = Arrays.copyOf(UiHelper.voiceNames, 17);
                    availableVoices1[16] = "Ethan";
                }

                TranslationDialog builder = UiHelper.createStyledDialog((MainActivity) extra);
                builder.addHeader("选择对话音色");

                final String[] voiceNames;
                if (model != null && model.startsWith("qwen3.8-")) {
                    // Labels are built in the same shape as the voice list, so label i belongs to
                    // voice i; the Ethan label is placed at slot 16 to match.
                    voiceNames = UiHelper.emptyValues.clone();
                } else {
                    voiceNames = Arrays.copyOf(UiHelper.emptyValues, 17);
                    voiceNames[16] = "Ethan · 阳光温暖";
                }
                String currentVoice = options[0];
                String[] availableVoices2;
                if (model != null && model.startsWith("qwen3.8-")) {
                    availableVoices2 = UiHelper.voiceNames.clone();
                } else {
                    availableVoices2 = Arrays.copyOf(UiHelper.voiceNames, 17);
                    availableVoices2[16] = "Ethan";
                }
                // Position of the current voice, -1 if it is absent, used as the checked row.
                int index = Arrays.asList(availableVoices2).indexOf(currentVoice);

                VoiceChoiceListener listener = new VoiceChoiceListener(options, availableVoices1, button, model);
                d.b params = (d.b) builder.params;
                params.o = new ChoiceListAdapter(params.a, voiceNames, true);
                params.p = listener;
                params.s = index;
                params.r = true;

                builder.setNegativeAction("关闭", null);
                d.f dialog = builder.create();

                ((d.f[]) holder)[0] = dialog;
                dialog.show();
                return;
            }
            case 1: {
                RealtimeConfig config = (RealtimeConfig) target;
                TextView keyInput = (TextInputEditText) source;
                View resetButton = button;
                ActionClickListener2 callback = (ActionClickListener2) holder;
                TextView statusText = (TextView) extra;

                try {
                    synchronized (config) {
                        // Locked on the same object as saveConfig and loadConfig, so the removal
                        // cannot interleave with a save; commit writes synchronously.
                        if (!config.prefs.edit().remove("secret").commit()) throw new IOException("Key 未能移除，请重试");
                    }
                    // The UI changes only after the commit succeeds; any failure shows the retry
                    // message and leaves the input and the reset button as they were.
                    keyInput.setHint("API Key");
                    resetButton.setVisibility(View.GONE);
                    callback.run();
                    statusText.setText("实时语音 Key 已移除");
                    statusText.setVisibility(View.VISIBLE);
                } catch (Exception error) {
                    statusText.setText("Key 未能移除，请重试");
                    statusText.setVisibility(View.VISIBLE);
                }
                return;
            }
            default: {
                final Activity activity = (Activity) source;
                TranslationDialog builder = UiHelper.createStyledDialog(activity);
                builder.addHeader("选择发音音色");
                final String[] selectedVoice = VoiceOption.VOICE_LABELS;

                VoiceOption[] option = (VoiceOption[]) target;
                // The index comes from VOICE_IDS but marks a row of VOICE_LABELS, so the two
                // arrays must keep the same order.
                int selectedVoice1 = Arrays.asList(VoiceOption.VOICE_IDS).indexOf(option[0].voice);
                DialogClickHandler listener = new DialogClickHandler(option, button, (PreviewRunnable) extra, 1);
                d.b params = (d.b) builder.params;
                params.o = new ChoiceListAdapter(params.a, selectedVoice, true);
                params.p = listener;
                params.s = selectedVoice1;
                params.r = true;

                builder.setNegativeAction("关闭", null);
                d.f dialog = builder.create();

                ((d.f[]) holder)[0] = dialog;
                dialog.show();
            }
        }
    }
}
