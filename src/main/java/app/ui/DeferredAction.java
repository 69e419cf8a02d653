/*
 * Runs one of three deferred UI actions, chosen by kind, over five untyped slots whose meaning
 * depends on the kind. A slot holding the wrong type fails with ClassCastException only when run.
 */
package app.ui;

import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.Arrays;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public DeferredAction(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AiPrefStore aiPrefStore = (AiPrefStore) this.first;
                int[] providerIds = (int[]) this.second;
                int[] selectedProviderIndex = (int[]) this.third;
                ProviderFormUpdater runnable = (ProviderFormUpdater) this.fourth;
                TextView status = (TextView) this.fifth;
                try {
                    // The selection is read through a one-element array, so the choice at run time
                    // counts, not the one at construction. A failure to clear the key shows its
                    // message instead.
                    int provider = providerIds[selectedProviderIndex[0]];
                    aiPrefStore.clearApiKey(provider);
                    runnable.run();
                    status.setText("已移除本服务 Key ✓\n现在使用 MyMemory 免费翻译");
                } catch (IOException exception) {
                    status.setText(exception.getMessage());
                }
                return;
            case 1:
                // Sets the shared one-element voice holder back to the default. The button label
                // comes from VOICE_LABELS at the index of the voice's name in VOICE_NAMES,
                // followed by "  ›". It then sets the third slot to 1.0, unchecks the fourth and
                // runs the preview.
                VoiceOption selectedVoiceOption = VoiceOption.DEFAULT;
                VoiceOption[] selectedVoice = (VoiceOption[]) this.first;
                selectedVoice[0] = selectedVoiceOption;
                StringBuilder builder = new StringBuilder();
                VoiceOption voice = selectedVoice[0];
                String label = StringAppender.appendWith(builder,
                        VoiceOption.VOICE_LABELS[Arrays.asList(VoiceOption.VOICE_NAMES).indexOf(voice.voice)], "  ›");
                ((MaterialButton) this.second).setText(label);
                ((w1.g_2) this.third).setValue(1.0f);
                ((l1.a_2) this.fourth).setChecked(false);
                ((PreviewRunnable) this.fifth).run();
                return;
            default:
                EditText input = (EditText) this.first;
                // Blank or whitespace-only input only sets a field error. Otherwise the trimmed
                // text is spoken with the selected voice, and one consumer receives both
                // callbacks.
                if (input.getText().toString().trim().isEmpty()) {
                    input.setError("请输入试听内容");
                } else {
                    String text = input.getText().toString().trim();
                    VoiceOption option = ((VoiceOption[]) this.third)[0];
                    LookupResultConsumer consumer = new LookupResultConsumer((b1.k_2) this.fourth, 1, (TextView) this.fifth);
                    ((TtsPlayer) this.second).speakText(text, option, consumer, consumer);
                }
                return;
        }
    }
}
