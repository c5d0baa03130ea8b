package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * Defines the shared canvas: the screen area being shared, its background
 * colour and the number of tiles the decoder keeps in its history. Every
 * definition starts a new tile history on both sides.
 */
public class CanvasDefinitionEvent extends EventObject {

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final short color;
    private final int historyCount;

    /**
     * Creates the event.
     *
     * @param source the object that originated the event
     * @param x the left edge of the shared area in screen coordinates
     * @param y the top edge of the shared area in screen coordinates
     * @param width the width of the shared area
     * @param height the height of the shared area
     * @param color the 15-bit background colour
     * @param historyCount the number of tiles kept in the decoder history
     */
    public CanvasDefinitionEvent(Object source, int x, int y, int width,
                                 int height, short color, int historyCount) {
        super(source);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = color;
        this.historyCount = historyCount;
    }

    /**
     * @return the left edge of the shared area
     */
    public int getX() {
        return x;
    }

    /**
     * @return the top edge of the shared area
     */
    public int getY() {
        return y;
    }

    /**
     * @return the width of the shared area
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height of the shared area
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the 15-bit background colour
     */
    public short getColor() {
        return color;
    }

    /**
     * @return the number of tiles kept in the decoder history
     */
    public int getHistoryCount() {
        return historyCount;
    }
}
