package com.dormelio.jinx;

import java.io.IOException;

/**
 * A receiver of the completion of an asynchronous protocol read or write.
 */
public interface ProtocolIOListener
{
    /**
     * @param iox null on success, or the error that ended the read.
     */
    public void protocolReadComplete(IOException iox);

    /**
     * @param iox null on success, or the error that ended the write.
     */
    public void protocolWriteComplete(IOException iox);
}
