/*
 * Recomputes the lookup hint's visibility whenever a child is added to or removed from the watched
 * ViewGroup, because the hint depends on a child count.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

public final class ChildChangeListener implements ViewGroup.OnHierarchyChangeListener {
    public final LookupHintView owner;

    public ChildChangeListener(LookupHintView owner) {
        this.owner = owner;
    }

    @Override
    public final void onChildViewAdded(View parent, View child) {
        owner.updateHintVisibility();
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
        owner.updateHintVisibility();
    }
}
