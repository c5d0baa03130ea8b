package com.dormelio.jinx;

import java.util.EventObject;

/**
 * A token queued behind the data of a channel. It is marked complete when
 * the transmitter reaches it, that is when all the data queued before it at
 * its priority has been sent, and is then handed back to the channel.
 */
public class TransmitStatusEvent extends EventObject
{
    private byte priority;
    private short from;
    private short to;
    private byte channel;
    private Object context;
    private volatile boolean complete = false;

    /**
     * @param src   the object firing the event
     * @param pri   the priority the token is queued at
     * @param from  the address of the sender
     * @param to    the address to notify
     * @param chnl  the channel ID
     * @param ctx   a context object for the listener, may be null
     */
    public TransmitStatusEvent(Object src, byte pri, short from, short to, byte chnl, Object ctx)
    {
        super(src);
        priority = pri;
        this.from = from;
        this.to = to;
        channel = chnl;
        context = ctx;
    }

    public byte getChannel()
    {
        return (channel);
    }

    public byte getPriority()
    {
        return (priority);
    }

    public boolean isTransmitComplete()
    {
        return (complete);
    }

    public void setTransmitComplete()
    {
        complete = true;
    }

    public String toString()
    {
        return ("TransmitStatusEvent[from=" + from + ", to=" + to + ", chnl=" + channel
            + ", pri=" + priority + ", complete=" + complete + ", ctx=" + context + "]");
    }
}
