package com.dormelio.jinx;

/**
 * A receiver of protocol messages and of the transmit status events that
 * travel with them.
 */
public interface MessageListener
{
    /**
     * Called with a message; the caller disposes of the message after this
     * returns, so a listener that keeps it must clone it.
     */
    public void onMessage(MessageEvent e);

    /**
     * Called with a transmit status event.
     */
    public void onTransmitStatus(TransmitStatusEvent e);
}
