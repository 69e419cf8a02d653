/*
 * Stand-in for ML Kit's Text (stubs/): what the text recognizer found in an image, as blocks of
 * lines of words (elements), each with its text and its bounding box in image pixels.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

public final class Text {
    private final List<TextBlock> blocks;
    private final String text;

    public Text(List<TextBlock> blocks, String text) {
        this.blocks = blocks;
        this.text = text;
    }

    /** The blocks' texts, one per line of output. */
    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBase {
        private final String text;
        private final Rect box;

        TextBase(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }
    }

    public static final class TextBlock extends TextBase {
        private final List<Line> lines;

        public TextBlock(String text, Rect box, List<Line> lines) {
            super(text, box);
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static final class Line extends TextBase {
        private final List<Element> elements;

        public Line(String text, Rect box, List<Element> elements) {
            super(text, box);
            this.elements = elements;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static final class Element extends TextBase {
        public Element(String text, Rect box) {
            super(text, box);
        }
    }
}
