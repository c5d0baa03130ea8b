package com.dormelio.jinx;

/**
 * A receiver of the data sent on a channel.
 */
public interface ChannelDataListener
{
    /**
     * Called with the data; the caller disposes of the event after this
     * returns, so a listener that keeps it must clone it.
     */
    public void onChannelData(ChannelDataEvent e);
}
