package com.dormelio.jinx;

/**
 * A receiver of the buffer state of a recording.
 */
public interface VCRBufferListener
{
    public void bufferStatus(VCRBufferEvent e);
}
