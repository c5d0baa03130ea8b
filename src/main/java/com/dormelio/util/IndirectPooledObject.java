package com.dormelio.util;

/**
 * An object pooled by an {@link IndirectObjectPool}, for classes that cannot
 * extend {@link PooledObject}. An {@link IndirectPoolProxy} stands in the pool
 * for it; the object releases itself by disposing its proxy.
 */
public interface IndirectPooledObject
{
    /**
     * Prepares the object for use; called on each allocation.
     */
    void poInit();

    /**
     * Drops the object's state before it returns to the pool.
     */
    void poCleanup();

    /**
     * Links the object to the proxy that pools it.
     */
    void poSetProxy(IndirectPoolProxy proxy);
}
