/*
 * Stand-in (stubs/) for ML Kit's Text.Line under the name the app's minified capture code uses:
 * one recognised line, its box, and its words (d, the line's elements) in reading order.
 */
package S1;

import android.graphics.Rect;

import O1.f;

import java.util.List;

public final class b extends f {
    public final List<a_2> d;

    public b(String text, Rect box, List<a_2> elements) {
        super(text, box);
        this.d = elements;
    }
}
