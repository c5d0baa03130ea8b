package com.dormelio.util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class StopWatchTimer
{
  // - Private Static Data : ----------------------------------------------------

  /**
   * Map of name -> timer instance.
   */
  private static HashMap map = new HashMap();

  // - Public Static Data : -----------------------------------------------------

  /**
   * Globally available timer.  Use {@link #makeTimer makeTimer()} to
   * create a named timer, then use {@link #findTimer findTimer()} to locate it
   * anywhere in the current VM.  You can also {@link #register() register()}
   * any {@link StopWatchTimer} instances that are created locally.  Don't
   * forget to {@link #deregister() deregister()} the timer if it's no longer
   * needed.
   */
  public static final StopWatchTimer Global = new StopWatchTimer("Global");

  // - Private Data : -----------------------------------------------------------

  private String name      = null;
  private long   total     = 0;
  private int    count     = 0;
  /**
   * Starts high so the first completed cycle always replaces it; max starts at -1 so any elapsed
   * time of 0 or more replaces it.
   */
  private long   min       = Integer.MAX_VALUE;
  private long   max       = -1;
  /**
   * A startTime of -1 (any value of 0 or less) marks the timer as stopped; isRunning, getElapsed,
   * getTotalTime, getStartCount and stop all test its sign rather than a separate flag.
   */
  private long   startTime = -1;
  private long   prevElapsed = -1;
  private ArrayList splits = new ArrayList();

  // - Private Class : ----------------------------------------------------------

  private class SplitTime
  {
    long   splitStartTime;
    /**
     * Set before the constructor body runs, so the split ends at its creation time.
     */
    long   splitTime = System.currentTimeMillis();
    String desc;

    SplitTime(String desc)
    {
      if (splits.size() > 0)
      {
        // A split measures from the previous split, but never from before the current cycle's
        // start: previous split at 1000, restart at 1500 and split at 1800 gives 300 ms.
        splitStartTime = ((SplitTime)splits.get(splits.size() - 1)).splitTime;
        if (splitStartTime < startTime)
        {
          splitStartTime = startTime;
        }
      }
      else
      {
        // The first split measures from the cycle start, or from itself (0 ms) when the timer is
        // not running.
        splitStartTime = startTime;
        if (splitStartTime <= 0)
          splitStartTime = splitTime;
      }

      this.desc = desc;
    }

    long getSplitElapsed()
    {
      // Clamped so a clock stepping backwards never shows a negative split.
      return Math.max(0, splitTime - splitStartTime);
    }


    public String toString()
    {
      return "split: " + desc + " -- " + getSplitElapsed() + " ms";
    }
  }

  // - Constructors : -----------------------------------------------------------

  /**
   * Constructs a new, unnamed and unregistered {@link StopWatchTimer}
   * instance.
   */
  public StopWatchTimer()
  {
    this(null);
  }

  /**
   * Constructs a new unregistered {@link StopWatchTimer} instance using
   * the given timer name for display purposes.  You must {@link #register()
   * register()} the timer to allow it to be found via
   * {@link #findTimer(String) findTimer()} so that it will be displayed
   * by {@link #displayAll displayAll()} or reset by {@link #resetAll resetAll()}.
   */
  public StopWatchTimer(String name)
  {
    this.name = name;
  }

  // - Public Static Methods : --------------------------------------------------

  /**
   * Returns the timer instance registered (via {@link #makeTimer makeTimer()}
   * or {@link #register register()}) with the given name.  Giving a null or
   * empty name has no effect and merely returns null.
   *
   * <p>If you use this method to obtain timers to start and stop, then you
   * should register all created timers to begin with.  If you would rather
   * have this method create the missing timer, then you should use the
   * {@link #makeTimer makeTimer()} method instead.</p>
   *
   * @see #makeTimer
   */
  public static StopWatchTimer findTimer(String name)
  {
    // makeTimer and register never store a null or empty name, so such lookups find nothing.
    return (StopWatchTimer)map.get(name);
  }

  /**
   * Returns the timer instance registered with the given name.  If no timer
   * with the given name currently exists, then a new {@link StopWatchTimer}
   * instance is created and registered under that name.  Giving a null or
   * empty name is legal.  However, the created timer is not registered
   * under any name, so you won't be able to use {@link #findTimer findTimer()}
   * to locate the timer.
   *
   * @see #findTimer
   */
  public static StopWatchTimer makeTimer(String name)
  {
    StopWatchTimer result = (StopWatchTimer)map.get(name);
    if (result == null)
    {
      result = new StopWatchTimer(name);
      // A null or empty name yields a fresh, unregistered timer on every call, so two such calls
      // never share statistics.
      if (name != null && name.length() > 0)
      {
        map.put(name, result);
      }
    }
    return result;
  }

  /**
   * Removes a timer registration from the static map so that it can no
   * longer be found and displayed.  Does nothing if the timer has not been
   * registered.
   */
  public static void deregister(String name)
  {
    map.remove(name);
  }

  // - Public Methods : ---------------------------------------------------------

  /**
   * Removes the registration of this {@link StopWatchTimer} so that it can
   * no longer be found via {@link #findTimer(String)}.  Does nothing if this
   * {@link StopWatchTimer} isn't registered.
   */
  public void deregister()
  {
    if (name != null && map.get(name) == this)
    {
      StopWatchTimer.deregister(name);
    }
  }

  /**
   * Registers this {@link StopWatchTimer} so that it can be found by
   * {@link #findTimer(String)} and displayed by {@link #displayAll}.  This
   * {@link StopWatchTimer} must have a non-empty string as its {@link #getName
   * name}, else an exception is thrown.  If this {@link StopWatchTimer} is
   * already registered, then this method does nothing.  If another
   * {@link StopWatchTimer} with the same {@link #getName() name} is already
   * registered, then a {@link RuntimeException} is thrown.
   */
  public void register()
  {
    if (name == null || name.length() == 0)
      throw new IllegalStateException("StopWatchTimer has no name.");

    Object check = map.get(name);
    // Registering the same instance twice is a no-op; only a different instance under the same
    // name is rejected.
    if (check == this)
      return;
    else if (check == null)
      map.put(name, this);
    else
      throw new RuntimeException("StopWatchTimer name is already registered: " + name);
  }

  /**
   * Displays information on all timers to the given print stream.
   */
  public static void displayAll(PrintStream strm)
  {
    for (Iterator it = map.keySet().iterator(); it.hasNext();)
    {
      StopWatchTimer cur = (StopWatchTimer)map.get(it.next());
      strm.println(cur.toString());
    }
  }

  /**
   * Displays information on all timers to <b>System.out</b>.
   */
  public static void displayAll()
  {
    displayAll(System.out);
  }

  /**
   * Resets all timers.
   */
  public static void resetAll()
  {
    for (Iterator it = map.keySet().iterator(); it.hasNext();)
    {
      StopWatchTimer cur = (StopWatchTimer)map.get(it.next());
      cur.reset();
    }
  }

  /**
   * Returns the elapsed time (in milliseconds) from the start of the last
   * (or current) cycle.  If the timer is currently running, then this
   * is the current elapsed time.  Otherwise, it's the same as the elapsed
   * time when the timer was stopped.  If the timer hasn't been started
   * yet then this method returns <b>-1</b>.
   */
  public final long getElapsed()
  {
    if (startTime <= 0)
      return prevElapsed;

    return System.currentTimeMillis() - startTime;
  }

  /**
   * Returns the total elapsed time (in milliseconds) from the start of the
   * first (active) cycle.  If the timer is currently running, then this
   * includes the current elapsed time (from the current start).
   */
  public final long getTotalTime()
  {
    // While running, the open cycle is added on the fly; total itself only grows in stop().
    if (startTime > 0)
      return total + System.currentTimeMillis() - startTime;

    return total;
  }

  /**
   * Returns the total number of times the timer has been started, including
   * the current cycle if in progress.
   */
  public final int getStartCount()
  {
    // count holds completed cycles only, so a running cycle is added here.
    if (startTime > 0)
      return count+1;
    else
      return count;
  }

  /**
   * Returns the total number of times the timer has been stopped.  This is
   * the number of full start-stop cycles that have occurred.
   */
  public final int getStopCount()
  {
    return count;
  }

  /**
   * Returns the name of this {@link StopWatchTimer}, if defined.
   */
  public final String getName()
  {
    return name;
  }

  /**
   * Returns true if the timer is currently running (i.e. it's been started
   * but not stopped).
   */
  public final boolean isRunning()
  {
    return startTime > 0;
  }

  /**
   * Starts (or resumes) the timer cycle.  If the current cycle is already
   * running, then this method merely resets the cycle's start time but
   * doesn't update any other statistics (such as {@link #getStartCount
   * start count}).
   */
  public void start()
  {
    // Calling start() while running discards the time since the previous start; that time is never
    // added to total.
    startTime = System.currentTimeMillis();
  }

  /**
   * Stops the timer, computing the elapsed time for the cycle and updating
   * other statistics (min, max, etc.).  If this method is called repeatedly
   * then it won't add the elapsed time repeatedly, nor will the stop count
   * be updated multiple times.
   */
  public void stop()
  {
    if (startTime <= 0)
      return;

    prevElapsed = System.currentTimeMillis() - startTime;
    // Clamped so a backwards clock step cannot reduce total or push min below zero.
    if (prevElapsed < 0)
      prevElapsed = 0;

    total += prevElapsed;
    // Clearing startTime here makes any further stop() return early, so each cycle is added to
    // total and count once.
    startTime = -1;
    count++;

    if (prevElapsed < min)
      min = prevElapsed;

    if (prevElapsed > max)
      max = prevElapsed;
  }

  /**
   * Creates a timestamp of the current time.  This will cause information
   * about the split time to be included when the timer is displayed.
   */
  public void createSplitTime()
  {
    createSplitTime("Split #" + (splits.size() + 1));
  }

  /**
   * Creates and adds a timestamp of the current time with the given
   * description.  This will cause information
   * about the split time to be included when the timer is displayed.
   */
  public void createSplitTime(String splitDesc)
  {
    splits.add(new SplitTime(splitDesc));
  }

  /**
   * Resets the timer to its initial un-started state.
   */
  public void reset()
  {
    // Splits and the registration are kept; only cycle statistics return to their initial values.
    total = 0;
    count = 0;
    min   = Integer.MAX_VALUE;
    max   = -1;
    startTime = -1;
    prevElapsed = -1;
  }

  /**
   * Provides a reasonable display representation for debugging and logging
   * purposes.
   */
  public String toString()
  {
    StringBuffer result = new StringBuffer(128);

    if (name != null)
      result.append(name + ": ");

    result.append(getTotalTime() + " ms / " + getStartCount());
    // Last, Avg, Min and Max appear only after a completed cycle, which also keeps count from
    // being a zero divisor.
    if (count > 0)
    {
      // While running, this shows the open cycle, not the last completed one.
      result.append(" Last=" + getElapsed());
      // Average rounded to two decimals: total 1000 over count 3 gives (100000 + 1) / 3 = 33333,
      // shown as 333.33.
      result.append(" Avg=" + (total*100+count/2)/count/100.0 + " ms");
      result.append(" Min=" + min + " ms Max=" + max + " ms");
    }

    for (Iterator itr = splits.iterator(); itr.hasNext();)
    {
      result.append("\n  " + String.valueOf(itr.next()));
    }
    return result.toString();
  }
}
