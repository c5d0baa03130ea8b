package com.dormelio.util;

/**
 * An int updated atomically.
 */
public class AtomicInt
{
    private final java.util.concurrent.atomic.AtomicInteger value;

    private AtomicInt(int initial)
    {
        value = new java.util.concurrent.atomic.AtomicInteger(initial);
    }

    /**
     * Creates an atomic int with the given initial value.
     */
    public static AtomicInt getInstance(int initial)
    {
        return new AtomicInt(initial);
    }

    public int get()
    {
        return value.get();
    }

    public void set(int v)
    {
        value.set(v);
    }

    /**
     * Adds one and returns the previous value.
     */
    public int getAndIncrement()
    {
        return value.getAndIncrement();
    }

    /**
     * Sets the value to <code>update</code> if it is <code>expect</code>.
     *
     * @return <code>true</code> if the value was set.
     */
    public boolean compareAndSet(int expect, int update)
    {
        return value.compareAndSet(expect, update);
    }
}
