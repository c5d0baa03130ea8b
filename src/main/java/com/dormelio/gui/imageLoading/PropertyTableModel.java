package com.dormelio.gui.imageLoading;

import com.dormelio.gui.ModalDialog;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

/**
 * Model for editing a palette
 */
public class PropertyTableModel extends AbstractTableModel {
    static final int KEY_COLUMN = 0;
    static final int TEXT_COLUMN = 1;
    static final int NUMBER_OF_COLUMNS = 2;

    private I18n i18n = new I18n(this);
    private ArrayList propertyList = new ArrayList();
    private String title = "title";
    private long memoryUsed = 0L;

    /**
     * Return title of palette
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set palette title
     *
     * @param title title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Return number of rows in model
     */
    public int getRowCount() {
        return (propertyList.size());
    }

    /**
     * Return number of columns model
     */
    public int getColumnCount() {
        return (NUMBER_OF_COLUMNS);
    }

    /**
     * Return value of cell
     *
     * @param row    row
     * @param column column
     */
    public Object getValueAt(int row, int column) {
        PropertyTableEntry pe;
        Object rval;

        rval = null;
        // An out-of-range row or an unknown column yields null rather than throwing.
        if ((row >= 0) && (row < getRowCount())) {
            pe = (PropertyTableEntry) propertyList.get(row);
            switch (column) {
                case KEY_COLUMN:
                    // Slashes in keys are shown as spaces; createProperties turns spaces back into
                    // slashes, so any space in a key is saved as a slash.
                    rval = pe.getKey().replace('/', ' ');
                    break;

                case TEXT_COLUMN:
                    rval = pe.getText();
                    break;
            }
        }
        return (rval);
    }

    /**
     * Get column name
     */
    public String getColumnName(int columnIndex) {
        String rval;

        switch (columnIndex) {
            case KEY_COLUMN:
                rval = i18n.getString("PropertyTableModel.file");
                break;

            case TEXT_COLUMN:
                rval = i18n.getString("PropertyTableModel.text");
                break;

            default:
                rval = i18n.getString("PropertyTableModel.unknown");
                break;
        }
        return (rval);
    }

