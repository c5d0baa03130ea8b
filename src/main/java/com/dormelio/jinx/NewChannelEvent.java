package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Tells of a channel that has come into being in a session.
 */
public class NewChannelEvent extends EventObject
{
    private String channel;

    public NewChannelEvent(Object src, String chnl)
    {
        super(src);
        channel = chnl;
    }

    /**
     * Returns the name of the new channel.
     */
    public String getChannelName()
    {
        return (channel);
    }
}
