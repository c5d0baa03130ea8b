package com.dormelio.jinx;

/**
 * A bandwidth limit in bits per second, kept by a transmit clock that books
 * the time each sent byte takes.
 *
 * @see LimitSet
 * @see XmitClock
 */
public class BandwidthLimit
{
    private XmitClock clock;

    /**
     * A limit that may be shared by several transmitters.
     */
    public BandwidthLimit(long bps)
    {
        clock = XmitClock.getInstance(bps, false);
    }

    /**
     * @param local true if only one transmitter uses the limit.
     */
    public BandwidthLimit(int bps, boolean local)
    {
        clock = XmitClock.getInstance(bps, local);
    }

    public long getLimit()
    {
        return (clock.getLimit());
    }

    public void setLimit(long bps)
    {
        clock.setLimit(bps);
    }

    XmitClock getClock()
    {
        return (clock);
    }
}
