package com.dormelio.util;

import java.util.HashMap;

/**
 * Allocator of {@link PooledObject}s of one class. {@link #getInstance(Class)}
 * gives the pool of a class, as chosen by the tuning parameter
 * <code>util.ObjectPoolMode</code>: with pooling off an
 * {@link UnpooledObjectPool} (a new object for each request), otherwise a
 * {@link SimpleObjectPool}.
 */
public abstract class ObjectPool
{
    /** The pools by class */
    private static HashMap pools = new HashMap();

    /**
     * Gets the pool of a class, shared by every user of the class, with the
     * scavenging interval of the tuning settings.
     *
     * @param cls a subclass of PooledObject with a no-argument constructor.
     */
    public static ObjectPool getInstance(Class cls)
    {
        synchronized (pools)
        {
            ObjectPool pool = (ObjectPool)pools.get(cls);
            if (pool == null)
            {
                pool = getInstance(cls, UtilTuning.ObjectPoolScavengeInterval.getIntValue());
                pools.put(cls, pool);
            }
            return pool;
        }
    }

    /**
     * Makes a pool of a class of its own, not shared with other users of the
     * class (an IndirectObjectPool keeps its proxies apart this way).
     *
     * @param cls a subclass of PooledObject with a no-argument constructor.
     * @param scavengeInterval milliseconds between scavenges of free objects.
     */
    public static ObjectPool getInstance(Class cls, long scavengeInterval)
    {
        if (isEnabled())
            return new SimpleObjectPool(cls, scavengeInterval);
        return new UnpooledObjectPool(cls);
    }

    /**
     * Whether objects are pooled (the pool mode is not "off").
     */
    public static boolean isEnabled()
    {
        return UtilTuning.ObjectPoolMode.getIntValue() != UtilTuning.OBJECT_POOL_MODE_OFF;
    }

    /**
     * Allocates an object.
     *
     * @return the object, initialised, or <code>null</code> if none could be made.
     */
    public abstract PooledObject alloc();

    /**
     * Allocates an object, typed as the caller needs it.
     */
    public <T extends PooledObject> T get()
    {
        return (T)alloc();
    }

    /**
     * Allocates an object for use by a thread group. All thread groups share
     * the pool.
     */
    public <T extends PooledObject> T get(ThreadGroup group)
    {
        return (T)alloc();
    }

    /**
     * Gives back an object. An unpooled object is left to the garbage
     * collector.
     */
    public void free(PooledObject po)
    {
    }

    /**
     * Checks that objects of a class can be pooled.
     *
     * @return the class.
     * @throws IllegalArgumentException if the class does not extend PooledObject.
     */
    protected Class checkClass(Class cls)
    {
        if (!PooledObject.class.isAssignableFrom(cls))
        {
            throw new IllegalArgumentException("Class " + cls.getName() +
                " does not extend PooledObject.");
        }

        return cls;
    }
}
