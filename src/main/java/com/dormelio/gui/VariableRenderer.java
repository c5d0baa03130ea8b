package com.dormelio.gui;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer for columns whose values vary in type: an Icon is
 * shown as an icon, anything else as text.
 */
public class VariableRenderer extends DefaultTableCellRenderer
{
    protected void setValue(Object value)
    {
        if (value instanceof Icon)
        {
            setIcon((Icon)value);
            setText("");
        }
        else
        {
            setIcon(null);
            super.setValue(value);
        }
    }
}
