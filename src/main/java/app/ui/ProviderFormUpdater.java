/*
 * Runs one of two behaviours, chosen by the constructor that built it. Mode 0 refreshes the
 * provider form for the provider at selectedIndex[0]: it fills the inputs from AiPrefStore, shows
 * a fixed description for the provider code and reports whether a key is already saved. Mode 1
 * saves the form through saveAiConfig, clears the model input, reruns the ProviderFormUpdater held
 * in target so the form reflects the save, and shows the store's status or the error.
 */
package app.ui;

import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

public final class ProviderFormUpdater implements Runnable {
    public final int mode;
    public final AiPrefStore store;
    public final int[] providerCodes;
    public final int[] selectedIndex;
    public final EditText apiKeyInput;
    public final EditText modelInput;
    /**
     * Typed Object because it holds a ProviderFormUpdater in mode 1 and a TextView in mode 0; run
     * casts it to match.
     */
    public final Object target;
    public final TextView descriptionView;

    /**
     * The statusView argument is stored as descriptionView, which is where mode 1 writes its save
     * result.
     */
    public ProviderFormUpdater(AiPrefStore store, int[] providerCodes, int[] selectedIndex, EditText apiKeyInput, EditText modelInput, ProviderFormUpdater saveAction, TextView statusView) {
        this.mode = 1;
        this.store = store;
        this.providerCodes = providerCodes;
        this.selectedIndex = selectedIndex;
        this.apiKeyInput = apiKeyInput;
        this.modelInput = modelInput;
        this.target = saveAction;
        this.descriptionView = statusView;
    }

    public ProviderFormUpdater(int[] providerCodes, int[] selectedIndex, EditText apiKeyInput, AiPrefStore store, EditText modelInput, TextView descriptionView, TextView statusView) {
        this.mode = 0;
        this.providerCodes = providerCodes;
        this.selectedIndex = selectedIndex;
        this.apiKeyInput = apiKeyInput;
        this.store = store;
        this.modelInput = modelInput;
        this.descriptionView = descriptionView;
        this.target = statusView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                int index = this.selectedIndex[0];
                int providerCode = this.providerCodes[index];
                AiPrefStore store = this.store;
                String apiKey = store.getModel(providerCode);
                this.apiKeyInput.setText(apiKey);

                EditText model = this.modelInput;
                model.setText("");

                String description;
                int code = providerCode;
                // Only codes 1, 2 and 3 have a description. Any other code throws a
                // NullPointerException after the inputs were already updated but before the
                // description or status is set.
                if (code == 1) {
                    description = "默认 qwen-flash，适合低成本查词。使用百炼北京地域的按量计费 API Key。";
                } else if (code == 2) {
                    description = "默认 deepseek-flash，使用 DeepSeek 开放平台 API Key，按用量计费。";
                } else if (code == 3) {
                    description = "默认 glm-4.7-flash，官方提供免费调用，仍需 API Key，受账户权限和限流约束。";
                } else {
                    throw null;
                }

                this.descriptionView.setText(description);
                // Both the hint and the status line depend on hasApiKey for the same code, which
                // is asked twice.
                boolean hasApiKey = store.hasApiKey(code);
                model.setHint(hasApiKey
                        ? "已保存，留空保留；粘贴可替换"
                        : "粘贴所选服务商的 API Key");

                String status = store.hasApiKey(code)
                        ? "本服务已保存 Key，填写内容会替换它。"
                        : "本服务未配置 Key，保存后使用免费翻译。";
                ((TextView) this.target).setText(status);
                break;
            default:
                AiPrefStore store2 = this.store;
                int[] providerCodes = this.providerCodes;
                int[] selectedIndex = this.selectedIndex;
                EditText apiKeyInput = this.apiKeyInput;
                EditText modelInput = this.modelInput;
                ProviderFormUpdater saveAction = (ProviderFormUpdater) this.target;
                TextView descriptionView2 = this.descriptionView;
                try {
                    // Same save call as the test listener. On success the model input is cleared
                    // before the form refresh, and the status text is built afterwards, so it
                    // reflects the saved state.
                    store2.saveAiConfig(providerCodes[selectedIndex[0]], apiKeyInput.getText().toString(), modelInput.getText().toString(), true);
                    modelInput.setText("");
                    saveAction.run();
                    descriptionView2.setText("已保存 ✓\n" + store2.describeStatus());
                } catch (Exception error) {
                    // Messages from IllegalArgumentException and IOException are shown as they
                    // are; any other failure gets a generic encryption-save message.
                    descriptionView2.setText(!(error instanceof IllegalArgumentException) && !(error instanceof IOException) ? "密钥加密保存失败，请重试" : error.getMessage());
                }
        }
    }
}
