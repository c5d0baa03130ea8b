package com.dormelio.jinx;

/**
 * A receiver of network packets and of transmit status events.
 */
public interface PacketListener
{
    /**
     * Called with a packet; the packet is owned by the listener.
     */
    public void onPacket(PacketEvent e);

    /**
     * Called with a transmit status event.
     */
    public void onTransmitStatus(TransmitStatusEvent e);
}
