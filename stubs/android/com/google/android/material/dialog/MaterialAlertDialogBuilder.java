/*
 * Stand-in for Material's MaterialAlertDialogBuilder (stubs/): collects a title, a view or a
 * single-choice list, buttons and a background, and creates an AppCompat AlertDialog from them.
 */
package com.google.android.material.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

/**
 * create() builds a plain AlertDialog without Material's themed background and insets, so only a
 * drawable given to setBackground replaces the window's.
 */
public class MaterialAlertDialogBuilder {
    private final Context context;
    private CharSequence title;
    private View view;
    private Drawable background;
    private CharSequence[] items;
    private int checkedItem = -1;
    private DialogInterface.OnClickListener itemListener, positiveListener, negativeListener;
    private CharSequence positive, negative;

    public MaterialAlertDialogBuilder(Context context) {
        this.context = context;
    }

    public MaterialAlertDialogBuilder setTitle(CharSequence value) { title = value; return this; }

    public MaterialAlertDialogBuilder setView(View value) { view = value; return this; }

    public MaterialAlertDialogBuilder setBackground(Drawable value) { background = value; return this; }

    public MaterialAlertDialogBuilder setSingleChoiceItems(CharSequence[] values, int checked, DialogInterface.OnClickListener listener) {
        items = values; checkedItem = checked; itemListener = listener; return this;
    }

    public MaterialAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        positive = text; positiveListener = listener; return this;
    }

    public MaterialAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        negative = text; negativeListener = listener; return this;
    }

    public AlertDialog create() {
        AlertDialog dialog = new AlertDialog(context);
        if (title != null) dialog.setTitle(title);
        // A single-choice list takes the place of any view set with setView, and that view is then
        // not shown.
        if (items != null) {
            ListView list = new ListView(context);
            list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items));
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (checkedItem >= 0) list.setItemChecked(checkedItem, true);
            list.setOnItemClickListener((parent, row, position, id) -> {
                if (itemListener != null) itemListener.onClick(dialog, position);
            });
            dialog.setView(list);
        } else if (view != null) {
            dialog.setView(view);
        }
        if (positive != null) dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive, positiveListener);
        if (negative != null) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative, negativeListener);
        if (background != null) dialog.getWindow().setBackgroundDrawable(background);
        return dialog;
    }
}
