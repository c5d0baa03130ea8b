package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * Receives key input from an observer panel.
 */
public interface KeyInputListener extends EventListener {
    /**
     * A key was pressed or released.
     */
    public void keyInput(KeyInputEvent e);
}
