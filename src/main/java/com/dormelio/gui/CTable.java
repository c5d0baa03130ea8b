package com.dormelio.gui;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * CTable is a drop-in replacement for JTable, used throughout the client so
 * that tables can be given common behaviour in one place.
 */
public class CTable extends JTable
{
    /**
     * Constructs a table with a default model.
     */
    public CTable()
    {
        super();
    }

    /**
     * Constructs a table showing the given model.
     *
     * @param model the data model of the table
     */
    public CTable(TableModel model)
    {
        super(model);
    }
}
