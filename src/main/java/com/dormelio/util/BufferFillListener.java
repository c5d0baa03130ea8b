package com.dormelio.util;

import java.util.EventListener;

/**
 * Notified as the buffers of a filling source (such as {@link RandomAccessURL})
 * are written, reset and completed.
 */
public interface BufferFillListener extends EventListener
{
    /**
     * Called after data has been written.
     */
    void onBufferWrite(BufferFillEvent event);

    /**
     * Called when the buffered data has been reset (the fill starts over).
     */
    void onBufferReset(BufferFillEvent event);

    /**
     * Called when the fill is complete.
     */
    void onBufferDone(BufferFillEvent event);
}
