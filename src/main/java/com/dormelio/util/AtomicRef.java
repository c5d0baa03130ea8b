package com.dormelio.util;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An object reference updated atomically.
 */
public class AtomicRef
{
    private final AtomicReference value;

    private AtomicRef(Object initial)
    {
        value = new AtomicReference(initial);
    }

    /**
     * Creates an atomic reference with the given initial value.
     */
    public static AtomicRef getInstance(Object initial)
    {
        return new AtomicRef(initial);
    }

    public Object get()
    {
        return value.get();
    }

    /**
     * Sets the reference to <code>update</code> if it is (==) <code>expect</code>.
     *
     * @return <code>true</code> if the reference was set.
     */
    public boolean compareAndSet(Object expect, Object update)
    {
        return value.compareAndSet(expect, update);
    }

    /**
     * Sets the reference and returns the previous one.
     */
    public Object getAndSet(Object v)
    {
        return value.getAndSet(v);
    }
}
