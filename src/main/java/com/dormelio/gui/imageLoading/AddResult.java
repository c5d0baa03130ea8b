package com.dormelio.gui.imageLoading;

/**
 * Simple class used to handle the return status of a request to add a file.
 *
 * The status tells whether a file was added for the request and whether
 * the caller should stop requesting further files.
 */
public class AddResult
{
    // ============ Fields ============


    private boolean fileAdded;


    /**
     * The two flags are independent: a result can report a file added and still ask the caller to
     * stop, or report nothing added while letting it continue.
     */
    private boolean stopAdding;


    // ============ Constructors ============


    /**
     * Construct the necessary state information.
     *
     * @param fileAdded <code>true</code> if a file was added for the request
     * @param stopAdding <code>true</code> if no more files should be added for
     * this session (at least for this group of files)
     */
    public AddResult(boolean fileAdded, boolean stopAdding)
    {
        // Both flags are fixed here; the class has no setters, so a result never changes after
        // construction.
        this.fileAdded = fileAdded;
        this.stopAdding = stopAdding;
    }


    // ============ Query methods ============


    /**
     * Queries whether a file was actually loaded for a requested file.
     *
     * @return <code>true</code> if a file was actually added as a result of a
     * file requested 
     */
    public boolean isAdded()
    {
        return fileAdded;
    }


    /**
     * Queries whether the service calling the adaptor should stop requesting
     * files.
     *
     * @return <code>true</code> if the calling service should not attempt to
     * load any more files
     */
    public boolean isStop()
    {
        return stopAdding;
    }
}
