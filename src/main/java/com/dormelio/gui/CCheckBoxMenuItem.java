package com.dormelio.gui;

import javax.swing.JCheckBoxMenuItem;

/**
 * CCheckBoxMenuItem is a drop-in replacement for JCheckBoxMenuItem, used
 * throughout the client so that check box menu items can be given common
 * behaviour in one place.
 */
public class CCheckBoxMenuItem extends JCheckBoxMenuItem
{
    /**
     * Constructs an unselected check box menu item with no text.
     */
    public CCheckBoxMenuItem()
    {
        super();
    }

    /**
     * Constructs an unselected check box menu item with the specified text.
     *
     * @param text the text of the menu item
     */
    public CCheckBoxMenuItem(String text)
    {
        super(text);
    }

    /**
     * Constructs a check box menu item with the specified text and
     * selection state.
     *
     * @param text the text of the menu item
     * @param selected the initial selection state
     */
    public CCheckBoxMenuItem(String text, boolean selected)
    {
        super(text, selected);
    }
}
