package com.dormelio.util;

/**
 * Base of the objects an {@link ObjectPool} hands out. An object is taken
 * with {@link ObjectPool#alloc()}, which calls {@link #poInit()}, and given
 * back with {@link #dispose()}, which calls {@link #poCleanup()} and returns
 * it to its pool for reuse. The generation counts the allocations of the
 * object, so a holder can tell that an object it still references has been
 * reused.
 */
public abstract class PooledObject extends Chained
{
    /** The pool this object returns to, or <code>null</code> if unpooled. */
    protected ObjectPool poPool = null;
    /** True while the object is free (in its pool or not yet allocated). */
    protected boolean poDisposed = true;
    /** Number of times this object has been allocated from its pool. */
    protected long poGeneration = 0;
    /** Set by the pool's scavenger when the object has not been reused. */
    protected boolean poStale = false;

    /**
     * Prepares the object for use; called on each allocation.
     */
    public void poInit()
    {
    }

    /**
     * Drops the object's state before it returns to the pool.
     */
    public void poCleanup()
    {
    }

    /**
     * Releases the object: it is cleaned up and, if it came from a pool,
     * given back to that pool.
     */
    public void dispose()
    {
        poCleanup();
        if (poPool != null)
        {
            poPool.free(this);
        }
    }

    /**
     * Allocates another object of this class, from the same pool.
     *
     * @return a new (or reused) object of the same class.
     */
    public PooledObject dup()
    {
        ObjectPool pool = poPool;

        if (pool == null)
        {
            pool = ObjectPool.getInstance(getClass());
        }

        return pool.alloc();
    }

    /**
     * The allocation count of this object.
     */
    public long poGetGeneration()
    {
        return poGeneration;
    }
}
