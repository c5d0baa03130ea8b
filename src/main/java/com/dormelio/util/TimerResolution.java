package com.dormelio.util;

/**
 * <p>The <code>TimerResolution</code> class provides a way to determine
 * the system timer resolution, in milliseconds.  This value is the minimum
 * amount of time that will elapse between consecutive readings from
 * {@link System#currentTimeMillis}.
 */
public class TimerResolution
{
    static class Resolver
    implements Runnable
    {
        private Thread computeThread = null;
        private long resolution = -1;

        public Resolver(ThreadGroup grp)
        {
            computeThread = new WorkerThread(grp, this);
            computeThread.setDaemon(true);
            computeThread.start();
        }

        /**
         * Actual worker method that runs in its own thread
         */
        public void run()
        {
            // The clock-step estimate starts at 100 ms, so larger steps are capped there.
            long clockResolution = 100;
            {
                for (int i = 0; i < 3; i++)
                {
                    long start = System.currentTimeMillis();
                    long now = start;

                    // Busy-waits until the clock ticks; of three samples the smallest step is
                    // kept, e.g. 16, 15, 16 gives 15.
                    while (now == start)
                    {
                        now =  System.currentTimeMillis();
                    }
                    long delta = now - start;


                    if (delta < clockResolution)
                    {
                        clockResolution = delta;
                    }
                }
            }

            int[] msec = new int[128];

            Object lock = new Object();
            while (true)
            {
                int delta;
                synchronized (lock)
                {
                    long start = System.currentTimeMillis();

                    try
                    {
                        // Nothing notifies this private lock, so the wait returns on its timeout
                        // or spuriously.
                        lock.wait(1);
                    }
                    catch (InterruptedException x)
                    {
                    }

                    delta = (int)(System.currentTimeMillis() - start);
                }

                // Zero-length waits are ignored.
                if (delta > 0)
                {
                    /* Neutralize really big values so we can still get to 64 */
                    if (delta > 127)
                    {
                        // Clamped so the index stays inside the 128-slot histogram.
                        delta = 127;
                    }

                    msec[delta]++;

                    // Stop once one wait duration has been seen more than 64 times
                    if (msec[delta] > 64)
                    {
                        // The result is the larger of the most common wait and the clock step:
                        // waits of 16 ms seen 65 times and a 15 ms step give 16.
                        long waitResolution = delta;
                        synchronized (this)
                        {
                            resolution = Math.max(waitResolution, clockResolution);
                            notifyAll();
                        }
                        break;
                    }
                }
            }
        }


        public long getResolution()
        {
            // Polls every 100 ms as well as waiting for notifyAll; resolution stays -1 until the
            // worker sets it.
            while (resolution <= 0)
            {
                synchronized (this)
                {
                    if (resolution <= 0)
                    {
                        try
                        {
                            wait(100);
                        }
                        catch (InterruptedException ix)
                        {
                        }
                    }
                }
            }
            return resolution;
        }
    }

    private static Resolver resolver = null;

    /**
     * This class is not instantiated.
     */
    private TimerResolution()
    {
    }


    /**
     * Provides the timer resolution in milliseconds.
     * This method hangs until it can be determined.<br>
     * Implementation is to measure the smallest step between consecutive
     * readings of {@link System#currentTimeMillis} and the most common
     * elapsed time of a one millisecond wait, and return the larger of the two.
     *
     * @return the timer resolution in milliseconds
     */
    public static long get()
    {
        // Created on first use; that call blocks until the measurement finishes.
        if (resolver == null)
        {
            resolver = new Resolver(null);
        }
        return resolver.getResolution();
    }


    /**
     * Recompute the timer resolution.  This is more useful to effectively
     * force the recalculation and allow it to complete later, rather than
     * having to wait in a later call to {@link #get}
     */
    public static void compute()
    {
        // Replaces the resolver, so a later get waits for the new measurement.
        resolver = new Resolver(null);
    }
 
 
    /**
     * Recompute the timer resolution, with a threadgroup.  This is more
     * useful to effectively force the recalculation and allow it to
     * complete later, rather than having to wait in a later call to
     * {@link #get}
     */
    public static void compute(ThreadGroup grp)
    {
        resolver = new Resolver(grp);
    }
}
