package com.dormelio.net;

/**
 * Receives the completion of the reads and writes started on an
 * {@link AsyncEndpoint} that did not finish at once. It is called on the I/O
 * thread; {@link AsyncIORequest#finishRequest} tells whether the request
 * failed.
 */
public interface AsyncIOListener
{
    public void readComplete(AsyncIORequest req);

    public void writeComplete(AsyncIORequest req);
}
