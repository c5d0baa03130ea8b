package com.dormelio.jinx;

/**
 * A receiver of the channels that come into being in a session.
 */
public interface NewChannelListener
{
    public void channelCreated(NewChannelEvent e);
}
