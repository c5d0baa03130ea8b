package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * Receives mouse button input from an observer panel.
 */
public interface ButtonInputListener extends EventListener {
    /**
     * A button was pressed or released.
     */
    public void buttonInput(ButtonInputEvent e);
}
