package com.dormelio.gui.dnd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** A file list dropped from the desktop reaches the drop helper. */
class DTListenerTest
{
    @Test
    @Timeout(20)
    void droppedFileListReachesHelper() throws Exception
    {
        final UriListDataFlavor uriList = new UriListDataFlavor();
        final List<File> received = new ArrayList<>();
        DropHelperInterface helper = new DropHelperInterface()
        {
            public boolean isDataValid(Transferable t, DataFlavor f)
            {
                return t.isDataFlavorSupported(f);
            }

            public boolean objectDropped(Transferable t, DataFlavor f, Point p, Object determinant)
            {
                try
                {
                    received.addAll(uriList.getTransferFiles(t));
                    return true;
                }
                catch (Exception ex)
                {
                    return false;
                }
            }
        };
        DataFlavorManager manager = new DataFlavorManager();
        manager.addDataFlavor(uriList, helper, 1);
        DTListener listener = new DTListener(manager);

        File a = new File("/tmp/a file.png");
        File b = new File("/tmp/b.jpg");
        final String data = "# dropped\r\n" + a.toURI() + "\r\n" + b.toURI() + "\r\n";
        final Transferable t = new Transferable()
        {
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[] { uriList };
            }

            public boolean isDataFlavorSupported(DataFlavor f)
            {
                return uriList.equals(f);
            }

            public Object getTransferData(DataFlavor f)
            {
                return data;
            }
        };

        final boolean[] completed = new boolean[2];
        DropTarget target = new DropTarget(new JPanel(), listener);
        // The desktop's side of the drop (data and completion) as the platform peer gives it.
        DropTargetDropEvent drop = new DropTargetDropEvent(target.getDropTargetContext(),
            new Point(3, 4), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
        {
            public DataFlavor[] getCurrentDataFlavors()
            {
                return t.getTransferDataFlavors();
            }

            public Transferable getTransferable()
            {
                return t;
            }

            public void acceptDrop(int action)
            {
            }

            public void dropComplete(boolean success)
            {
                completed[0] = true;
                completed[1] = success;
            }
        };
        listener.drop(drop);

        assertTrue(completed[0] && completed[1]);
        assertEquals(List.of(a, b), received);
    }
}
