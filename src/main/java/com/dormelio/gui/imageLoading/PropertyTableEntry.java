package com.dormelio.gui.imageLoading;

/**
 * One row of a palette being edited: an image and its caption.  The key is
 * the image's name (its file name without extension); the caption starts as
 * the image's tool tip text.
 */
public class PropertyTableEntry {
    private ImageData data;
    private String text;

    /**
     * @param data the image of the row
     */
    public PropertyTableEntry(ImageData data) {
        this.data = data;
        this.text = data.getToolTipString() != null ? data.getToolTipString() : data.getName();
    }

    /**
     * Return the key of the row, the image's name
     */
    public String getKey() {
        return data.getName();
    }

    /**
     * Return the caption
     */
    public String getText() {
        return text;
    }

    /**
     * Set the caption
     *
     * @param text caption
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Return the image of the row
     */
    public ImageData getData() {
        return data;
    }
}
