package com.dormelio.util;

import java.io.DataInput;
import java.io.IOException;

/**
 * A source of data that can be read at any position.
 */
public interface RandomDataInput extends DataInput
{
    /**
     * Moves the read position to <code>pos</code> bytes from the start.
     */
    void seek(long pos) throws IOException;

    /**
     * Current read position.
     */
    long getFilePointer() throws IOException;

    /**
     * Number of bytes available so far.
     */
    long length() throws IOException;

    /**
     * Number of bytes the source will hold when complete.
     */
    long getExpectedLength() throws IOException;

    /**
     * Releases the source.
     */
    void close() throws IOException;
}
