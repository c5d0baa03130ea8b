package com.dormelio.gui.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Represents the text/uri-list data flavor used to drag files. This flavor can be used to distinguish from other data flavors.
 */
public class UriListDataFlavor extends DataFlavor
{
    public UriListDataFlavor()
	    throws ClassNotFoundException
    {
	super("text/uri-list;class=java.lang.String");
    }

    /**
     * Gets the list of files that was transferred from the source.
     *
     * @param transferable the transferable that was received at the drop point
     * @return a list of java.io.Files that has been transferred
     */
    public List getTransferFiles(Transferable transferable)
	    throws UnsupportedFlavorException, IOException
    {
	ArrayList files = new ArrayList();
	String list = (String) transferable.getTransferData(this);
	// CR, LF and NUL all end an entry, and adjacent separators produce no empty tokens.
	for (StringTokenizer st = new StringTokenizer(list, "\r\n\0");
	     st.hasMoreTokens();) {
	    String uri = st.nextToken();
	    // Lines starting with "#" are comment lines and are skipped.
	    if (!uri.startsWith("#")) {
		try {
		    // Malformed URIs and URIs that File cannot turn into a path are skipped, and every
		    // other entry becomes a File.
		    files.add(new File(new URI(uri)));
		    continue;
		} catch (URISyntaxException ex) {
		    continue;
		}
		catch (IllegalArgumentException ex) {
		}
	    }
	}
	return files;
    }
}
