package com.dormelio.jinx;

/**
 * A receiver of the state changes (up, down, aborted) of a channel.
 */
public interface ChannelListener
{
    public void channelStateChanged(ChannelEvent e);
}
