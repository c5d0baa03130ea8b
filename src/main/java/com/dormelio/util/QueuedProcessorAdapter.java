package com.dormelio.util;

/**
 * A {@link QueuedProcessor} whose methods do nothing; subclasses override
 * the ones they need.
 */
public abstract class QueuedProcessorAdapter implements QueuedProcessor
{
    public void process(Object data, Object context)
    {
    }

    public void idle()
    {
    }

    public void discard(Object data)
    {
    }
}
