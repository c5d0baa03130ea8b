package com.dormelio.groupware.appshare.module;

import java.util.EventListener;

/**
 * Receives definitions of the shared canvas.
 */
public interface CanvasDefinitionListener extends EventListener {
    /**
     * The shared canvas was (re)defined.
     */
    public void canvasDefined(CanvasDefinitionEvent e);
}
