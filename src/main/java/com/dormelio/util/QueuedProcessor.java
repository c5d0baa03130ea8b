package com.dormelio.util;

/**
 * Handles the items of a {@link MTPriorityQueue} on its processing thread.
 *
 * @see QueuedProcessorAdapter
 */
public interface QueuedProcessor
{
    /**
     * Processes one queued item.
     *
     * @param data the queued item.
     * @param context the context the item was queued with.
     */
    void process(Object data, Object context);

    /**
     * Called when the queue has no more items to process for now.
     */
    void idle();

    /**
     * Called for an item that the queue discards without processing it.
     */
    void discard(Object data);
}
