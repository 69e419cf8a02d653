/*
 * A fixed-size square view that draws one of a set of outline icons chosen by name. Each icon is
 * laid out on a 24 by 24 unit grid that onDraw scales to the view's real size, stroked with
 * rounded ends in the given colour. An unrecognised name falls back to a circle with a triangle
 * inside. The name also becomes the content description, and onMeasure always reports the size
 * given at construction.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.LinearLayout;

public final class IconView extends View {

    /**
     * Reused on every draw. Flags 3 combine ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG.
     */
    public final Paint paint;

    /**
     * Side length in pixels, converted once from the dp size passed to the constructor.
     */
    public final int size;

    public final String iconName;

    public final int color;

    /**
     * Reused and reset on each draw, so segments from an earlier frame never carry over.
     */
    public final Path path;

    public IconView(Context context, String name, int color, int sizeDp) {
        super(context);
        this.paint = new Paint(3);
        this.path = new Path();
        this.iconName = name;
        this.color = color;
        this.size = LingoHelpers.dpToPx(context, sizeDp);
        setContentDescription(name);
        // The layout params match the measured size, so a parent LinearLayout also gets the same
        // square.
        setLayoutParams(new LinearLayout.LayoutParams(this.size, this.size));
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save and restore bracket the scale, so drawing done after this view is not left scaled.
        canvas.save();
        // Example: on a 48 px view both factors are 2, so grid point (12, 12) lands at the centre
        // (24, 24).
        canvas.scale(getWidth() / 24.0f, getHeight() / 24.0f);
        Paint paint = this.paint;
        paint.setColor(this.color);
        // The stroke width is in grid units and scales with them, giving 3.2 px on a 48 px view.
        paint.setStrokeWidth(1.6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The style is set again on every draw because the more icon switches the shared paint to
        // fill.
        paint.setStyle(Paint.Style.STROKE);
        Path path = this.path;
        path.reset();
        String str = this.iconName;
        // A null name throws a NullPointerException here rather than reaching the default icon.
        str.getClass();
        switch (str) {
            case "speaker":
                path.moveTo(3.0f, 9.0f);
                path.lineTo(7.0f, 9.0f);
                path.lineTo(12.0f, 5.0f);
                path.lineTo(12.0f, 19.0f);
                path.lineTo(7.0f, 15.0f);
                path.lineTo(3.0f, 15.0f);
                path.close();
                canvas.drawPath(path, paint);
                // The arc sweeps from -55 to 55 degrees, so the sound curve sits on the right side
                // of the cone.
                canvas.drawArc(10.0f, 5.0f, 22.0f, 19.0f, -55.0f, 110.0f, false, paint);
                break;
            case "camera":
                canvas.drawRoundRect(2.0f, 7.0f, 22.0f, 21.0f, 2.0f, 2.0f, paint);
                // An open three-segment path, not closed, so it forms the top bump over the body.
                path.moveTo(7.0f, 7.0f);
                path.lineTo(9.0f, 3.0f);
                path.lineTo(15.0f, 3.0f);
                path.lineTo(17.0f, 7.0f);
                canvas.drawPath(path, paint);
                canvas.drawCircle(12.0f, 14.0f, 4.0f, paint);
                break;
            // The left-pointing mirror of the chevron case.
            case "previous":
                canvas.drawLine(15.0f, 6.0f, 9.0f, 12.0f, paint);
                canvas.drawLine(9.0f, 12.0f, 15.0f, 18.0f, paint);
                break;
            case "search":
                // A lens of radius 7 at (10, 10) with a handle running from (15, 15) to the
                // corner.
                canvas.drawCircle(10.0f, 10.0f, 7.0f, paint);
                canvas.drawLine(15.0f, 15.0f, 22.0f, 22.0f, paint);
                break;
            case "upload":
                // Upload and download share the same open tray at the bottom. Only the arrow head
                // moves, to the top at y 3 here and to the bottom at y 16 for download.
                canvas.drawLine(12.0f, 17.0f, 12.0f, 3.0f, paint);
                canvas.drawLine(7.0f, 8.0f, 12.0f, 3.0f, paint);
                canvas.drawLine(17.0f, 8.0f, 12.0f, 3.0f, paint);
                path.moveTo(4.0f, 15.0f);
                path.lineTo(4.0f, 21.0f);
                path.lineTo(20.0f, 21.0f);
                path.lineTo(20.0f, 15.0f);
                canvas.drawPath(path, paint);
                break;
            case "mic":
                canvas.drawRoundRect(9.0f, 3.0f, 15.0f, 15.0f, 3.0f, 3.0f, paint);
                // Sweeping 0 to 180 degrees goes downward in canvas coordinates, giving the cup
                // under the capsule.
                canvas.drawArc(6.0f, 8.0f, 18.0f, 18.0f, 0.0f, 180.0f, false, paint);
                canvas.drawLine(12.0f, 18.0f, 12.0f, 22.0f, paint);
                break;
            case "book":
                canvas.drawRoundRect(4.0f, 3.0f, 20.0f, 21.0f, 2.0f, 2.0f, paint);
                canvas.drawLine(8.0f, 3.0f, 8.0f, 21.0f, paint);
                canvas.drawLine(12.0f, 8.0f, 17.0f, 8.0f, paint);
                canvas.drawLine(12.0f, 12.0f, 17.0f, 12.0f, paint);
                break;
            case "home":
                path.moveTo(3.0f, 11.0f);
                path.lineTo(12.0f, 3.0f);
                path.lineTo(21.0f, 11.0f);
                // moveTo starts a second subpath, so the roof and the walls are drawn unjoined.
                path.moveTo(6.0f, 9.0f);
                path.lineTo(6.0f, 21.0f);
                path.lineTo(18.0f, 21.0f);
                path.lineTo(18.0f, 9.0f);
                canvas.drawPath(path, paint);
                break;
            case "menu":
                canvas.drawLine(4.0f, 6.0f, 20.0f, 6.0f, paint);
                canvas.drawLine(4.0f, 12.0f, 20.0f, 12.0f, paint);
                canvas.drawLine(4.0f, 18.0f, 20.0f, 18.0f, paint);
                break;
            // The only filled icon: three dots of radius 1.6 at x 5, 12 and 19 on the middle line.
            case "more": {
                paint.setStyle(Paint.Style.FILL);
                int[] dotXs = {5, 12, 19};
                for (int dot = 0; dot < 3; dot++) {
                    canvas.drawCircle(dotXs[dot], 12.0f, 1.6f, paint);
                }
                break;
            }
            case "scan":
                canvas.drawLine(3.0f, 8.0f, 3.0f, 3.0f, paint);
                canvas.drawLine(3.0f, 3.0f, 8.0f, 3.0f, paint);
                canvas.drawLine(16.0f, 3.0f, 21.0f, 3.0f, paint);
                canvas.drawLine(21.0f, 3.0f, 21.0f, 8.0f, paint);
                canvas.drawLine(3.0f, 16.0f, 3.0f, 21.0f, paint);
                canvas.drawLine(3.0f, 21.0f, 8.0f, 21.0f, paint);
                canvas.drawLine(16.0f, 21.0f, 21.0f, 21.0f, paint);
                canvas.drawLine(21.0f, 21.0f, 21.0f, 16.0f, paint);
                // Inside the four corner brackets, a peaked stroke and a crossbar at y 13 are
                // drawn.
                path.moveTo(8.0f, 16.0f);
                path.lineTo(12.0f, 7.0f);
                path.lineTo(16.0f, 16.0f);
                canvas.drawPath(path, paint);
                canvas.drawLine(10.0f, 13.0f, 14.0f, 13.0f, paint);
                break;
            case "arrow":
                canvas.drawLine(4.0f, 12.0f, 20.0f, 12.0f, paint);
                canvas.drawLine(15.0f, 7.0f, 20.0f, 12.0f, paint);
                canvas.drawLine(15.0f, 17.0f, 20.0f, 12.0f, paint);
                break;
            case "audio":
                // The upper half of an ellipse (180 to 360 degrees) joined by two rounded cups on
                // the sides.
                canvas.drawArc(4.0f, 3.0f, 20.0f, 19.0f, 180.0f, 180.0f, false, paint);
                canvas.drawRoundRect(3.0f, 11.0f, 7.0f, 20.0f, 2.0f, 2.0f, paint);
                canvas.drawRoundRect(17.0f, 11.0f, 21.0f, 20.0f, 2.0f, 2.0f, paint);
                break;
            case "image":
                canvas.drawRoundRect(3.0f, 3.0f, 21.0f, 21.0f, 2.0f, 2.0f, paint);
                canvas.drawCircle(8.0f, 8.0f, 1.5f, paint);
                // A zigzag from the left edge to the right edge, drawn under the small circle.
                path.moveTo(3.0f, 18.0f);
                path.lineTo(9.0f, 12.0f);
                path.lineTo(13.0f, 16.0f);
                path.lineTo(17.0f, 11.0f);
                path.lineTo(21.0f, 15.0f);
                canvas.drawPath(path, paint);
                break;
            case "chevron":
                canvas.drawLine(9.0f, 6.0f, 15.0f, 12.0f, paint);
                canvas.drawLine(15.0f, 12.0f, 9.0f, 18.0f, paint);
                break;
            case "download":
                canvas.drawLine(12.0f, 3.0f, 12.0f, 16.0f, paint);
                canvas.drawLine(7.0f, 11.0f, 12.0f, 16.0f, paint);
                canvas.drawLine(17.0f, 11.0f, 12.0f, 16.0f, paint);
                path.moveTo(4.0f, 15.0f);
                path.lineTo(4.0f, 21.0f);
                path.lineTo(20.0f, 21.0f);
                path.lineTo(20.0f, 15.0f);
                canvas.drawPath(path, paint);
                break;
            case "settings":
                canvas.drawCircle(12.0f, 12.0f, 8.0f, paint);
                canvas.drawCircle(12.0f, 12.0f, 3.0f, paint);
                // Eight ticks every 45 degrees (pi/4), each from radius 8 to 10. For example,
                // tooth 2 gives angle pi/2, a line from (12, 20) to (12, 22).
                for (int tooth = 0; tooth < 8; tooth++) {
                    double angle = tooth * 3.141592653589793d / 4.0d;
                    canvas.drawLine((((float) Math.cos(angle)) * 8.0f) + 12.0f, (((float) Math.sin(angle)) * 8.0f) + 12.0f, (((float) Math.cos(angle)) * 10.0f) + 12.0f, (((float) Math.sin(angle)) * 10.0f) + 12.0f, paint);
                }
                break;
            // Every name not listed above draws this fallback.
            default:
                canvas.drawCircle(12.0f, 12.0f, 9.0f, paint);
                canvas.drawLine(9.0f, 8.0f, 16.0f, 12.0f, paint);
                canvas.drawLine(16.0f, 12.0f, 9.0f, 16.0f, paint);
                canvas.drawLine(9.0f, 16.0f, 9.0f, 8.0f, paint);
                break;
        }
        canvas.restore();
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored, so the view keeps the constructor's size whatever the parent
        // offers.
        int side = this.size;
        setMeasuredDimension(side, side);
    }
}
