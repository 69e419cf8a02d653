/*
 * Wires a dialog's buttons once it is shown: the positive button runs the stored
 * ProviderFormUpdater, and confirmButton starts a ServiceTestListener. Apart from the dialog and
 * positiveAction, every constructor argument is held only to be forwarded to that listener
 * unchanged. Because the same arrays, inputs and buttons are passed, the listener sees any change
 * others make to them, and others see its changes.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import dialog.AlertDialog;

public final class ShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final ProviderFormUpdater positiveAction;
    public final MaterialButton confirmButton;
    public final AiPrefStore helper;
    /**
     * These arrays are forwarded as the same instances, so any update to them is visible to every
     * holder across clicks.
     */
    public final int[] firstCounts;
    public final int[] secondCounts;
    public final EditText firstInput;
    public final EditText secondInput;
    public final ProviderFormUpdater thirdInput;
    public final TextView label;
    public final MaterialButton firstButton;
    public final MaterialButton secondButton;
    public final MaterialButton thirdButton;
    public final TranslationService state;

    public ShowListener(AlertDialog alertDialog, ProviderFormUpdater providerFormUpdater, MaterialButton materialButton, AiPrefStore aiPrefStore, int[] iArr, int[] iArr2, EditText editText, EditText editText2, ProviderFormUpdater providerFormUpdater2, TextView textView, MaterialButton materialButton2, MaterialButton materialButton3, MaterialButton materialButton4, TranslationService translationService) {
        this.dialog = alertDialog;
        this.positiveAction = providerFormUpdater;
        this.confirmButton = materialButton;
        this.helper = aiPrefStore;
        this.firstCounts = iArr;
        this.secondCounts = iArr2;
        this.firstInput = editText;
        this.secondInput = editText2;
        this.thirdInput = providerFormUpdater2;
        this.label = textView;
        this.firstButton = materialButton2;
        this.secondButton = materialButton3;
        this.thirdButton = materialButton4;
        this.state = translationService;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Button -1 is looked up only at show time and given ActionClickListener3 mode 0 wrapping
        // positiveAction.
        View view = this.dialog.getButton(-1);
        view.setOnClickListener(new ActionClickListener3(0, this.positiveAction));
        // confirmButton is both the button that gets the listener and one of its arguments, so the
        // listener holds a reference to the button it is attached to.
        this.confirmButton.setOnClickListener(new ServiceTestListener(this.helper, this.firstCounts, this.secondCounts, this.firstInput, this.secondInput, this.thirdInput, this.label, this.firstButton, this.confirmButton, this.secondButton, this.thirdButton, this.dialog, this.state));
    }
}
