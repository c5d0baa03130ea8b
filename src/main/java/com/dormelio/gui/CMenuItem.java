package com.dormelio.gui;

import javax.swing.JMenuItem;

/**
 * CMenuItem is a drop-in replacement for JMenuItem, used throughout the
 * client so that menu items can be given common behaviour in one place.
 */
public class CMenuItem extends JMenuItem
{
    /**
     * Constructs a menu item with no text or icon.
     */
    public CMenuItem()
    {
        super();
    }

    /**
     * Constructs a menu item with the specified text.
     *
     * @param text the text of the menu item
     */
    public CMenuItem(String text)
    {
        super(text);
    }
}
