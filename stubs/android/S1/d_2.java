/*
 * Stand-in (stubs/) for ML Kit's Text.TextBlock under the name the app's minified capture code
 * uses: one recognised paragraph, its box, and its lines (d) from top to bottom.
 */
package S1;

import android.graphics.Rect;

import O1.f;

import java.util.List;

public final class d_2 extends f {
    public final List<b> d;

    public d_2(String text, Rect box, List<b> lines) {
        super(text, box);
        this.d = lines;
    }
}
