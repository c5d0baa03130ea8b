package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * The controller's pointer moved to a point in shared-screen coordinates.
 */
public class MouseMoveEvent extends EventObject {

    private final int x;

    private final int y;

    /**
     * Creates the event.
     *
     * @param source the object that originated the event
     * @param x the horizontal screen coordinate
     * @param y the vertical screen coordinate
     */
    public MouseMoveEvent(Object source, int x, int y) {
        super(source);
        this.x = x;
        this.y = y;
    }

    /**
     * @return the horizontal screen coordinate
     */
    public int getX() {
        return x;
    }

    /**
     * @return the vertical screen coordinate
     */
    public int getY() {
        return y;
    }
}
