package com.dormelio.util;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An array of object references, each updated atomically.
 */
public class AtomicRefArray
{
    private final AtomicReferenceArray value;

    private AtomicRefArray(Object[] initial)
    {
        value = new AtomicReferenceArray(initial);
    }

    /**
     * Creates an atomic array with the length and contents of <code>initial</code>.
     */
    public static AtomicRefArray getInstance(Object[] initial)
    {
        return new AtomicRefArray(initial);
    }

    public Object get(int i)
    {
        return value.get(i);
    }

    /**
     * Sets element <code>i</code> to <code>update</code> if it is (==) <code>expect</code>.
     *
     * @return <code>true</code> if the element was set.
     */
    public boolean compareAndSet(int i, Object expect, Object update)
    {
        return value.compareAndSet(i, expect, update);
    }

    /**
     * Sets element <code>i</code> and returns the previous one.
     */
    public Object getAndSet(int i, Object v)
    {
        return value.getAndSet(i, v);
    }
}
