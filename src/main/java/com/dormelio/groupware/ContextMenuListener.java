package com.dormelio.groupware;

import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * Shows the context menu for a component on a popup trigger.
 */
public interface ContextMenuListener
{
    /**
     * Shows the context menu.
     *
     * @param c the component that requested the menu
     * @param e the mouse event that triggered the menu
     */
    void showContextMenu(Component c, MouseEvent e);
}
