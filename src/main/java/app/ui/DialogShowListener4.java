/*
 * Wires the buttons of a d.f dialog once it is shown, choosing the listeners by kind.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.briveren.app.MainActivity;

public final class DialogShowListener4 implements DialogInterface.OnShowListener {
    public final int kind;
    public final MainActivity activity;
    public final d.f dialog;
    public final Object data;
    public final Object extra;

    public DialogShowListener4(MainActivity activity, d.f dialog, Object data, Object extra, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Kind 0 casts data to TranscriptDraft and extra to String and wires buttons -1 and -3.
        // Any other kind casts data to AiPrefStore and extra to EditText and wires only button -1.
        // A mismatched pair throws ClassCastException when the dialog shows.
        switch (this.kind) {
            case 0:
                MainActivity activity = this.activity;
                d.f dialog2 = this.dialog;
                TranscriptDraft draft = (TranscriptDraft) data;
                dialog2.i(-1)
                .setOnClickListener(new ActionClickListener(activity, draft, (String) extra, dialog2));
                dialog2.i(-3).setOnClickListener(new ItemClickListener(activity, draft, 1));
                break;
            default:
                activity = this.activity;
                dialog2 = this.dialog;
                dialog2.i(-1)
                .setOnClickListener(new ActionClickListener(activity, (AiPrefStore) data, (EditText) extra, dialog2));
                break;
        }
    }
}
