/*
 * Draws a fixed icon of two overlapping rounded sheets, a serif "Aa", two short bars and a notched
 * tab on a 100×100 grid that is stretched to the view's size. The Paint and Path fields are reused
 * on every draw, so each step first sets the colour or resets the path it needs.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

public final class DocumentIconView extends View {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path tabPath = new Path();
    public final Typeface titleTypeface = Typeface.create("serif", Typeface.NORMAL);

    /**
     * Accessibility services skip this view, so it is never announced.
     */
    public DocumentIconView(d.h_2 context) {
        super(context);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // This outer save pairs with the final restore, so the scale never carries into later
        // drawing on the same canvas.
        canvas.save();
        // 图标按 100×100 的坐标绘制，再缩放到视图实际尺寸
        canvas.scale(getWidth() / 100f, getHeight() / 100f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffecd7c5);
        canvas.save();
        // Only the back sheet is turned by -9 degrees about the grid centre; the next restore
        // removes the turn before the white front sheet is drawn.
        canvas.rotate(-9f, 50f, 50f);
        canvas.drawRoundRect(18f, 16f, 80f, 87f, 9f, 9f, paint);
        canvas.restore();
        paint.setColor(0xffffffff);
        canvas.drawRoundRect(24f, 10f, 85f, 82f, 8f, 8f, paint);
        paint.setColor(0xffb65331);
        paint.setTypeface(titleTypeface);
        paint.setTextSize(31f);
        canvas.drawText("Aa", 33f, 51f, paint);
        paint.setColor(0xffe5e5dd);
        canvas.drawRoundRect(34f, 60f, 72f, 62f, 1f, 1f, paint);
        canvas.drawRoundRect(34f, 67f, 59f, 69f, 1f, 1f, paint);
        paint.setColor(0xff476858);
        // The reset is required because tabPath is a field; without it every draw would add
        // another tab outline to the path.
        tabPath.reset();
        tabPath.moveTo(68f, 9f);
        tabPath.lineTo(77f, 9f);
        tabPath.lineTo(77f, 31f);
        // The outline rises from (77,31) to (72.5,27) and drops back to (68,31), which cuts a V
        // notch into the bottom of the tab.
        tabPath.lineTo(72.5f, 27f);
        tabPath.lineTo(68f, 31f);
        tabPath.close();
        canvas.drawPath(tabPath, paint);
        canvas.restore();
    }
}
