/*
 * Recognized text line. All four values pass unchanged to TextBase, and nothing is added.
 */
package vision.text.model;

import recognition.TextBase;

import android.graphics.Rect;

import java.util.List;

/**
 * Represents a line of text.
 */
public final class TextLine extends TextBase {
    public TextLine(String text, Rect boundingBox, List options, String recognizedLanguage) {
        super(text, boundingBox, options, recognizedLanguage);
    }
}