    /**
     * Get column class
     */
    public Class getColumnClass(int column) {
        // Every column holds strings; the String class is looked up once and cached in
        // stringClass.
        return ((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")));
    }

    /**
     * Is _row_ _column_ editable
     */
    public boolean isCellEditable(int row, int column) {
        // Only the text column is editable; setValueAt repeats this check, so writes to the key
        // column are ignored.
        return (column == 1);
    }

    /**
     * Set value to cell
     */
    public void setValueAt(Object aValue, int row, int column) {
        PropertyTableEntry pe;
        String svalue;

        if ((column == 1) && (row >= 0) && (row < getRowCount())) {
            pe = (PropertyTableEntry) propertyList.get(row);
            // Non-String values are dropped silently, leaving the entry's text unchanged.
            if (aValue instanceof String) {
                svalue = (String) aValue;
                pe.setText(svalue);
            }
        }
    }

    /**
     * Create properties based on current model state
     */
    public Properties createProperties() {
        PropertyTableEntry pe;
        StringBuffer order;
        Properties rval;
        Iterator iter;

        order = new StringBuffer();
        rval = new Properties();
        // Besides one entry per key, two fixed keys are written: paletteTitle and paletteOrder.
        rval.put("paletteTitle", getTitle());
        for (iter = propertyList.iterator(); iter.hasNext(); ) {
            pe = (PropertyTableEntry) iter.next();
            rval.put(pe.getKey().replace(' ', '/'), pe.getText());
            // paletteOrder lists suffixed file names in row order, comma-separated with no
            // trailing comma, e.g. "a,b,c" for three rows; an empty model gives "".
            order.append(pe.getData().getSuffixedFileName());
            if (iter.hasNext()) {
                order.append(",");
            }
        }
        rval.put("paletteOrder", order.toString());
        return (rval);
    }

    /**
     * Does model have _key_
     *
     * @param key key
     */
    public boolean contains(String key) {
        return (getEntry(key) != null);
    }

    /**
     * Returns entry at row
     *
     * @param row row
     */
    public PropertyTableEntry getEntry(int row) {
        PropertyTableEntry rval;

        rval = null;
        if ((row >= 0) && (row < propertyList.size())) {
            rval = (PropertyTableEntry) propertyList.get(row);
        }
        return (rval);
    }

    /**
     * Returns entry for _key_
     *
     * @param key key
     */
    public PropertyTableEntry getEntry(String key) {
        // Linear scan; the first entry whose key matches exactly wins.
        for (int x = 0; x < propertyList.size(); x++) {
            if (((PropertyTableEntry) propertyList.get(x)).getKey().equals(key)) {
                return ((PropertyTableEntry) propertyList.get(x));
            }
        }
        return (null);
    }

    /**
     * Add _data_ at end of model
     *
     * @param data          image data
     * @param hostComponent component that will be host for modal dialog or null for no dialog
     * @return true if model changed
     * @throws Exception thrown if user cancels addition
     */
    public boolean addEntry(ImageData data, Component hostComponent) throws Exception {
        return (addEntry(data, propertyList.size(), hostComponent));
    }


    /**
     * Add _entry_ at _index_
     *
     * @param entry         entry
     * @param index         index
     * @param hostComponent component that will be host for modal dialog or null for no dialog
     * @return true if model changed
     * @throws Exception thrown if user cancels addition
     */
    public boolean addEntry(ImageData entry, int index, Component hostComponent) throws Exception {
        if (entry.getImageBytes() != null) {
            // The limit is a 1048576-byte total across all entries with image bytes; it is only
            // enforced when a host component is given, so a null host always adds.
            if (((memoryUsed + entry.getImageBytes().length) > 1048576L) && (hostComponent != null)) {
                // Confirming skips this image, cancelling aborts the addition
                if (ModalDialog.showConfirmDialog(
                        hostComponent,
                        i18n.getString(
                                "PaletteEntry.addImageExceeds",
                                entry.getPathname(),
                                new Long(entry.getImageBytes().length),
                                new Long(1048576L)
                        ),
                        i18n.getString("PaletteEntry.addImageExceedsTitle"),
                        JOptionPane.OK_CANCEL_OPTION
                ) == JOptionPane.CANCEL_OPTION) {
                    throw new Exception("addEntry canceled by user");
                }
                // OK on the dialog skips this image and reports no change, leaving memoryUsed
                // untouched.
                return (false);
            }
        }
        if (contains(entry.getName())) {
            // A duplicate key is rejected with a RuntimeException; nothing is inserted and no
            // event fires.
            throw new RuntimeException(i18n.getString("PropertyTableModel.duplicate", entry.getName()));
        }
        // index must lie in 0..size, or ArrayList throws IndexOutOfBoundsException.
        propertyList.add(index, new PropertyTableEntry(entry));
        if (entry.getImageBytes() != null) {
            memoryUsed += entry.getImageBytes().length;
        }
        fireTableChanged(new TableModelEvent(this));
        return (true);
    }

    /**
     * Remove entry whose key is _key_
     *
     * @return image data of the removed entry
     */
    public ImageData deleteEntry(String key) {
        Iterator iter;
        PropertyTableEntry pe;

        for (iter = propertyList.iterator(); iter.hasNext(); ) {
            pe = (PropertyTableEntry) iter.next();
            if (pe.getKey().equals(key)) {
                if (pe.getData().getImageBytes() != null) {
                    // Subtracting the same length that was added keeps memoryUsed equal to the
                    // bytes of the remaining entries.
                    memoryUsed -= pe.getData().getImageBytes().length;
                }
                iter.remove();
                fireTableChanged(new TableModelEvent(this));
                return (pe.getData());
            }
        }
        // An unknown key throws instead of returning null, so callers should check contains first.
        throw new RuntimeException(i18n.getString("PropertyTableModel.noEntry", key));
    }

    /**
     * Return memory used
     */
    public long getMemoryUsed() {
        return (memoryUsed);
    }

    /**
     * Load palette entry
     */
    public void loadPaletteEntry(PaletteEntry palette, Component hostComponent) {
        ImageData data;
        Iterator iter;
        boolean ok;

        setTitle(palette.getPackageTitle());
        // Loading stops at the first cancelled addition; images skipped for size do not stop the
        // loop.
        for (ok = true, iter = palette.imageDataIterator(); (ok && iter.hasNext()); ) {
            data = (ImageData) iter.next();
            try {
                data = addEntry(data, hostComponent) ? data : null;
            } catch (Exception error) {
                ok = false;
            }
        }
        // Fired once more so the new title is shown even if no entry was added.
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Returns iterator over property entries
     */
    public Iterator iterator() {
        return (propertyList.iterator());
    }

    //
    // Private
    //

    // Cached class
    static Class stringClass;

    // Load class
    static Class loadClass(String name) {
        // The checked ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError.
        try {
            return (Class.forName(name));
        } catch (ClassNotFoundException error) {
            throw new NoClassDefFoundError(error.getMessage());
        }
    }

}
