package com.dormelio.jinx;

/**
 * A receiver of the closing of a byte list output stream.
 */
public interface ByteListCloseListener
{
    public void streamClosed(ByteListOutputStream stream);
}
