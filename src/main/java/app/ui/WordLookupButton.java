/*
 * Draws a small lookup button entirely on a canvas. At pressProgress 0 only a thin edge handle
 * shows; as the value grows toward 1 a card fades in with a folded corner, an "Aa" glyph with
 * corner marks and a caption. All sizes are in density-independent units, scaled once at the start
 * of onDraw. mirrored flips the shapes horizontally, while the text position is mirrored by hand
 * because the text is drawn outside the flipped layers. Changes to the pressed state trigger a
 * redraw, and accessibility reports the view as a button.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import com.briveren.app.CaptureService;

public final class WordLookupButton extends View {
    /**
     * A single Paint is reused for every shape, so each step sets its own style, color and alpha;
     * a step that skipped this would inherit the previous step's settings.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path cardPath = new Path();
    public final Path foldPath = new Path();
    public final RectF bounds = new RectF();
    public final Typeface serifTypeface = Typeface.create("serif", Typeface.BOLD);
    public final Typeface sansTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public final float density = getResources().getDisplayMetrics().density;

    public boolean mirrored;
    /**
     * Used as a 0 to 1 fraction that scales alphas and sizes; at 0 onDraw returns after drawing
     * the handle.
     */
    public float pressProgress;

    public WordLookupButton(CaptureService context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * setColor also resets alpha from the color, so setAlpha must come after it; for example alpha
     * 0.35 becomes 89.
     */
    public final void applyFill(int color, float alpha) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(Math.round(alpha * 255f));
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws so the pressed shrink and pressed colors follow state changes.
        invalidate();
    }

    @Override
    public final CharSequence getAccessibilityClassName() {
        return Button.class.getName();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // From here on all coordinates are in dp.
        canvas.scale(density, density);
        float width = getWidth() / density;
        float height = getHeight() / density;
        float progress = pressProgress;
        // While pressed and partly expanded, everything shrinks to 96% around the center.
        if (isPressed() && progress > 0f) canvas.scale(0.96f, 0.96f, width / 2f, height / 2f);

        // Edge handle, fading out as the card expands
        canvas.save();
        if (mirrored) canvas.scale(-1f, 1f, width / 2f, height / 2f);
        boolean pressed = isPressed();
        // Handle alpha is 0.35, or 0.65 while pressed, times (1 - progress); pressed at progress
        // 0.5 gives 0.325, and at full expansion the handle disappears.
        applyFill(0xFF87958B, (pressed ? 0.65f : 0.35f) * (1f - progress));
        // A bar 3 wide and 28 tall, centered vertically at the left edge, or at the right edge
        // when mirrored.
        bounds.set(0f, (height - 28f) / 2f, 3f, (height + 28f) / 2f);
        canvas.drawRoundRect(bounds, 1.5f, 1.5f, paint);
        canvas.restore();
        // The outer save must be restored before the early return so the save and restore calls
        // stay balanced.
        if (progress == 0f) {
            canvas.restore();
            return;
        }

        // The card's inset grows with progress; at 1 its right and bottom edges sit at width - 6
        // and height - 6.
        float right = width - 2f - 4f * progress;
        float bottom = height - 2f - 4f * progress;
        // The corner radius goes from 7 to 10 but is capped at half the card width, so on a narrow
        // view the corner curves cannot overlap.
        float cornerRadius = Math.min(7f + 3f * progress, (right - 2f) / 2f);
        // Size of the cut top-right corner, from 0 to 11.
        float indent = 11f * progress;

        canvas.save();
        if (mirrored) canvas.scale(-1f, 1f, width / 2f, height / 2f);
        applyFill(0xFFFAE6D6, progress);
        // The backing rectangle starts at (5, 6), so it shows beneath the card along its lower and
        // right edges.
        bounds.set(5f, 6f, width - 2f, height - 2f);
        canvas.drawRoundRect(bounds, 10f, 10f, paint);

        cardPath.rewind();
        cardPath.moveTo(2f + cornerRadius, 2f);
        // The top edge stops short of the notch; the curve then drops to notchY and a diagonal
        // reaches the right edge at indent below it, cutting off the corner.
        cardPath.lineTo(right - Math.max(cornerRadius, indent), 2f);
        float notchX = right - indent;
        float notchY = 2f + cornerRadius * (1f - progress);
        cardPath.quadTo(notchX, 2f, notchX, notchY);
        cardPath.lineTo(right, notchY + indent);
        cardPath.lineTo(right, bottom - cornerRadius);
        cardPath.quadTo(right, bottom, right - cornerRadius, bottom);
        cardPath.lineTo(2f + cornerRadius, bottom);
        cardPath.quadTo(2f, bottom, 2f, bottom - cornerRadius);
        cardPath.lineTo(2f, 2f + cornerRadius);
        cardPath.quadTo(2f, 2f, 2f + cornerRadius, 2f);
        cardPath.close();

        canvas.save();
        // The same path, shifted 1 dp down at 12% of progress, acts as a shadow beneath the card.
        canvas.translate(0f, 1f);
        applyFill(0xFF243C2D, 0.12f * progress);
        canvas.drawPath(cardPath, paint);
        canvas.restore();

        applyFill(pressed ? 0xFFF8EEE6 : 0xFFFFFFFF, progress);
        canvas.drawPath(cardPath, paint);

        if (progress > 0f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.75f);
            paint.setColor(0xFFE5E5DD);
            paint.setAlpha(Math.round(255f * progress));
            canvas.drawPath(cardPath, paint);
            // Folded top corner of the card
            foldPath.rewind();
            // A small triangle in the backing color fills the cut corner, with a rounded inner
            // angle that grows with progress.
            foldPath.moveTo(notchX, 2f);
            foldPath.lineTo(notchX, 2f + indent - 2f * progress);
            foldPath.quadTo(notchX, 2f + indent, notchX + 2f * progress, 2f + indent);
            foldPath.lineTo(right, 2f + indent);
            foldPath.close();
            applyFill(0xFFFAE6D6, progress);
            canvas.drawPath(foldPath, paint);
        }
        canvas.restore();

        // The text center is the midpoint between the card's left edge at 2 and its right edge;
        // when mirrored it is reflected across the view width.
        float textX = mirrored ? width - (right + 2f) / 2f : (right + 2f) / 2f;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(serifTypeface);
        if (progress > 0f) {
            applyFill(0xFFB65331, progress);
            paint.setTextSize(22f);
            canvas.drawText("Aa", textX, 34f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.25f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The corner marks are drawn at about 59% of the glyph's alpha at full expansion.
            paint.setAlpha(Math.round(150f * progress));
            // These four lines form two L-shaped brackets, one at the top left of the glyph and
            // one at the bottom right.
            canvas.drawLine(textX - 15f, 21f, textX - 15f, 17f, paint);
            canvas.drawLine(textX - 15f, 17f, textX - 11f, 17f, paint);
            canvas.drawLine(textX + 11f, 40f, textX + 15f, 40f, paint);
            canvas.drawLine(textX + 15f, 40f, textX + 15f, 36f, paint);
            applyFill(0xFF6B716B, progress);
            paint.setTypeface(sansTypeface);
            paint.setTextSize(9.5f);
            canvas.drawText("取词", textX, 52f, paint);
        }
        canvas.restore();
    }
}
