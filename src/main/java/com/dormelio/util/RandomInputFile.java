package com.dormelio.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A local file as a {@link RandomDataInput}. A file is complete, so its
 * expected length is its length.
 */
public class RandomInputFile extends RandomAccessFile implements RandomDataInput
{
    public RandomInputFile(File file, String mode) throws FileNotFoundException
    {
        super(file, mode);
    }

    public long getExpectedLength() throws IOException
    {
        return length();
    }
}
