/*
 * Stand-in (stubs/) for ML Kit's Text.TextBase under the name the app's minified capture code
 * uses: a piece of recognised text, b() its text and b its bounding box in image pixels.
 */
package O1;

import android.graphics.Rect;

public class f {
    public final Rect b;
    private final String text;

    public f(String text, Rect box) {
        this.text = text;
        this.b = box;
    }

    public String b() {
        return text;
    }
}
