/*
 * Builds a dialog with an inset background shape, an optional header, scrolling content and button
 * or list actions. Each setting is stored on the d.b object held in g. The constructor reads four
 * insets and a background tint from styled attributes, and it rounds the shape to the platform
 * dialog corner radius on API 28 and later. a() creates the dialog, insets the background, dims
 * the window and attaches an AttachListener that restyles it once. addHeader must come before
 * wrapInScroll for the content's top padding to be trimmed.
 */
package app.ui;

import N0.J3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * 带 Material 背景、自定义标题与滚动内容的弹窗构建器。
 */
public final class TranslationDialog extends G.j_2 {
    public final Rect insets;
    public Drawable background;
    public boolean headerAdded;

    public TranslationDialog(Context context) {
        // The wrapped context and the theme given to super come from the same attribute lookup. A
        // missing attribute gives theme 0 and no extra wrapping.
        super(TranslationDialog.themedContext(context), TranslationDialog.overlayTheme(context));
        Context dialogContext = ((d.b) this.g).a;
        Resources.Theme theme = dialogContext.getTheme();
        int[] attrs = U0.a_2.p;
        int defStyleAttr = 2130903084;
        int defStyleRes = 2131689780;
        k1.o_2.a(dialogContext, null, defStyleAttr, defStyleRes);
        k1.o_2.b(dialogContext, null, attrs, defStyleAttr, defStyleRes, new int[0]);
        TypedArray a = dialogContext.obtainStyledAttributes(null, attrs, defStyleAttr, defStyleRes);

        int defaultHorizontal = dialogContext.getResources().getDimensionPixelSize(2131100461);
        int defaultTop = dialogContext.getResources().getDimensionPixelSize(2131100462);
        int defaultEnd = dialogContext.getResources().getDimensionPixelSize(2131100460);
        int defaultBottom = dialogContext.getResources().getDimensionPixelSize(2131100459);

        // Indexes 0 to 3 hold the four insets, and each falls back to its own dimension resource
        // when the attribute is absent.
        int horizontalInset = a.getDimensionPixelSize(2, defaultHorizontal);
        int topInset = a.getDimensionPixelSize(3, defaultTop);
        int endInset = a.getDimensionPixelSize(1, defaultEnd);
        int bottomInset = a.getDimensionPixelSize(0, defaultBottom);
        a.recycle();

        int layoutDirection = dialogContext.getResources().getConfiguration().getLayoutDirection();
        // In right-to-left layouts horizontalInset moves to the right and endInset to the left, so
        // the Rect holds absolute left and right values.
        int insetLeft = layoutDirection == View.LAYOUT_DIRECTION_RTL ? endInset : horizontalInset;
        int insetRight = layoutDirection == View.LAYOUT_DIRECTION_RTL ? horizontalInset : endInset;
        // a() uses this Rect for the background inset and hands it to the decor view's touch
        // listener.
        this.insets = new Rect(insetLeft, topInset, insetRight, bottomInset);

        // The value from N0.o3.b is only the default; index 4 of the styled attributes overrides
        // it when present.
        int backgroundColor = N0.o3.b(
                2130903343,
                dialogContext,
                this.getClass().getCanonicalName());
        // The attributes are obtained a second time because the first TypedArray is already
        // recycled and must not be read again.
        TypedArray backgroundAttrs = dialogContext.obtainStyledAttributes(
                null,
                attrs,
                defStyleAttr,
                defStyleRes);
        int backgroundTint = backgroundAttrs.getColor(4, backgroundColor);
        backgroundAttrs.recycle();

        u1.k_2 materialBackground = new u1.k_2(dialogContext, null, defStyleAttr, defStyleRes);
        materialBackground.l(dialogContext);
        materialBackground.o(ColorStateList.valueOf(backgroundTint));

        // dialogCornerRadius exists from API 28. Below that, or when the value is not a dimension
        // or is negative, the corners are left unchanged.
        if (Build.VERSION.SDK_INT >= 28) {
            TypedValue typedValue = new TypedValue();
            theme.resolveAttribute(android.R.attr.dialogCornerRadius, typedValue, true);
            float radius = typedValue.getDimension(
                    ((d.b) this.g).a.getResources().getDisplayMetrics());
            if (typedValue.type == TypedValue.TYPE_DIMENSION && radius >= 0.0f) {
                // e, f, g and h all get the same radius, and the rebuilt model replaces the
                // drawable's shape.
                u1.o_2 builder = materialBackground.g.a.g();
                builder.e = new u1.a_2(radius);
                builder.f = new u1.a_2(radius);
                builder.g = new u1.a_2(radius);
                builder.h = new u1.a_2(radius);
                materialBackground.setShapeAppearanceModel(builder.a());
            }
        }

        this.background = materialBackground;
    }

    private static Context themedContext(Context context) {
        // Reads the same attribute as overlayTheme. A nonzero value wraps the context once more in
        // h.c_2 with that theme.
        TypedValue typedValue = J3.a(context, 2130903838);
        int overlayTheme = typedValue == null ? 0 : typedValue.data;
        Context wrapped = B1.a_2.b(context, null, 2130903084, 2131689780, new int[0]);
        return overlayTheme != 0 ? new h.c_2(wrapped, overlayTheme) : wrapped;
    }

    private static int overlayTheme(Context context) {
        TypedValue typedValue = J3.a(context, 2130903838);
        return typedValue == null ? 0 : typedValue.data;
    }

