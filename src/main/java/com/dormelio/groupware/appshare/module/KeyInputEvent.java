package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * A key pressed or released by the controller of a shared session.
 */
public class KeyInputEvent extends EventObject {

    private final char unicode;

    private final int keyCode;

    private final boolean down;

    /**
     * Creates the event.
     *
     * @param source the object that originated the event
     * @param unicode the Unicode character, or AppSharingObserverPanel.UNDEFINED_CHAR
     * @param keyCode the Java key code
     * @param down true for a press, false for a release
     */
    public KeyInputEvent(Object source, char unicode, int keyCode, boolean down) {
        super(source);
        this.unicode = unicode;
        this.keyCode = keyCode;
        this.down = down;
    }

    /**
     * @return the Unicode character, or AppSharingObserverPanel.UNDEFINED_CHAR
     */
    public char getUnicode() {
        return unicode;
    }

    /**
     * @return the Java key code
     */
    public int getKeyCode() {
        return keyCode;
    }

    /**
     * @return true for a press, false for a release
     */
    public boolean isDown() {
        return down;
    }
}
