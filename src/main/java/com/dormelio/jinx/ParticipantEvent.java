package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Tells of a client that joined or left a channel.
 */
public class ParticipantEvent extends EventObject
{
    private Channel channel;
    private short address;

    public ParticipantEvent(Object src, Channel chnl, short addr)
    {
        super(src);
        channel = chnl;
        address = addr;
    }

    public Channel getChannel()
    {
        return (channel);
    }

    public short getAddress()
    {
        return (address);
    }
}
