/*
 * Lays out a bar with four slots, two on each side of a reserved centre gap, and places each child
 * by its view id rather than its index. getChildBounds computes the horizontal span for an id, and
 * onMeasure and onLayout both call it, so measured widths and laid-out positions agree.
 * isItemThreeVisible decides whether slot 4 shares the right half with slot 3 or fills it.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class MenuLayoutView extends a1.b {
  /**
   * Returns {left, right} in pixels for slot id i within total width i2; ids other than 1 to 4 get
   * an empty span.
   */
  public final int[] getChildBounds(int i, int i2) {
    Context context = getContext();
    Context context2 = getContext();
    int recordButtonMode = RecordButton.mode;
    // Width reserved in the middle of the bar, derived from the screen width in dp.
    int min =
        Math.min(
            Math.round(
                    Math.max(
                            86,
                            Math.min(
                                104,
                                Math.round(context2.getResources().getConfiguration().screenWidthDp * 0.25f)))
                        * 0.855f)
                + 16,
            Math.max(48, context2.getResources().getConfiguration().screenWidthDp - 200));
    // For a 400dp screen the middle term is 400*0.25=100, kept within 86..104, times 0.855 rounds
    // to 86, plus 16 gives 102, and the cap max(48, 400-200)=200 leaves 102; the gap is then 110dp
    // converted to pixels.
    int centerWidthPx = LingoHelpers.dpToPx(context, min + 8);
    // These are the gap's left and right edges; for example, a 1080px bar with a 300px gap gives
    // 390 and 690, so slot 1 is 0..195, slot 2 is 195..390 and slot 3 is 690..885.
    int i3 = (i2 - centerWidthPx) / 2;
    int i4 = (centerWidthPx + i2) / 2;
    boolean isItemThreeVisible = isItemThreeVisible();
    if (i == 1) {
      return new int[] {0, i3 / 2};
    }
    if (i == 2) {
      return new int[] {i3 / 2, i3};
    }
    if (i == 3) {
      return new int[] {i4, (i2 + i4) / 2};
    }
    if (i == 4) {
      // In that example slot 4 takes 885..1080 when item 3 shows, and the whole 690..1080 when it
      // is hidden.
      return new int[] {isItemThreeVisible ? (i4 + i2) / 2 : i4, i2};
    }
    return new int[] {0, 0};
  }

  /**
   * Finds the menu item with id 3 and reports its visibility; returns false when there is no menu
   * or no such item.
   */
  public final boolean isItemThreeVisible() {
    if (getMenu() == null) {
      return false;
    }
    for (int i = 0; i < getMenu().b.size(); i++) {
      if (getMenu().a(i).getItemId() == 3) {
        return getMenu().a(i).isVisible();
      }
    }
    return false;
  }

  @Override
  public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo accessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
    // Reports a single row whose column count follows the visible slots, 4 or 3.
    accessibilityNodeInfo.setCollectionInfo(
        AccessibilityNodeInfo.CollectionInfo.obtain(1, isItemThreeVisible() ? 4 : 3, false, 1));
  }

  @Override
  public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
    for (int i5 = 0; i5 < getChildCount(); i5++) {
      View childAt = getChildAt(i5);
      // Children that are GONE (8) are skipped, and every other child spans the full height of its
      // slot.
      if (childAt.getVisibility() != 8) {
        int[] childBounds = getChildBounds(childAt.getId(), getWidth());
        childAt.layout(childBounds[0], 0, childBounds[1], getHeight());
      }
    }
  }

  @Override
  public final void onMeasure(int i, int i2) {
    int size = View.MeasureSpec.getSize(i);
    int size2 = View.MeasureSpec.getSize(i2);
    for (int i3 = 0; i3 < getChildCount(); i3++) {
      View childAt = getChildAt(i3);
      if (childAt.getId() == 5) {
        // Item 5 is kept hidden and takes no space.
        childAt.setVisibility(4);
        // Setting 4 here also hides the item and its descendants from accessibility services.
        childAt.setImportantForAccessibility(4);
        childAt.measure(
            View.MeasureSpec.makeMeasureSpec(0, 1073741824),
            View.MeasureSpec.makeMeasureSpec(0, 1073741824));
      } else if (childAt.getVisibility() != 8) {
        int[] childBounds = getChildBounds(childAt.getId(), size);
        // Each visible child is measured at exactly its slot width and the full available height,
        // the same spans that onLayout applies.
        childAt.measure(
            View.MeasureSpec.makeMeasureSpec(childBounds[1] - childBounds[0], 1073741824),
            View.MeasureSpec.makeMeasureSpec(size2, 1073741824));
      }
    }
    setMeasuredDimension(size, size2);
  }

  public MenuLayoutView(Context context) {
    super(context);
  }
}
