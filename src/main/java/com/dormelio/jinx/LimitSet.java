package com.dormelio.jinx;

/**
 * The set of bandwidth limits a transmitter is under. Data may be sent when
 * every limit's clock is free; the bytes sent are then booked on every clock.
 */
public class LimitSet
{
    private BandwidthLimit[] limits;

    public LimitSet(BandwidthLimit[] limits)
    {
        this.limits = limits;
    }

    /**
     * Returns the absolute time (ms) at which nBytes may be sent.
     */
    public long schedule(int nBytes)
    {
        return (schedule(System.currentTimeMillis(), nBytes));
    }

    /**
     * Returns the absolute time (ms), not before now, at which nBytes may be
     * sent: the latest time at which one of the clocks becomes free.
     */
    public long schedule(long now, int nBytes)
    {
        long time = now;
        for (int i = 0; i < limits.length; i++)
            time = Math.max(time, limits[i].getClock().getAvailability());
        return (time);
    }

    /**
     * Books nBytes sent now on every limit.
     */
    public void actual(int nBytes)
    {
        actual(System.currentTimeMillis(), nBytes);
    }

    /**
     * Books nBytes sent at now on every limit.
     */
    public void actual(long now, int nBytes)
    {
        if (nBytes <= 0)
            return;
        for (int i = 0; i < limits.length; i++)
            limits[i].getClock().schedule(now, nBytes);
    }
}
