package com.dormelio.jinx;

/**
 * A receiver of the transmit status events of a channel.
 */
public interface TransmitStatusListener
{
    public void transmitStatusChange(TransmitStatusEvent e);
}
