/*
 * Wires the dialog's save action once the dialog is shown. On every show it asks the dialog for
 * the view tied to BUTTON_POSITIVE. It then gives that view a SaveConfigClickListener built from
 * the same fields. That listener dismisses only after a successful save, so a failed save leaves
 * the dialog open with the error visible.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

public final class PositiveButtonListener implements DialogInterface.OnShowListener {
    public final app.ui.ConfigChecker configStore;

    public final TextInputEditText baseUrlField;

    public final TextInputEditText apiKeyField;

    public final TextInputEditText modelField;

    /**
     * Holds the chosen value in slot 0. It is passed on as-is, so the click listener reads
     * whatever is stored there at click time, not when the dialog was shown.
     */
    public final String[] options;

    public final KeyRemovedCallback onSaved;

    public final TextView statusView;

    public final d.f dialog;

    public PositiveButtonListener(
            KeyRemovedCallback onSaved,
            app.ui.ConfigChecker configStore,
            TextView statusView,
            TextInputEditText baseUrlField,
            TextInputEditText apiKeyField,
            TextInputEditText modelField,
            d.f dialog,
            String[] options) {

        this.dialog = dialog;

        this.configStore = configStore;

        this.baseUrlField = baseUrlField;
        this.apiKeyField = apiKeyField;
        this.modelField = modelField;

        this.options = options;
        this.onSaved = onSaved;
        this.statusView = statusView;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        d.f dialog2 = this.dialog;

        // The listener is replaced on every show, so repeated shows never stack handlers.
        View view = dialog2.i(DialogInterface.BUTTON_POSITIVE);

        app.ui.ConfigChecker configStore2 = this.configStore;

        TextInputEditText baseUrlField2 = this.baseUrlField;
        TextInputEditText apiKeyField2 = this.apiKeyField;
        TextInputEditText modelField2 = this.modelField;

        String[] options2 = this.options;
        KeyRemovedCallback onSaved2 = this.onSaved;

        TextView statusView2 = this.statusView;

        view.setOnClickListener(new SaveConfigClickListener(
                onSaved2,
                configStore2,
                statusView2,
                baseUrlField2,
                apiKeyField2,
                modelField2,
                dialog2,
                options2));
    }
}
