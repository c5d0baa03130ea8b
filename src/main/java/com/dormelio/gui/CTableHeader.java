package com.dormelio.gui;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * CTableHeader is a drop-in replacement for JTableHeader whose columns can
 * carry a {@link CTableHeaderValue} as header value: the header shows its
 * text or icon and gives each column its own tool tip.
 */
public class CTableHeader extends JTableHeader
{
    /**
     * Constructs a table header with a default column model.
     */
    public CTableHeader()
    {
        super();

        final TableCellRenderer base = getDefaultRenderer();
        setDefaultRenderer(new TableCellRenderer()
        {
            public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
            {
                Icon icon = null;
                if (value instanceof CTableHeaderValue)
                {
                    value = ((CTableHeaderValue)value).value;
                    if (value instanceof Icon)
                    {
                        icon = (Icon)value;
                        value = "";
                    }
                }
                Component c = base.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
                if (c instanceof JLabel)
                    ((JLabel)c).setIcon(icon);
                return c;
            }
        });
    }

    /**
     * Gives the tool tip of the column under the mouse, if its header value
     * has one.
     */
    public String getToolTipText(MouseEvent e)
    {
        int col = columnAtPoint(e.getPoint());
        if (col >= 0)
        {
            Object value = getColumnModel().getColumn(col).getHeaderValue();
            if (value instanceof CTableHeaderValue)
                return ((CTableHeaderValue)value).tooltip;
        }
        return super.getToolTipText(e);
    }

    /**
     * A column header value: a text or an icon, with a tool tip.
     */
    public class CTableHeaderValue
    {
        private Object value;
        private String tooltip;

        /**
         * @param value the text (any object, shown by its string) or the Icon
         * @param tooltip the tool tip of the column, or null
         */
        public CTableHeaderValue(Object value, String tooltip)
        {
            this.value = value;
            this.tooltip = tooltip;
        }

        public String toString()
        {
            return value instanceof Icon ? "" : String.valueOf(value);
        }
    }
}
