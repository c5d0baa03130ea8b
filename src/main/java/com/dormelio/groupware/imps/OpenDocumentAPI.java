package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.io.File;

/**
 * An open document API.  Use this if you need the session controller to
 * open a document.
 *
 */
public interface OpenDocumentAPI extends ImpsAPI {
    /**
     * Open an existing file of one of the module types implemented under
     * the same session controller.
     *
     * @param file the file to be opened in the application.
     */
    public void openDocument(File file);
}
