package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * Receives moves of the host's pointer.
 */
public interface CursorMoveListener extends EventListener {
    /**
     * The host pointer moved.
     */
    public void cursorMoved(CursorMoveEvent e);
}
