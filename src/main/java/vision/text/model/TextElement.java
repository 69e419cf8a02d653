/*
 * Single recognized text element. Its constructor forwards the text, bounding box, options and
 * language to TextBase unchanged.
 */
package vision.text.model;

import recognition.TextBase;

import android.graphics.Rect;

import java.util.List;

/**
 * Represents a single element of text.
 */
public final class TextElement extends TextBase {
    public TextElement(String text, Rect boundingBox, List options, String recognizedLanguage) {
        super(text, boundingBox, options, recognizedLanguage);
    }
}
