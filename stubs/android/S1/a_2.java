/*
 * Stand-in (stubs/) for ML Kit's Text.Element under the name the app's minified capture code uses:
 * one recognised word and its box.
 */
package S1;

import android.graphics.Rect;

import O1.f;

public final class a_2 extends f {
    public a_2(String text, Rect box) {
        super(text, box);
    }
}
