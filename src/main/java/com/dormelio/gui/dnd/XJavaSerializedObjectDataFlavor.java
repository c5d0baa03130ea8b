package com.dormelio.gui.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Represents the data flavor used to drag plain text or file paths as serialized strings. This flavor can be used to distinguish
 * from other data flavors.
 */
public class XJavaSerializedObjectDataFlavor extends DataFlavor
{
    public XJavaSerializedObjectDataFlavor()
	    throws ClassNotFoundException
    {
	super("application/x-java-serialized-object;class=java.lang.String");
    }

    /**
     * Gets the list of all file paths that was transferred to the source; provided that it can be converted to a true path.
     *
     * @param transferable the transferable that was received at the drop point
     * @return a list of java.io.Files that has been transferred
     */
    public List getTransferFiles(Transferable transferable)
	    throws UnsupportedFlavorException, IOException
    {
	List files = new ArrayList();
	String list = (String) transferable.getTransferData(this);
	// The lines are split as in the uri-list flavor: CR, LF and NUL separate entries, and blank
	// lines vanish.
	for (StringTokenizer st = new StringTokenizer(list, "\r\n\0");
	     st.hasMoreTokens();) {
	    String token = st.nextToken();
	    // Lines starting with "#" are skipped.
	    if (!token.startsWith("#")) {
		try {
		    // Each line is taken as a path exactly as written. Nothing checks that it exists, so
		    // dropped plain text also yields Files.
		    files.add(new File(token));
		    continue;
		} catch (Exception ex) {
		}
	    }
	}
	return files;
    }
}
