/*
 * Opens a single-choice dialog of translation providers when the button is clicked. The checked
 * entry comes from selectedIndex[0]. A ChoiceClickListener receives that same one-element array,
 * the button, the names, the ProviderFormUpdater and the label to act on a pick. The created
 * dialog goes into dialogs[0], so these one-element arrays act as mutable cells shared with
 * whoever built this listener.
 */
package app.ui;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

public final class TranslatorPickerListener implements View.OnClickListener {
    public final d.f[] dialogs;
    public final Activity activity;
    public final String[] languages;
    public final int[] selectedIndex;
    public final MaterialButton button;
    public final ProviderFormUpdater callback;
    public final TextView label;

    public TranslatorPickerListener(d.f[] dialogs, Activity activity, String[] languages, int[] selectedIndex, MaterialButton button, ProviderFormUpdater callback, TextView label) {
        this.dialogs = dialogs;
        this.activity = activity;
        this.languages = languages;
        this.selectedIndex = selectedIndex;
        this.button = button;
        this.callback = callback;
        this.label = label;
    }

    @Override
    public final void onClick(View view) {
        TranslationDialog dialog = UiHelper.createStyledDialog(activity);
        dialog.addHeader("选择翻译服务商");
        // Read on every click rather than once at construction, so the dialog checks whatever
        // index selectedIndex[0] holds at that moment.
        int checkedItem = selectedIndex[0];
        int[] indexBox = selectedIndex;
        MaterialButton button = this.button;
        String[] providers = languages;
        ProviderFormUpdater updater = callback;
        TextView feedback = label;
        ChoiceClickListener clickListener = new ChoiceClickListener(indexBox, button, providers, updater, feedback);
        d.b params = (d.b) dialog.params;
        ContextThemeWrapper context = params.a;
        params.o = new ChoiceListAdapter(context, providers, true);
        params.p = clickListener;
        params.s = checkedItem;
        params.r = true;
        dialog.setNegativeAction("取消", null);
        d.f created = dialog.create();
        // Stored before show(), so the dialog is reachable through the shared array while it is
        // visible.
        dialogs[0] = created;
        created.show();
    }
}
