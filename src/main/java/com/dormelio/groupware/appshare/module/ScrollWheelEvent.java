package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * The controller turned the scroll wheel.
 */
public class ScrollWheelEvent extends EventObject {

    private final int rotation;

    /**
     * Creates the event.
     *
     * @param source the object that originated the event
     * @param rotation the number of notches, negative away from the user
     */
    public ScrollWheelEvent(Object source, int rotation) {
        super(source);
        this.rotation = rotation;
    }

    /**
     * @return the number of notches, negative away from the user
     */
    public int getWheelRotation() {
        return rotation;
    }
}
