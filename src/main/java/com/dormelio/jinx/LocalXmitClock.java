package com.dormelio.jinx;

/**
 * A local transmission clock used to gate the rate at which packets are emitted.
 */
public final class LocalXmitClock extends XmitClock
{
  /**
   * Times are kept as milliseconds shifted left 20 bits. With speed 1,024,000, 1000 bytes cost
   * 1,024,000 counts, just under 1 ms. Any int nBytes times this constant fits in a long.
   */
  private static final long COUNTS_PER_SECOND = 1000L << 20;

  private long ns = 0;

  /**
   * Creates a new LocalXmitClock object.
   *
   * @param bps The transmission speed.
   */
  protected LocalXmitClock(long bps)
  {
    super(bps);
  }

  /**
   * Obtain the time at which the clock is next available.
   *
   * @return The availability time.
   */
  public long getAvailability()
  {
    return ns >> 20;
  }

  /**
   * Schedule the availability of the local transmit clock, returning the time at which the clock is available.
   *
   * @param now The present time (generally System.currentTimeMillis()).
   * @param nBytes The size of the data to be scheduled.
   *
   * @return The time at which the data can be xmitted.
   */
  public long schedule(long now, int nBytes)
  {
    long duration = ((long) nBytes) * COUNTS_PER_SECOND / speed;

    now <<= 20;

    // Sends queue back to back, starting at now or at the end of the previous send, whichever is
    // later.
    long then = Math.max(now, ns);

    ns = then + duration;

    return then >> 20;
  }
}
