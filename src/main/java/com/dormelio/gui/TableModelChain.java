package com.dormelio.gui;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * <code>TableModelChain</code> is an abstract base class that provides
 * facilities for chaining table models through a {@link TableModelListener}
 * listener and event forwarding.
 * <p>
 * In order to add the necessary logic to change the way a table model presents
 * table data, a chain of <code>TableModelChain</code>s is built to modify parts
 * of the model to provide the desired result.
 */
public abstract class TableModelChain extends AbstractTableModel
        implements TableModelListener {
    /** The model that provides the base data for the table model chain. */
    protected TableModel model = null;

    /**
     * Creates a table model chain element whose model must be manually set
     * later with {@link #setTableModel}
     */
    protected TableModelChain() {
        super();
    }

    /**
     * Creates a table model chain element referencing the specified model.
     *
     * @param parent the table model to use as the basis of the chain element
     */
    protected TableModelChain(TableModel parent) {
        super();
        setTableModel(parent);
    }

    /**
     * Gets the base model used in the chain.
     *
     * @return the table model used by this element of the table model chain
     */
    public TableModel getTableModel() {
        return model;
    }

    /**
     * Set the base model used in the chain.
     *
     * @param mod the table model to use by this element of the table model
     * chain
     */
    public void setTableModel(TableModel mod) {
        // The listener is removed from the old model first, so events from a replaced model stop
        // being forwarded.
        if (model != null)
            model.removeTableModelListener(this);
        model = mod;
        if (model != null)
            model.addTableModelListener(this);
    }

    /**
     * Translates a row that is valid in this model into an equivalent row in
     * the base (child) model.
     *
     * @param rowIdx the row index in this model
     * @return the equivalent row index in the base (child) model
     */
    public int getModelRow(int rowIdx) {
        // Identity mapping by default. Subclasses that reorder or filter rows override this and
        // getLocalRow together.
        return rowIdx;
    }

    /**
     * Translates a row that is valid in the base (child) model into an
     * equivalent row in this model.
     *
     * @param rowIdx the row index in the base model
     * @return the equivalent row index in this model
     */
    public int getLocalRow(int rowIdx) {
        // This is the inverse of getModelRow. It is identity here, like getModelRow.
        return rowIdx;
    }

    /** {@inheritDoc} */
    public Class getColumnClass(int colIdx) {
        return model.getColumnClass(colIdx);
    }

    /** {@inheritDoc} */
    public int getColumnCount() {
        if (model == null)
            return 0;
        return model.getColumnCount();
    }

    /** {@inheritDoc} */
    public String getColumnName(int colIdx) {
        return model.getColumnName(colIdx);
    }

    /** {@inheritDoc} */
    public int getRowCount() {
        if (model == null)
            return 0;
        return model.getRowCount();
    }

    /** {@inheritDoc} */
    public Object getValueAt(int rowIdx, int colIdx) {
        if (model == null)
            return null;
        // Row reads and writes go through getModelRow, so subclasses only need to remap rows.
        // Column indices pass through unchanged.
        return model.getValueAt(getModelRow(rowIdx), colIdx);
    }

    /** {@inheritDoc} */
    public boolean isCellEditable(int rowIdx, int colIdx) {
        if (model == null)
            return false;
        return model.isCellEditable(getModelRow(rowIdx), colIdx);
    }

    /** {@inheritDoc} */
    public void setValueAt(Object val, int rowIdx, int colIdx) {
        model.setValueAt(val, getModelRow(rowIdx), colIdx);
    }

    /** {@inheritDoc} */
    public void tableChanged(TableModelEvent ev) {
        // The event is forwarded as is, so its row indices are base-model rows. A subclass that
        // remaps rows needs to translate or replace the event.
        fireTableChanged(ev);
    }
}
