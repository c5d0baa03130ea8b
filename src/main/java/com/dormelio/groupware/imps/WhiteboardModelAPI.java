package com.dormelio.groupware.imps;

import com.dormelio.groupware.imps.whiteboard.WhiteboardScreenNode;
import com.dormelio.imps.ImpsAPI;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * An API for reading in whiteboard models from external sources.
 *
 */
public interface WhiteboardModelAPI extends ImpsAPI { // WhiteboardModelAPI interface

    /**
     * Read in a Followable whiteboard from a file.
     *
     * @param location the location from which to read the whiteboard.
     * @return the whiteboard file in a tree form consisting of nodes.
     * @exception IOException if the whiteboard cannot be read.
     * @see #readWhiteboard(URL)
     */
    public WhiteboardScreenNode readWhiteboard(File location)
	throws IOException;


    /**
     * Read in a Followable whiteboard from a URL.
     *
     * @param location the location from which to read the whiteboard.
     * @return the whiteboard file in a tree form consisting of nodes.
     * @exception IOException if the whiteboard cannot be read.
     * @see #readWhiteboard(File)
     */
    public WhiteboardScreenNode readWhiteboard(URL location)
	throws IOException;


} // WhiteboardModelAPI interface
