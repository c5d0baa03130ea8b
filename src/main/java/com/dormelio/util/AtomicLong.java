package com.dormelio.util;

/**
 * A long updated atomically.
 */
public class AtomicLong
{
    private final java.util.concurrent.atomic.AtomicLong value;

    private AtomicLong(long initial)
    {
        value = new java.util.concurrent.atomic.AtomicLong(initial);
    }

    /**
     * Creates an atomic long with the given initial value.
     */
    public static AtomicLong getInstance(long initial)
    {
        return new AtomicLong(initial);
    }

    public long get()
    {
        return value.get();
    }

    public void set(long v)
    {
        value.set(v);
    }

    /**
     * Adds <code>delta</code> and returns the previous value.
     */
    public long getAndAdd(long delta)
    {
        return value.getAndAdd(delta);
    }

    /**
     * Sets the value to <code>update</code> if it is <code>expect</code>.
     *
     * @return <code>true</code> if the value was set.
     */
    public boolean compareAndSet(long expect, long update)
    {
        return value.compareAndSet(expect, update);
    }
}
