package com.dormelio.compatibility;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files in the system's temporary folder.
 */
public class TempFile
{
    /** Don't allow instances of this class to be created. */
    private TempFile()
    {
    }

    /**
     * Creates a new, empty temporary file.
     *
     * @param prefix start of the file name.
     * @param suffix end of the file name, such as ".tmp".
     * @return the file.
     * @throws IOException if the file cannot be created.
     */
    public static File get(String prefix, String suffix) throws IOException
    {
        return File.createTempFile(prefix, suffix);
    }
}
