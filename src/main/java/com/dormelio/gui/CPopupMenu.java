package com.dormelio.gui;

import javax.swing.JPopupMenu;

/**
 * CPopupMenu is a drop-in replacement for JPopupMenu, used throughout the
 * client so that popup menus can be given common behaviour in one place.
 */
public class CPopupMenu extends JPopupMenu
{
    /**
     * Constructs a popup menu without a label.
     */
    public CPopupMenu()
    {
        super();
    }

    /**
     * Constructs a popup menu with the specified title.
     *
     * @param label the title of the popup menu
     */
    public CPopupMenu(String label)
    {
        super(label);
    }
}
