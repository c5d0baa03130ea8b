package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * The host's pointer changed to an already defined cursor image.
 */
public class CursorChangeEvent extends EventObject {

    private final int index;

    /**
     * Creates the event.
     *
     * @param source the object that originated the event
     * @param index the cursor definition slot, 0 to 255
     */
    public CursorChangeEvent(Object source, int index) {
        super(source);
        this.index = index;
    }

    /**
     * @return the cursor definition slot, 0 to 255
     */
    public int getIndex() {
        return index;
    }
}
