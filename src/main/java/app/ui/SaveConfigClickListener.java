/*
 * Save action for the AI config dialog. It reads the three text fields and the selection held in
 * slot 0, then passes them to ConfigChecker.saveConfig. On success it clears the third field,
 * closes the dialog and runs onSaved. Any exception keeps the dialog open and shows a message in
 * errorView.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

public final class SaveConfigClickListener implements View.OnClickListener {
    public final app.ui.ConfigChecker configStore;

    public final TextInputEditText baseUrlField;

    public final TextInputEditText apiKeyField;

    public final TextInputEditText modelField;

    public final TextView errorView;

    public final String[] selection;

    public final d.f dialog;

    public final KeyRemovedCallback onSaved;

    public SaveConfigClickListener(KeyRemovedCallback onSaved, app.ui.ConfigChecker configStore, TextView errorView, TextInputEditText baseUrlField, TextInputEditText apiKeyField, TextInputEditText modelField, d.f dialog, String[] selection) {
        this.configStore = configStore;

        this.baseUrlField = baseUrlField;
        this.apiKeyField = apiKeyField;
        this.modelField = modelField;

        this.selection = selection;
        this.dialog = dialog;
        this.onSaved = onSaved;
        this.errorView = errorView;
    }

    @Override
    public final void onClick(View view) {
        app.ui.ConfigChecker configStore = this.configStore;
        TextInputEditText baseUrlField = this.baseUrlField;
        TextInputEditText apiKeyField = this.apiKeyField;
        TextInputEditText modelField = this.modelField;
        String[] selection = this.selection;
        d.f dialog = this.dialog;
        KeyRemovedCallback onSaved = this.onSaved;
        try {
            String baseUrl = baseUrlField.getText().toString();
            String apiKey = apiKeyField.getText().toString();
            String model = modelField.getText().toString();
            // Slot 0 holds whatever was last written there by the dialog's choice handling.
            String selectedModel = selection[0];
            configStore.saveConfig(baseUrl, apiKey, model, selectedModel);
            String emptyString = "";
            // The field is cleared only after a successful save, so a failed save keeps what the
            // user typed.
            modelField.setText(emptyString);
            dialog.dismiss();
            // onSaved runs after the dismissal, so it runs once the dialog has closed.
            onSaved.run();
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            // Exceptions without a message get a generic not-saved text, so the error view is
            // never set to null.
            if (errorMessage == null) {
                String defaultError = "配置未保存，请重试";
                errorMessage = defaultError;
            }
            TextView errorView = this.errorView;
            errorView.setText(errorMessage);
            int visibleIndex = 0;
            // 0 is View.VISIBLE; the error view becomes visible only once a save has failed.
            errorView.setVisibility(visibleIndex);
        }
    }

}
