/*
 * Saves the AI provider form and then tests the selected service when the view is clicked. It
 * saves the key and model through AiPrefStore for the provider picked by selectedIndex[0], reruns
 * the shared ProviderFormUpdater so the form shows the saved state, and stops with a status
 * message if the saved config has no API key. Otherwise it disables the inputs, the four buttons
 * and the dialog button. It then hands a TestStateUi to TranslationService, which either reports
 * an error on the main thread or runs the test on its executor.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.io.IOException;

import app.ui.compat.ApiConfig;

public final class ServiceTestListener implements View.OnClickListener {
    public final AiPrefStore store;
    public final int[] providerCodes;
    /**
     * One-element array, so the provider choice made elsewhere is read at click time rather than
     * fixed at construction.
     */
    public final int[] selectedIndex;
    public final EditText apiKeyInput;
    public final EditText modelInput;
    public final ProviderFormUpdater saveAction;
    public final TextView statusView;
    public final MaterialButton firstButton;
    public final MaterialButton secondButton;
    public final MaterialButton thirdButton;
    public final MaterialButton fourthButton;
    public final d.f dialog;
    public final TranslationService controller;

    public ServiceTestListener(AiPrefStore store, int[] providerCodes, int[] selectedIndex,
                               EditText apiKeyInput, EditText modelInput, ProviderFormUpdater saveAction,
                               TextView statusView, MaterialButton firstButton, MaterialButton secondButton,
                               MaterialButton thirdButton, MaterialButton fourthButton, d.f dialog,
                               TranslationService controller) {
        this.store = store;
        this.providerCodes = providerCodes;
        this.selectedIndex = selectedIndex;
        this.apiKeyInput = apiKeyInput;
        this.modelInput = modelInput;
        this.saveAction = saveAction;
        this.statusView = statusView;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.dialog = dialog;
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        AiPrefStore store = this.store;
        int[] providerCodes = this.providerCodes;
        int[] selectedIndex = this.selectedIndex;
        EditText apiKeyInput = this.apiKeyInput;
        EditText modelInput = this.modelInput;
        ProviderFormUpdater saveAction = this.saveAction;
        TextView statusView = this.statusView;
        MaterialButton firstButton = this.firstButton;
        MaterialButton secondButton = this.secondButton;
        MaterialButton thirdButton = this.thirdButton;
        MaterialButton fourthButton = this.fourthButton;
        d.f dialog = this.dialog;
        TranslationService controller = this.controller;

        ApiConfig selected;
        try {
            // providerCodes[selectedIndex[0]] turns the picked list position into a provider code,
            // e.g. index 1 in {1, 2, 3} saves for provider 2.
            store.saveAiConfig(providerCodes[selectedIndex[0]], apiKeyInput.getText().toString(), modelInput.getText().toString(), true);
            saveAction.run();
            selected = store.loadSelectedConfig();
            if (((String) selected.apiKey).isEmpty()) {
                statusView.setText("请先填写所选服务的 API Key；当前使用免费翻译。");
                return;
            }
        } catch (Exception e) {
            // Messages from IllegalArgumentException and IOException are shown to the user as they
            // are; any other failure gets a generic retry message.
            statusView.setText(!(e instanceof IllegalArgumentException) && !(e instanceof IOException) ? "配置保存失败，请重试" : e.getMessage());
            return;
        }

        // Every input is disabled before the asynchronous test starts so the form cannot change
        // while it runs; TestStateUi receives the same views so the completion code can reach
        // them.
        statusView.setText("正在测试所选服务…");
        firstButton.setEnabled(false);
        apiKeyInput.setEnabled(false);
        modelInput.setEnabled(false);
        secondButton.setEnabled(false);
        thirdButton.setEnabled(false);
        fourthButton.setEnabled(false);
        dialog.i(-1).setEnabled(false);

        TestStateUi testStateUi = new TestStateUi(dialog, statusView, firstButton, apiKeyInput, modelInput, secondButton, thirdButton, fourthButton);
        // Nothing is scheduled once the controller is cancelled.
        if (!controller.cancelled) {
            ApiConfig config;
            try {
                // The config is read again from the controller's own cache. An empty key becomes
                // an IOException so it takes the same path as other failures: ErrorReporter posted
                // through runOnMain.
                config = controller.cache.loadSelectedConfig();
                if (((String) config.apiKey).isEmpty()) {
                    throw new IOException("请先填写所选服务的 API Key");
                }
            } catch (Exception error) {
                controller.runOnMain(new ErrorReporter(controller, testStateUi, error, 0));
                return;
            }
            // The test itself runs on the controller's executor, off the UI thread, with the
            // config just loaded and the TestStateUi.
            controller.executor.execute(new TaskRunnable3(controller, config, testStateUi, 4));
        }
    }
}
