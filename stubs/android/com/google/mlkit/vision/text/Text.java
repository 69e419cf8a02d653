/*
 * Stand-in for ML Kit's Text (stubs/): what the text recognizer found in an image. Its blocks,
 * lines and words with their boxes are kept by S1.e, the name the app's minified capture code
 * reads them under.
 */
package com.google.mlkit.vision.text;

import java.util.List;

import S1.d_2;
import S1.e;

public final class Text extends e {
    public Text(List<d_2> blocks, String text) {
        super(blocks, text);
    }

    /** The blocks' texts, one per line of output. */
    public String getText() {
        return b;
    }
}
