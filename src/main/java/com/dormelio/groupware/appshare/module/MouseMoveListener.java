package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * Receives pointer moves from an observer panel.
 */
public interface MouseMoveListener extends EventListener {
    /**
     * The pointer moved.
     */
    public void mouseMoved(MouseMoveEvent e);
}
