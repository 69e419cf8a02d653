/*
 * Stand-in for ML Kit's Latin-script TextRecognizerOptions (stubs/): English, tesseract's "eng".
 */
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("eng");

    /** The script to recognise, as a tesseract language. */
    public final String language;

    private TextRecognizerOptions(String language) {
        this.language = language;
    }
}
