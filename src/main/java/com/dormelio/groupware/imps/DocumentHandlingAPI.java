package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.io.File;

/**
 * A document handling API.  Use this if your module has a file associated
 * with it.
 *
 */
public interface DocumentHandlingAPI extends ImpsAPI {
    /** Creates a new file. */
    public void newDocument();

    /**
     * Opens an existing file.
     *
     * @param file file to open
     * @return file was successfully opened
     */
    public boolean openDocument(File file);

    /**
     * Closes all open files.
     *
     * @return all files were successfully closed
     */
    public boolean closeDocuments();

    /**
     * Checks if the document contents has changed since it was last opened or
     * saved.
     *
     * @return <code>true</code> if the document has changed; <code>false</code>
     * otherwise
     * @see #setDocumentChanged
     */
    public boolean isDocumentChanged();

    /**
     * Sets the document changed status.
     *
     * @param changed the document changed status
     * @see #isDocumentChanged
     */
    public void setDocumentChanged(boolean changed);
}
