package com.dormelio.gui;

import javax.swing.JPasswordField;

/**
 * CPasswordField is a drop-in replacement for JPasswordField, used
 * throughout the client so that password fields can be given common
 * behaviour in one place.
 */
public class CPasswordField extends JPasswordField
{
    /**
     * Constructs an empty password field.
     */
    public CPasswordField()
    {
        super();
    }

    /**
     * Constructs an empty password field with the given number of columns.
     *
     * @param columns the number of columns for layout
     */
    public CPasswordField(int columns)
    {
        super(columns);
    }
}