    @Override
    public d.f a() {
        d.f dialog = super.a();
        Window window = dialog.getWindow();
        View decorView = window.getDecorView();
        Drawable dialogBackground = this.background;
        // Only a u1.k_2 background receives the decor view's elevation. Any other drawable stored
        // in background skips this step.
        if (dialogBackground instanceof u1.k_2) {
            u1.k_2 materialShape = (u1.k_2) dialogBackground;
            materialShape.n(decorView.getElevation());
        }
        // The background is drawn inside the inset margins, so the visible card is smaller than
        // the window by the insets on each side.
        window.setBackgroundDrawable(new InsetDrawable(
                this.background,
                this.insets.left,
                this.insets.top,
                this.insets.right,
                this.insets.bottom));
        decorView.setOnTouchListener(new h1.a_2(dialog, this.insets));

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // Adjust-resize shrinks the window for the soft keyboard, keeping inputs in the dialog
            // reachable.
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            WindowManager.LayoutParams attrs = dialogWindow.getAttributes();
            attrs.dimAmount = 0.28f; // WindowManager.LayoutParams.dimAmount（遮罩暗度）：越靠近 0 越透明。
            dialogWindow.setAttributes(attrs);
            // Each dialog gets a fresh flag, so its restyle runs on its first attach only.
            boolean[] styled = new boolean[]{false};
            dialogWindow.getDecorView().addOnAttachStateChangeListener(
                    new AttachListener(styled, dialog));
        }
        return dialog;
    }


    public void setListItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        d.b params = (d.b) this.g;
        // A ChoiceListAdapter over the items goes to o, and the listener goes to p. Calling again
        // replaces both.
        params.o = new ChoiceListAdapter(
                params.a,
                items,
                false);
        params.p = listener;
    }


    public void setNegativeAction(String label, DialogInterface.OnClickListener listener) {
        d.b params = (d.b) this.g;
        // The label goes to i and the listener to j. A later call overwrites the pair.
        params.i = label;
        params.j = listener;
    }


    public void setPositiveAction(String label, DialogInterface.OnClickListener listener) {
        d.b params = (d.b) this.g;
        // The label goes to g and the listener to h. A later call overwrites the pair.
        params.g = label;
        params.h = listener;
    }


    public void addHeader(CharSequence title) {
        // wrapInScroll reads this flag, so the header must be added first for the padding trim to
        // apply.
        this.headerAdded = true;
        d.b params = (d.b) this.g;
        LinearLayout header = LingoHelpers.createVerticalLayout(params.a);

        Context context = params.a;
        // The header has no bottom padding. It stacks a 24 by 3 accent bar, a 14 spacer and the
        // title.
        header.setPadding(
                LingoHelpers.dpToPx(context, 24),
                LingoHelpers.dpToPx(context, 26),
                LingoHelpers.dpToPx(context, 24),
                0
        );

        View accent = new View(context);
        accent.setBackground(LingoHelpers.createRoundedDrawable(context, -4828367, 2));
        LinearLayout.LayoutParams accentParams = new LinearLayout.LayoutParams(
                LingoHelpers.dpToPx(context, 24),
                LingoHelpers.dpToPx(context, 3)
        );
        header.addView(accent, accentParams);

        LingoHelpers.addSpacer(header, 14);

        // A null title becomes an empty string, so the header is still built.
        String titleText = title == null ? "" : title.toString();
        TextView titleView = LingoHelpers.createTextView(
                context,
                titleText,
                21.0f,
                -14407389,
                true
        );

        WeakHashMap tags = J.K_2.a;
        Integer headingResId = 2131231166;
        Integer headingKey = 3;
        Class<?> type = Boolean.class;
        // 把标题标记为无障碍标题
        J.w_2 headingTag = new J.w_2(headingResId, type, 0, 28, headingKey);
        headingTag.d(titleView, Boolean.TRUE);

        LingoHelpers.addFullWidthView(header, titleView);
        // The header view replaces any earlier value of e.
        params.e = header;
    }


    public void wrapInScroll(View content) {
        boolean isScrollView = content instanceof ScrollView;
        d.b params = (d.b) this.g;
        // Content that is already a ScrollView is used as is. A plain view is first put in a
        // container with uniform 24 padding, because the ScrollView holds a single child.
        if (!isScrollView) {
            ScrollView scrollView = new ScrollView(params.a);
            scrollView.setFillViewport(false);
            if (!(content instanceof ViewGroup)) {
                LinearLayout container = LingoHelpers.createVerticalLayout(params.a);
                LingoHelpers.setUniformPadding(container, 24);
                LingoHelpers.addFullWidthView(container, content);
                content = container;
            }
            scrollView.addView(content);
            content = scrollView;
        }

        // From here content is always a ScrollView, either passed in or built above.
        ViewGroup scrollView = (ViewGroup) content;
        View child = scrollView.getChildAt(0);
        // For example, a child padded 24 on every side keeps 24 left and right but gets a
        // converted 16 on top and 12 on the bottom.
        boolean canTrimTopPadding = this.headerAdded
                && child != null
                && child.getPaddingTop() > 0;
        if (canTrimTopPadding) {
            int horizontal = child.getPaddingLeft();
            int top = LingoHelpers.dpToPx(params.a, 16);
            int right = child.getPaddingRight();
            int bottom = LingoHelpers.dpToPx(params.a, 12);
            child.setPadding(horizontal, top, right, bottom);
        }

        // Without clipping to padding, the content scrolls through the padded area instead of
        // being cut at it.
        scrollView.setClipToPadding(false);
        params.q = (ScrollView) content;
    }

}
