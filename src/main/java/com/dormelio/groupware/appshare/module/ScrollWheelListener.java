package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * Receives scroll wheel input from an observer panel.
 */
public interface ScrollWheelListener extends EventListener {
    /**
     * The wheel turned.
     */
    public void scrollWheelMoved(ScrollWheelEvent e);
}
