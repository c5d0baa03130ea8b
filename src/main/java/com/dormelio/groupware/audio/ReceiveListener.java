package com.dormelio.groupware.audio;

import com.dormelio.jinx.ChannelDataEvent;

/**
 * A Listener to be notified of received events from a source.
 */
public interface ReceiveListener {
    /**
     * Fired from a source thread to notify the receiver of the event.
     * 
     * @param evt the event from the source
     */
    public void onReceive(ChannelDataEvent evt);
}
