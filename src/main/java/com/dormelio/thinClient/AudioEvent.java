package com.dormelio.thinClient;

/**
 * One event of an audio feed: coded audio from a talker, or a grant or release of a talker's
 * floor.
 */
public class AudioEvent
{
    private short sourceAddress;
    private byte[] codedAudio;
    private boolean control;
    private boolean grant;
    private long eventTime;

    public AudioEvent(short sourceAddress, byte[] codedAudio, long eventTime)
    {
        this.sourceAddress = sourceAddress;
        this.codedAudio = codedAudio;
        this.eventTime = eventTime;
    }

    public AudioEvent(short sourceAddress, boolean grant, long eventTime)
    {
        this.sourceAddress = sourceAddress;
        this.control = true;
        this.grant = grant;
        this.eventTime = eventTime;
    }

    public short getSourceAddress()
    {
        return (sourceAddress);
    }

    /**
     * @return the coded audio, or null for a control event.
     */
    public byte[] getCodedAudio()
    {
        return (codedAudio);
    }

    public boolean isControl()
    {
        return (control);
    }

    public boolean isGrant()
    {
        return (grant);
    }

    public long getEventTime()
    {
        return (eventTime);
    }
}
