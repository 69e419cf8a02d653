/*
 * After each layout, sets traversalTarget's accessibility order to follow menu item 2 and precede
 * item 3, or item 4 when item 3 is hidden; nothing changes while traversalTarget is null.
 */
package app.ui;

import android.view.View;

import com.briveren.app.MainActivity;

public final class TraversalMenuView extends a1.e {
  public RecordButton traversalTarget;

  @Override
  public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
    super.onLayout(z, i, i2, i3, i4);
    View view = this.traversalTarget;
    if (view != null) {
      view.setAccessibilityTraversalAfter(getMenu().findItem(2).getItemId());
      this.traversalTarget.setAccessibilityTraversalBefore(
          getMenu().findItem(getMenu().findItem(3).isVisible() ? 3 : 4).getItemId());
    }
  }

  public TraversalMenuView(MainActivity mainActivity) {
    super(mainActivity);
  }
}
