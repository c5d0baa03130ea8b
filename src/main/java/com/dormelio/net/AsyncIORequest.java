package com.dormelio.net;

import java.io.IOException;

/**
 * A read or write started on an {@link AsyncEndpoint}, handed to the
 * listener when it completes.
 */
public class AsyncIORequest
{
    private AsyncEndpoint endpoint;
    private IOException error;

    AsyncIORequest(AsyncEndpoint ep, IOException iox)
    {
        endpoint = ep;
        error = iox;
    }

    /**
     * Completes the request: returns if all the bytes were transferred, or
     * throws the error that ended it.
     */
    public void finishRequest() throws IOException
    {
        if (error != null)
            throw error;
    }

    public String toString()
    {
        return ("AsyncIORequest[" + endpoint + (error == null ? "" : ", " + error) + "]");
    }
}
