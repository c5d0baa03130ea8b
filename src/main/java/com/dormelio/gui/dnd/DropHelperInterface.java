package com.dormelio.gui.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * <p>
 * Description: Facilitate the transfer of data to a JVM from an external application via drag and drop.</p>
 */

public interface DropHelperInterface
{
    /**
     * Validates the data in the <code>Transferable</code> object. This means that <code>getTransferData()</code> can checked with this object.
     */
    public boolean isDataValid(Transferable transferable, DataFlavor dataFlavor);

    /**
     * This method will process the data based on a mapping between the instance of a <code>DataFlavor</code> and an instance of a
     * <code>DropHelperInterface</code>.
     *
     * <p>This method should do the following:
     *
     * <li>Insure that the data in the <code>Transferable</code> object can be handled with the <code>DataFlavor</code>.
     * <li>Dispose of the data as necessary.
     *
     *
     * @param transferable An instance of the <code>Transferable</code> interface
     * @param dataFlavor An instance of <code>DataFlavor</code> to help process the <code>Transferable</code>.
     * @param objectDropPoint Point that the object was dropped.
     * @param determinant Object that the object was dropped on.
     */
    public boolean objectDropped(Transferable transferable, DataFlavor dataFlavor, Point objectDropPoint, Object determinant);
}
