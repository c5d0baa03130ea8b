package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * Receives changes of the host's pointer image.
 */
public interface CursorChangeListener extends EventListener {
    /**
     * The host pointer image changed.
     */
    public void cursorChanged(CursorChangeEvent e);
}
