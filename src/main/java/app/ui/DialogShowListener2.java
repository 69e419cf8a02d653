/*
 * Once a dialog is shown, attaches a DialogClickListener to the button that dialog.i(-1) returns.
 * kind chooses the handler: 0 uses a VoiceQueryController with an EditText, 1 a MainActivity with
 * a TextView, and any other value an Activity with a string payload.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.briveren.app.MainActivity;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final int kind;
    public final d.f dialog;
    public final Object payload;
    public final KeyEvent.Callback input;

    /**
     * This constructor always selects kind 2, which falls to the default branch, and stores the
     * Activity as input.
     */
    public DialogShowListener2(d.f dialog, String payload, Activity input) {
        kind = 2;
        this.dialog = dialog;
        this.payload = payload;
        this.input = input;
    }

    public DialogShowListener2(Object payload, d.f dialog, TextView input, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public final void onShow(DialogInterface ignored) {
        KeyEvent.Callback callback = input;
        Object obj = payload;
        d.f dialogInstance = dialog;
        switch (kind) {
            case 0:
                VoiceQueryController controller = (VoiceQueryController) obj;
                // DialogClickListener takes its own mode number: kind 0, kind 1 and the default
                // map to modes 0, 3 and 4.
                dialogInstance.i(-1).setOnClickListener(new DialogClickListener(0, dialogInstance, controller, (EditText) callback));
                return;
            case 1:
                int defaultTab = MainActivity.defaultTab;
                dialogInstance.i(-1).setOnClickListener(new DialogClickListener(3, dialogInstance, (MainActivity) obj, (TextView) callback));
                return;
            default:
                // An empty payload disables the button, but the click listener is still attached.
                dialogInstance.i(-1).setEnabled(!((String) obj).isEmpty());
                dialogInstance.i(-1).setOnClickListener(new DialogClickListener(4, dialogInstance, (Activity) callback, (String) obj));
        }
    }
}
