package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * Defines a cursor image of the host in one of 256 slots. The pixels are
 * either 15-bit colours (a negative value is transparent) or 32-bit ARGB.
 */
public class CursorDefinitionEvent extends EventObject {

    private final int index;
    private final int width;
    private final int height;
    private final int hotspotX;
    private final int hotspotY;
    private final short[] pixels16;
    private final int[] pixels32;

    /**
     * Creates a definition with 15-bit pixels.
     *
     * @param source the object that originated the event
     * @param index the cursor slot, 0 to 255
     * @param width the image width
     * @param height the image height
     * @param hotspotX the hotspot column
     * @param hotspotY the hotspot row
     * @param pixels row-major 15-bit pixels, negative for transparent
     */
    public CursorDefinitionEvent(Object source, int index, int width,
                                 int height, int hotspotX, int hotspotY,
                                 short[] pixels) {
        this(source, index, width, height, hotspotX, hotspotY, pixels, null);
    }

    /**
     * Creates a definition with 32-bit ARGB pixels.
     *
     * @param source the object that originated the event
     * @param index the cursor slot, 0 to 255
     * @param width the image width
     * @param height the image height
     * @param hotspotX the hotspot column
     * @param hotspotY the hotspot row
     * @param pixels row-major ARGB pixels
     */
    public CursorDefinitionEvent(Object source, int index, int width,
                                 int height, int hotspotX, int hotspotY,
                                 int[] pixels) {
        this(source, index, width, height, hotspotX, hotspotY, null, pixels);
    }

    private CursorDefinitionEvent(Object source, int index, int width,
                                  int height, int hotspotX, int hotspotY,
                                  short[] pixels16, int[] pixels32) {
        super(source);
        this.index = index;
        this.width = width;
        this.height = height;
        this.hotspotX = hotspotX;
        this.hotspotY = hotspotY;
        this.pixels16 = pixels16;
        this.pixels32 = pixels32;
    }

    /**
     * @return the cursor slot
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return the image width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the image height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the hotspot column
     */
    public int getHotspotX() {
        return hotspotX;
    }

    /**
     * @return the hotspot row
     */
    public int getHotspotY() {
        return hotspotY;
    }

    /**
     * @return true when the image is given as 15-bit pixels
     */
    public boolean has16BitPixels() {
        return pixels16 != null;
    }

    /**
     * @return the 15-bit pixels, or null
     */
    public short[] getPixels16() {
        return pixels16;
    }

    /**
     * @return true when the image is given as 32-bit pixels
     */
    public boolean has32BitPixels() {
        return pixels32 != null;
    }

    /**
     * @return the ARGB pixels, or null
     */
    public int[] getPixels32() {
        return pixels32;
    }
}
