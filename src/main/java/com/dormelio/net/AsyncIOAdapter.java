package com.dormelio.net;

/**
 * An {@link AsyncIOListener} that ignores both completions, for listeners
 * that need only one of them.
 */
public class AsyncIOAdapter implements AsyncIOListener
{
    public void readComplete(AsyncIORequest req)
    {
    }

    public void writeComplete(AsyncIORequest req)
    {
    }
}
