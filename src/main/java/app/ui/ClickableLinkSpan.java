/*
 * Makes a word in a WordPanel clickable. A click redraws the panel and selects the span's string
 * as the secondary selection. Highlighted spans draw underlined with a background, and plain ones
 * use a transparent background.
 */
package app.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public final class ClickableLinkSpan extends ClickableSpan {
    public final WordPanel controller;
    public final String action;
    public final boolean highlighted;

    public ClickableLinkSpan(WordPanel controller, String action, boolean highlighted) {
        this.controller = controller;
        this.action = action;
        this.highlighted = highlighted;
    }

    @Override
    public final void onClick(View view) {
        controller.cancelPending();
        controller.state.selectSecondary(action);
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        // The text color and background color both depend on highlighted, and the background value
        // 0 means transparent.
        textPaint.setColor(highlighted ? -4828367 : -14407389);
        textPaint.setUnderlineText(highlighted);
        textPaint.bgColor = highlighted ? -334122 : 0;
    }
}
