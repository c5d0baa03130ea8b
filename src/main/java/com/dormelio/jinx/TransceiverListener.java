package com.dormelio.jinx;

/**
 * A receiver of the state changes of a transceiver.
 */
public interface TransceiverListener
{
    /**
     * Called when the transceiver connects, is enabled or disconnects.
     *
     * @exception JinxConnectionException if the listener rejects the change.
     */
    public void transceiverStatusChanged(TransceiverEvent e) throws JinxConnectionException;
}
