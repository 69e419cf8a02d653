/*
 * Runs one of two actions when a view attaches to a window, picked by kind according to the
 * constructor used. Kind 0 restyles an alert dialog once, guarded by a shared boolean[] flag. It
 * sizes the window, restyles the message and list, then swaps the row holding the buttons for a
 * vertical panel. The positive button stacks above the rest when three buttons show or the font
 * scale is large. Kind 1 calls k() on the holder and then e() on a result built from the holder's
 * parent view group.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

/**
 * 窗口附着监听器：kind 为 0 时在首次附着时调整弹窗样式与按钮布局，
 * 为 1 时在附着后处理片段视图。
 */
public final class AttachListener implements View.OnAttachStateChangeListener {
    /**
     * Set only by the constructors: 0 for the dialog form, 1 for the holder form. Any nonzero
     * value takes the default branch.
     */
    public final int kind;
    /**
     * owner and state are untyped so both forms can share them; each branch casts them back to
     * what its constructor stored.
     */
    public final Object owner;
    public final Object state;

    /** 弹窗样式收尾，styled[0] 记录是否已处理过。 */
    public AttachListener(boolean[] styled, d.f dialog) {
        // The caller owns the styled array. Every listener given the same array styles the dialog
        // at most once in total.
        this.kind = 0;
        this.state = styled;
        this.owner = dialog;
    }

    /** 片段视图附着后的处理。 */
    public AttachListener(androidx.fragment.app.u_2 injector,
            androidx.fragment.app.J_2 holder) {
        this.kind = 1;
        this.owner = injector;
        this.state = holder;
    }

    private void onAttachedLayout(View v) {
    }

