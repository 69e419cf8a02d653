/*
 * Handles three kinds of click, chosen by mode. Modes 0 and 1 are "show more" buttons: the button
 * removes itself from its parent and asks the activity to append further items of the list. Mode 2
 * speaks a saved lookup entry and hands the result to a TextSetter bound to the dialog's text
 * view.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.briveren.app.MainActivity;

import dialog.AlertDialog;

import java.util.List;

public final class ClickListener implements View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object parent;
    public final KeyEvent.Callback button;
    public final Object items;
    public final int index;

    public ClickListener(MainActivity mainActivity, LinearLayout linearLayout, MaterialButton materialButton, List list, int i, int mode) {
        this.mode = mode;
        this.owner = mainActivity;
        this.parent = linearLayout;
        this.button = materialButton;
        this.items = list;
        this.index = i;
    }

    /**
     * Mode 2 reuses the general fields: parent holds the StringRecord, button the dialog, and
     * items the text view.
     */
    public ClickListener(LookupResultCallback lookupResultCallback, StringRecord stringRecord, int i, AlertDialog alertDialog, TextView textView) {
        this.mode = 2;
        this.owner = lookupResultCallback;
        this.parent = stringRecord;
        this.index = i;
        this.button = alertDialog;
        this.items = textView;
    }

    @Override
    public final void onClick(View view) {
        int i = this.index;
        Object obj = this.items;
        KeyEvent.Callback callback = this.button;
        Object obj2 = this.parent;
        Object obj3 = this.owner;
        switch (this.mode) {
            case 0:
                int i2 = MainActivity.defaultTab;
                MainActivity mainActivity = (MainActivity) obj3;
                mainActivity.getClass();
                ((LinearLayout) obj2).removeView((MaterialButton) callback);
                mainActivity.addComparisonItems((LinearLayout) obj2, (List) obj, i + 12);
                return;
            case 1:
                int i3 = MainActivity.defaultTab;
                MainActivity mainActivity2 = (MainActivity) obj3;
                mainActivity2.getClass();
                ((LinearLayout) obj2).removeView((MaterialButton) callback);
                // Spelling pairs advance by 16 instead; for example, a start of 16 becomes 32.
                mainActivity2.addSpellingPairs((LinearLayout) obj2, (List) obj, i + 16);
                return;
            default:
                LookupResultCallback lookupResultCallback = (LookupResultCallback) obj3;
                // The TextSetter receives this click's index, so the result lands on the entry
                // that was tapped.
                lookupResultCallback.host.tts.speakSavedWith(((StringRecord) obj2).first, new TextSetter(lookupResultCallback, this.index, (AlertDialog) callback, (TextView) obj, 0));
                return;
        }
    }
}
