/*
 * Recognized text together with its items, taken either from FrameData or supplied directly.
 */
package vision.text.model;

import collect.Lists;

import converters.ItemMapper;

import ocr.FrameData;
import ocr.ItemList;

import java.util.ArrayList;

/**
 * Recognized text together with the items it consists of.
 */
public final class TextFrame {

    public final ArrayList items = new ArrayList<>();

    /**
     * The recognized text.
     */
    public final String title;

    public TextFrame(FrameData frameData) {
        this.title = frameData.text;
        ItemMapper mapper = new ItemMapper(5);
        // Mapped items are added to this frame's own list, so adding or removing items here never
        // changes frameData.
        this.items.addAll(Lists.map(frameData.elements, mapper));
    }

    public TextFrame(String title, ItemList items) {
        // Items are copied in, so the frame's list stays independent of the given ItemList.
        this.items.addAll(items);
        this.title = title;
    }

}
