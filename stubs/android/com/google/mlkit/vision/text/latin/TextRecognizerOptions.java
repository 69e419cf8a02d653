/*
 * Stand-in for ML Kit's Latin-script TextRecognizerOptions (stubs/): English, tesseract's "eng".
 */
package com.google.mlkit.vision.text.latin;

import ocroptions.RecognizerMode;

public final class TextRecognizerOptions extends RecognizerMode {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
        super("eng");
    }
}
