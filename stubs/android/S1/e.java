/*
 * Stand-in (stubs/) for ML Kit's Text under the name the app's minified capture code uses: a holds
 * the text blocks in reading order, b the whole text. com.google.mlkit.vision.text.Text is the
 * same object under its public name.
 */
package S1;

import java.util.List;

public class e {
    public final List<d_2> a;
    public final String b;

    public e(List<d_2> blocks, String text) {
        this.a = blocks;
        this.b = text;
    }
}
