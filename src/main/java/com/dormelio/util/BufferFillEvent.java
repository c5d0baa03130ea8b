package com.dormelio.util;

import java.util.EventObject;

/**
 * BufferFillEvent
 *
 * BufferFillEvent is sent to indicate that buffers in the RandomAccessInputStream have been
 * filled/modified/reset.
 *
 */
public class BufferFillEvent extends EventObject
{
    /** RandomAccessInputStream event has resulted from a write call. */
    public static final int BUFFER_WRITE = (1);

    /** RandomAccessInputStream event has resulted from a reset call. */
    public static final int BUFFER_RESET = (2);

    /** RandomAccessInputStream event has resulted from a completion of the filling. */
    public static final int BUFFER_DONE = (3);

    private int    eventType;
    private long   currentLength;
    private long   totalLength;
    private byte[] lastBuffer;
    private int    lastLength;

    /**
     * Construct a BufferFillEvent.
     *
     * @param source The EventObject's "source" -- set to the RandomAccessInputStream.
     * @param type The type of this event -- one of the types defined by this class.
     * @param currentLength Current known length of the source's data.
     * @param totalLength Total known or expected length of the source's data.
     * @param lastBuffer The last buffer written to the ByteArrayOutputStream.
     * @param lastLength The length of the last buffer written to the ByteArrayOutputStream.
     */
    public BufferFillEvent(Object source, int type, long currentLength, long totalLength,
                           byte[] lastBuffer, int lastLength)
    {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        // The type is not checked against the BUFFER_* constants, so any int passed in comes back
        // from getType.
        this.eventType     = type;
        this.currentLength = currentLength;
        this.totalLength   = totalLength;
        // The array is kept by reference and returned as is, so any later change to it is visible
        // to holders of this event.
        this.lastBuffer    = lastBuffer;
        this.lastLength    = lastLength;
    }

    /**
     * @return The type of this event
     */
    public int getType()
    {
        return eventType;
    }

    /**
     * @return The current known length of the source's data.
     */
    public long getCurrentLength()
    {
        return currentLength;
    }

    /**
     * @return The total known or expected length of the source's data.
     */
    public long getTotalLength()
    {
        return totalLength;
    }

    /**
     * @return Returns the last buffer written to the ByteArrayOutputStream.
     */
    public byte[] getLastBuffer()
    {
        return lastBuffer;
    }

