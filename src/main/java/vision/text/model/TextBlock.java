/*
 * Recognized text block, built either from BlockData or from already prepared parts, with its
 * child items kept in elements.
 */
package vision.text.model;

import collect.Lists;

import ocr.BlockData;

import recognition.ElementMapper;
import recognition.TextBase;

import android.graphics.Rect;

import java.util.AbstractList;
import java.util.List;

/**
 * Represents a block of text.
 */
public final class TextBlock extends TextBase {

    /**
     * Items mapped from the block data.
     */
    public final AbstractList elements;

    public TextBlock(BlockData blockData) {
        super(blockData.text, blockData.boundingBox, blockData.optionalResult, blockData.recognizedLanguage);
        // Each entry of profileResultElements is converted by an ElementMapper created with 5.
        this.elements = Lists.map(blockData.profileResultElements, new ElementMapper(5));
    }

    public TextBlock(String text, Rect boundingBox, List components, String recognizedLanguage, AbstractList elements) {
        super(text, boundingBox, components, recognizedLanguage);
        // The given list is stored as is, with no mapping.
        this.elements = elements;
    }

}
