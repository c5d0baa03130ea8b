package com.dormelio.gui;

import javax.swing.JMenu;

/**
 * CMenu is a drop-in replacement for JMenu, used throughout the client so
 * that menus can be given common behaviour in one place.
 */
public class CMenu extends JMenu
{
    /**
     * Constructs a menu with no text.
     */
    public CMenu()
    {
        super();
    }

    /**
     * Constructs a menu with the supplied text.
     *
     * @param text the text of the menu
     */
    public CMenu(String text)
    {
        super(text);
    }

    /**
     * Constructs a menu with the supplied text and the second JMenu
     * constructor argument.
     *
     * @param text the text of the menu
     * @param b passed on to the JMenu constructor
     */
    public CMenu(String text, boolean b)
    {
        super(text, b);
    }
}
