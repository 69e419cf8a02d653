/*
 * Adapter that draws each choice as a styled CheckedTextView, with a rounded background that
 * changes when checked and a ripple on touch, and optionally a radio mark for single-choice lists.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

public final class ChoiceListAdapter extends ArrayAdapter<CharSequence> {
    /**
     * When true, each row shows a tinted radio check mark; otherwise no mark is set.
     */
    public final boolean showRadio;

    public ChoiceListAdapter(ContextThemeWrapper context, CharSequence[] items, boolean showRadio) {
        // simple_list_item_1 is passed to the superclass, but getView builds its own views and
        // never inflates that layout.
        super(context, android.R.layout.simple_list_item_1, items);
        this.showRadio = showRadio;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        CheckedTextView checkedTextView;
        // A recycled CheckedTextView is reused; any other view, or null, is replaced with a new
        // one.
        if (view instanceof CheckedTextView) {
            checkedTextView = (CheckedTextView) view;
        } else {
            checkedTextView = new CheckedTextView(getContext());
        }
        checkedTextView.setText(getItem(position));
        // All styling is reapplied on every call, because a recycled view may come from any
        // position.
        checkedTextView.setTextSize(15.0f);
        checkedTextView.setTextColor(-14407389);
        checkedTextView.setMinHeight(LingoHelpers.dpToPx(getContext(), 56.0f));
        checkedTextView.setGravity(Gravity.CENTER_VERTICAL);
        checkedTextView.setPadding(LingoHelpers.dpToPx(getContext(), 16.0f), LingoHelpers.dpToPx(getContext(), 16.0f), LingoHelpers.dpToPx(getContext(), 16.0f), LingoHelpers.dpToPx(getContext(), 16.0f));
        checkedTextView.setLineSpacing(LingoHelpers.dpToPx(getContext(), 3.0f), 1.0f);
        checkedTextView.setIncludeFontPadding(false);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The checked state is added first. The empty state set matches every state, so it must
        // come last or it would hide the checked background.
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, LingoHelpers.createRoundedDrawable(getContext(), -1051409, 12.0f));
        stateListDrawable.addState(new int[0], LingoHelpers.createRoundedDrawable(getContext(), -1, 12.0f));
        checkedTextView.setBackground(new RippleDrawable(ColorStateList.valueOf(582374193), stateListDrawable, null));
        if (showRadio) {
            checkedTextView.setCheckMarkDrawable(android.R.drawable.btn_radio);
            checkedTextView.setCheckMarkTintList(ColorStateList.valueOf(-12097448));
            checkedTextView.setCompoundDrawablePadding(LingoHelpers.dpToPx(getContext(), 12.0f));
        }
        checkedTextView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return checkedTextView;
    }
}
