package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * Receives definitions of the host's pointer images.
 */
public interface CursorDefinitionListener extends EventListener {
    /**
     * A pointer image was defined.
     */
    public void cursorDefined(CursorDefinitionEvent e);
}
