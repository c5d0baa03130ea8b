package com.dormelio.groupware.audio;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientList;

import java.util.LinkedList;

/**
 * A responder that simulates audio clients for load testing. {@link AudioResponder} loads one by
 * name and hands it the audio channel data when the local client is not client 1.
 */
public interface LoadTestResponderInterface {
    /**
     * Sets the client list of the connection.
     * 
     * @param clients the client list.
     */
    public void setClientList(ClientList clients);

    /**
     * Sets the channels the responder joined.
     * 
     * @param channels the joined channels, the audio channel first.
     */
    public void setChannels(LinkedList channels);

    /**
     * Handles audio channel data.
     * 
     * @param e the protocol message.
     */
    public void onChannelData(ChannelDataEvent e);
}