    private void onDetachedLayout(View v) {
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        switch (kind) {
            case 0:
                boolean[] styled = (boolean[]) state;
                if (!styled[0]) {
                    // The flag is set before styling, so a later re-attach, or a throw inside the
                    // styling, never runs it twice.
                    styled[0] = true;
                    styleAlertDialog((d.f) owner);
                }
                break;
            default:
                // The casts hold because only the second constructor stores these types and sets
                // kind to 1.
                androidx.fragment.app.J_2 holder = (androidx.fragment.app.J_2) state;
                holder.k();
                // k() on the holder runs first. Then i_2.f receives the parent of holder.c.J_3 and
                // the injector's f.C(), and e() is called on what it returns.
                androidx.fragment.app.i_2.f(
                        (ViewGroup) holder.c.J_3.getParent(),
                        ((androidx.fragment.app.u_2) owner)
                                .f.C()).e();
                break;
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }

    /**
     * 调整弹窗宽度、消息文字与列表样式，再把按钮栏里的三个按钮
     * （确定 / 取消 / 中性）撤下，用垂直容器重新布局。
     */
    private static void styleAlertDialog(d.f dialog) {
        Context context = dialog.getContext();
        Window window = dialog.getWindow();
        // Without a window nothing is restyled, including the buttons.
        if (window != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int maxDialogWidth = LingoHelpers.dpToPx(context, 488);
            // The width is the smaller of the screen width and the converted 488 cap. For example,
            // a 1080 px screen with a 1464 px cap gets 1080.
            window.setLayout(Math.min(screenWidth, maxDialogWidth), WindowManager.LayoutParams.WRAP_CONTENT);
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setTextSize(15.0f);
                message.setTextColor(0xFF6B716B);
                message.setLineSpacing(LingoHelpers.dpToPx(context, 5), 1.08f);
                message.setIncludeFontPadding(false);
            }
            AlertController.RecycleListView list = dialog.k.f;
            // A null list view skips all list styling.
            if (list != null) {
                list.setDivider(null);
                list.setDividerHeight(LingoHelpers.dpToPx(context, 6));
                list.setPadding(
                        LingoHelpers.dpToPx(context, 16),
                        LingoHelpers.dpToPx(context, 4),
                        LingoHelpers.dpToPx(context, 16),
                        LingoHelpers.dpToPx(context, 8));
                list.setClipToPadding(false);
                list.setVerticalScrollBarEnabled(false);
                // Only lists longer than six items get a fixed height: the smaller of the
                // converted 480 and 60% of screen height. For example, a 2000 px tall screen caps
                // it at 1200 px.
                if (list.getCount() > 6) {
                    ViewGroup.LayoutParams params = list.getLayoutParams();
                    int maxListHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.6f);
                    params.height = Math.min(LingoHelpers.dpToPx(context, 480), maxListHeight);
                    list.setLayoutParams(params);
                }
            }
            Button positiveBtn = dialog.i(DialogInterface.BUTTON_POSITIVE);
            Button negativeBtn = dialog.i(DialogInterface.BUTTON_NEGATIVE);
            Button neutralBtn = dialog.i(DialogInterface.BUTTON_NEUTRAL);
            // The primary button is the first visible one among positive, negative and neutral. It
            // is used only to find the row that will be replaced, which is its parent.
            Button primary = LingoHelpers.isButtonVisible(positiveBtn) ? positiveBtn
                    : LingoHelpers.isButtonVisible(negativeBtn) ? negativeBtn
                    : neutralBtn;
            // If no button is visible or the expected parents are missing, the dialog keeps its
            // default buttons.
            if (!LingoHelpers.isButtonVisible(primary) || !(primary.getParent() instanceof ViewGroup)) {
                return;
            }
            ViewGroup row = (ViewGroup) primary.getParent();
            if (!(row.getParent() instanceof ViewGroup)) {
                return;
            }
            ViewGroup parent = (ViewGroup) row.getParent();
            // The old row's index and layout params are kept, so the panel can take exactly the
            // same slot.
            int index = parent.indexOfChild(row);
            ViewGroup.LayoutParams rowParams = row.getLayoutParams();
            LinearLayout panel = LingoHelpers.createVerticalLayout(context);
            // Reusing the row's id keeps lookups by that id working after the swap.
            panel.setId(row.getId());
            panel.setPadding(
                    LingoHelpers.dpToPx(context, 20),
                    LingoHelpers.dpToPx(context, 10),
                    LingoHelpers.dpToPx(context, 20),
                    LingoHelpers.dpToPx(context, 20));
            // 确定 / 取消 / 中性 三个按钮按原顺序收集，便于统一布局。
            Button[] buttons = {positiveBtn, negativeBtn, neutralBtn};
            int visibleCount = 0;
            // Each visible button leaves its current parent because a view can have only one
            // parent. Hidden buttons stay where they are.
            for (Button b : buttons) {
                if (LingoHelpers.isButtonVisible(b)) {
                    visibleCount++;
                    ((ViewGroup) b.getParent()).removeView(b);
                }
            }
            // Two buttons at font scale 1.0 stay in one row. The same two buttons at 1.3 stack.
            boolean stacked = visibleCount == 3
                    || context.getResources().getConfiguration().fontScale >= 1.3f;
            // When stacked, the positive button gets its own full-width line first. A spacer
            // follows only if other buttons come after it.
            if (stacked && LingoHelpers.isButtonVisible(positiveBtn)) {
                LingoHelpers.styleButton(positiveBtn, true);
                LingoHelpers.addFullWidthView(panel, positiveBtn);
                if (visibleCount > 1) {
                    LingoHelpers.addSpacer(panel, 6);
                }
            }
            ViewGroup buttonRow = LingoHelpers.createRowLayout(context);
            // In row order the positive button, when it stays in the row, comes last.
            Button[] rowOrder = {neutralBtn, negativeBtn, positiveBtn};
            for (Button b : rowOrder) {
                if (!LingoHelpers.isButtonVisible(b)) {
                    continue;
                }
                // A stacked positive button was already placed above, so it is skipped here.
                if (stacked && b == positiveBtn) {
                    continue;
                }
                LingoHelpers.styleButton(b, b == positiveBtn);
                // Width 0 with weight 1 gives each row button an equal share of a LinearLayout
                // row. Every button after the first gets an 8 left margin.
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                if (buttonRow.getChildCount() > 0) {
                    buttonParams.leftMargin = LingoHelpers.dpToPx(context, 8);
                }
                buttonRow.addView(b, buttonParams);
            }
            // An empty row, for example when only a stacked positive button exists, is not added.
            if (buttonRow.getChildCount() > 0) {
                LingoHelpers.addFullWidthView(panel, buttonRow);
            }
            int widthSpec = View.MeasureSpec.makeMeasureSpec(
                    Math.min(screenWidth, maxDialogWidth)
                            - LingoHelpers.dpToPx(context, 48),
                    View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(
                    0, View.MeasureSpec.UNSPECIFIED);
            // The panel is measured at exactly the dialog width minus 48 with unbounded height.
            // That height then becomes its minimum.
            panel.measure(widthSpec, heightSpec);
            panel.setMinimumHeight(panel.getMeasuredHeight());
            // The old row is removed only after the panel is built, and the panel goes in at the
            // same index with the row's params.
            parent.removeView(row);
            parent.addView(panel, index, rowParams);
        }
    }
}
