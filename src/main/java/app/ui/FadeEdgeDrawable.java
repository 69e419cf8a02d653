/*
 * Paints a backdrop whose top edge is a shallow arch and whose colors fade in two directions. The
 * path is rebuilt on every draw from the current bounds. A vertical gradient supplies the color
 * and a horizontal gradient masks it with DST_IN. On API 28 and later this is one ComposeShader;
 * earlier versions use an offscreen layer.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.briveren.app.MainActivity;

public final class FadeEdgeDrawable extends Drawable {
    public final Paint paint;
    public final Path path;
    public final MainActivity activity;

    public FadeEdgeDrawable(MainActivity activity) {
        // Anti-aliasing smooths the curved edge.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        path = new Path();
        this.activity = activity;
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = (float) bounds.width();
        float fadeTop = bounds.top - LingoHelpers.dpToPx(activity, 17.0f);
        float edgeY = bounds.top + LingoHelpers.dpToPx(activity, 9.0f);
        Path path = this.path;
        path.reset();
        path.moveTo(bounds.left, edgeY);
        // Both control points sit 4/3 of the rise above edgeY, which puts the cubic's midpoint
        // exactly at fadeTop; the rise is 9 dp plus 17 dp, so the arch is 26 dp tall.
        path.cubicTo(bounds.left + (width / 3.0f), edgeY - ((4.0f * (edgeY - fadeTop)) / 3.0f), bounds.left + ((2.0f * width) / 3.0f), edgeY - ((4.0f * (edgeY - fadeTop)) / 3.0f), bounds.right, edgeY);
        path.lineTo(bounds.right, bounds.bottom);
        path.lineTo(bounds.left, bounds.bottom);
        path.close();

        // The vertical gradient runs from the arch peak down to the bottom of the bounds.
        LinearGradient verticalFade = new LinearGradient(0.0f, fadeTop, 0.0f, bounds.bottom,
            new int[]{-921364, -329226, -1},
            new float[]{0.0f, 0.55f, 1.0f},
            Shader.TileMode.CLAMP
        );
        // Stops and colors mirror around the center and hold the same color from 0.2 to 0.8, so
        // under DST_IN only the outer fifth on each side changes the mask.
        LinearGradient horizontalFade = new LinearGradient(bounds.left, 0.0f, bounds.right, 0.0f,
            new int[]{16777215, 352321535, 1493172223, -922746881, -1, -1, -922746881, 1493172223, 352321535, 16777215},
            new float[]{0.0f, 0.05f, 0.1f, 0.15f, 0.2f, 0.8f, 0.85f, 0.9f, 0.95f, 1.0f},
            Shader.TileMode.CLAMP
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            paint.setShader(new ComposeShader(verticalFade, horizontalFade, PorterDuff.Mode.DST_IN));
            canvas.drawPath(path, paint);
            return;
        }

        // Before API 28 the path goes into an offscreen layer, so the DST_IN rectangle masks only
        // this drawable's pixels and leaves what was already on the canvas alone.
        int saveLayer = canvas.saveLayer((float) bounds.left, fadeTop, (float) bounds.right, (float) bounds.bottom, null);
        paint.setShader(verticalFade);
        canvas.drawPath(path, paint);
        paint.setShader(horizontalFade);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect((float) bounds.left, fadeTop, (float) bounds.right, (float) bounds.bottom, paint);
        // The xfermode is cleared so the next draw, which may take the API 28 branch with the same
        // paint, starts in normal mode.
        paint.setXfermode(null);
        canvas.restoreToCount(saveLayer);
    }

    @Override
    public final int getOpacity() {
        // Translucent, because the edges fade.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
