package com.dormelio.compatibility;

import java.util.EventListener;

/**
 * Receives mouse wheel events through {@link CMouseWheelEvent.ProxyFactory}.
 */
public interface CMouseWheelListener extends EventListener
{
    /**
     * Called when the mouse wheel is rotated.
     */
    void mouseWheelMoved(CMouseWheelEvent ev);
}
