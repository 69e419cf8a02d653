/*
 * Recognized text paragraph, built from ParagraphData or from prepared parts, with its child items
 * kept in elements.
 */
package vision.text.model;

import collect.Lists;

import mapping.ParagraphMapper;

import ocr.ParagraphData;

import recognition.TextBase;

import android.graphics.Rect;

import java.util.AbstractList;
import java.util.List;

/**
 * Represents a paragraph of text.
 */
public final class TextParagraph extends TextBase {

    /**
     * Items mapped from the paragraph data.
     */
    public final AbstractList elements;

    public TextParagraph(ParagraphData paragraphData) {
        super(paragraphData.text, paragraphData.boundingBox, paragraphData.optionalResult, paragraphData.recognizedLanguage);
        // Child items come from mapping profileResultElements with a ParagraphMapper created with
        // 5, not the ElementMapper that TextBlock uses.
        this.elements = Lists.map(paragraphData.profileResultElements, new ParagraphMapper(5));
    }

    public TextParagraph(String text, Rect boundingBox, List components, String recognizedLanguage, AbstractList elements) {
        super(text, boundingBox, components, recognizedLanguage);
        // The list is stored as given, with no mapping.
        this.elements = elements;
    }

}
