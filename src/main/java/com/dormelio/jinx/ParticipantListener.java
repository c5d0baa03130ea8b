package com.dormelio.jinx;

/**
 * A receiver of the clients that join and leave a channel.
 */
public interface ParticipantListener
{
    public void joinChannel(ParticipantEvent e);

    public void leaveChannel(ParticipantEvent e);
}
