package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * A mouse button pressed or released by the controller of a shared session.
 */
public class ButtonInputEvent extends EventObject {

    private final int button;

    private final boolean down;

    /**
     * Creates the event.
     *
     * @param source the object that originated the event
     * @param button the button number, 1 to 3
     * @param down true for a press, false for a release
     */
    public ButtonInputEvent(Object source, int button, boolean down) {
        super(source);
        this.button = button;
        this.down = down;
    }

    /**
     * @return the button number, 1 to 3
     */
    public int getButton() {
        return button;
    }

    /**
     * @return true for a press, false for a release
     */
    public boolean isDown() {
        return down;
    }
}
