/*
 * Stand-in for ML Kit's TextRecognition (stubs/): gives a recognizer for the options' script.
 * ocr.TextRecognizerFactory is the same call under the name the app's minified capture code uses.
 */
package com.google.mlkit.vision.text;

import ocr.TextRecognizerFactory;

import ocroptions.RecognizerMode;

public final class TextRecognition {
    public static TextRecognizer getClient(RecognizerMode options) {
        return TextRecognizerFactory.create(options);
    }

    private TextRecognition() {}
}
