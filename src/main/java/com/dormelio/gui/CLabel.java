package com.dormelio.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * CLabel is a drop-in replacement for JLabel, used throughout the client so
 * that labels can be given common behaviour in one place.
 */
public class CLabel extends JLabel
{
    /**
     * Constructs a label showing the given icon.
     *
     * @param icon the icon of the label
     */
    public CLabel(Icon icon)
    {
        super(icon);
    }
}