    /**
     * @return Returns the length of the last buffer written to the ByteArrayOutputStream.
     */
    public int getLastLength()
    {
        return lastLength;
    }

/**
 * Notify all <code>URLFillErrorListener</code>s that this filler has encountered a parse
 * error during the process of reading/parsing the source.<p>
 *
 * This method is provided in this class for use by caller's of this class (usually within
 * the context of being notified via <code>URLFillListener</code>).  It exists to allow
 * reporting of errors encountered during <i>post-processing</i> of the data acquired from
 * the source.<p>
 *
 * Any parse event notification will be ignored if the source is not an instance of
 * <code>RandomAccessURL</code>.<p>
 *
 * Note: this method ensures that error listeners will not be notified if the received
 * event indicates a reset of <code>RandomAccessURL</code>'s base stream.  If the received
 * event indicates that filling is "done", the <code>RETRY_DOWNLOAD</code> flag is cleared
 * from the error display flags!<p>
 *
 * @param type the error event type defined by the <code>URLFillErrorEvent</code> class
 * @param cause this error's reason
 * @param dispFlags flags indicating how to display/notify the user of this error
 */
public void fireParseError(int type, Throwable cause, int dispFlags)
{
    //  Ignore if not an instance of RandomAccessURL...
    if (!(getSource() instanceof RandomAccessURL))
        return;

    //  Ignore if a reset has occured on the source's base stream during the
    //  parse error...
    if (eventType == BufferFillEvent.BUFFER_RESET)
        return;

    //  If we've reached the end of input, reset the RETRY_DOWNLOAD flag (bit 1)...
    if (eventType == BufferFillEvent.BUFFER_DONE)
        dispFlags &= (~1);

    //  Fire the URL fill error listener...
    RandomAccessURL   source = (RandomAccessURL) getSource();
    // Reached only when the source is a RandomAccessURL and the event is not BUFFER_RESET. For
    // BUFFER_DONE, the lowest bit (value 1) of dispFlags has already been cleared, so 5 becomes 4.
    // The caller's int is unaffected.
    URLFillErrorEvent ev     = new URLFillErrorEvent(source, type, cause, dispFlags);
    // Delivery is left to the source; nothing here catches what a listener throws.
    source.fireURLFillErrorListener(ev);
}

/**
 * Notify all <code>URLFillErrorListener</code>s that this filler has encountered a parse
 * error during the process of reading/parsing the source.<p>
 *
 * This method is provided in this class for use by caller's of this class (usually within
 * the context of being notified via <code>URLFillListener</code>).  It exists to allow
 * reporting of errors encountered during <i>post-processing</i> of the data acquired from
 * the source.<p>
 *
 * Any parse event notification will be ignored if the source is not an instance of
 * <code>RandomAccessURL</code>.<p>
 *
 * Note: this method ensures that error listeners will not be notified if the received
 * event indicates a reset of <code>RandomAccessURL</code>'s base stream.  If the received
 * event indicates that filling is "done", the <code>RETRY_DOWNLOAD</code> flag is cleared
 * from the error display flags!<p>
 *
 * @param type the error event type defined by the <code>URLFillErrorEvent</code> class
 * @param message this error's reason
 * @param dispFlags flags indicating how to display/notify the user of this error
 */
public void fireParseError(int type, String message, int dispFlags)
{
    //  Ignore if not an instance of RandomAccessURL...
    if (!(getSource() instanceof RandomAccessURL))
        return;

    //  Ignore if a reset has occured on the source's base stream during the
    //  parse error...
    if (eventType == BufferFillEvent.BUFFER_RESET)
        return;

    //  If we've reached the end of input, reset the RETRY_DOWNLOAD flag (bit 1)...
    if (eventType == BufferFillEvent.BUFFER_DONE)
        dispFlags &= (~1);

    //  Fire the URL fill error listener...
    RandomAccessURL   source = (RandomAccessURL) getSource();
    // The guards are the same as in the Throwable overload, and only the event constructor
    // differs. Keep all three overloads in step.
    URLFillErrorEvent ev     = new URLFillErrorEvent(source, type, message, dispFlags);
    source.fireURLFillErrorListener(ev);
}

/**
 * Notify all <code>URLFillErrorListener</code>s that this filler has encountered a parse
 * error during the process of reading/parsing the source.<p>
 *
 * This method is provided in this class for use by caller's of this class (usually within
 * the context of being notified via <code>URLFillListener</code>).  It exists to allow
 * reporting of errors encountered during <i>post-processing</i> of the data acquired from
 * the source.<p>
 *
 * Any parse event notification will be ignored if the source is not an instance of
 * <code>RandomAccessURL</code>.<p>
 *
 * Note: this method ensures that error listeners will not be notified if the received
 * event indicates a reset of <code>RandomAccessURL</code>'s base stream.  If the received
 * event indicates that filling is "done", the <code>RETRY_DOWNLOAD</code> flag is cleared
 * from the error display flags!<p>
 *
 * @param type the error event type defined by the <code>URLFillErrorEvent</code> class
 * @param cause this error's reason
 * @param message any accompanying peripheral information that may be relavant to this
 *     error
 * @param dispFlags flags indicating how to display/notify the user of this error
 */
public void fireParseError(int type, Throwable cause, String message, int dispFlags)
{
    //  Ignore if not an instance of RandomAccessURL...
    if (!(getSource() instanceof RandomAccessURL))
        return;

    //  Ignore if a reset has occured on the source's base stream during the
    //  parse error...
    if (eventType == BufferFillEvent.BUFFER_RESET)
        return;

    //  If we've reached the end of input, reset the RETRY_DOWNLOAD flag (bit 1)...
    if (eventType == BufferFillEvent.BUFFER_DONE)
        dispFlags &= (~1);

    //  Fire the URL fill error listener...
    RandomAccessURL   source = (RandomAccessURL) getSource();
    // This uses the same guards as the other two overloads; here both the cause and the message go
    // into the event.
    URLFillErrorEvent ev     = new URLFillErrorEvent(source, type, cause, message, dispFlags);
    source.fireURLFillErrorListener(ev);
}
}
