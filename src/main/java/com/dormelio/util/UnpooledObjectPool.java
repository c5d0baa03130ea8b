package com.dormelio.util;

/**
 * This class implements an object alloctor in which objects are created to satisfy
 * requests and do not return their storage when released.
 * <p>
 * <b><u>Class Type:</u></b> Storage allocation.
 * @see PooledObject
 * @see ObjectPool
 */
public class UnpooledObjectPool extends ObjectPool
{
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                               Private data
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    // *** Private attributes
    private Class cls;


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             Public methods
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    // ***************************************************************************
    //
    //   Constructors/Finalizers
    //
    // ***************************************************************************

    /** Construct a new object pool, using a particular class to generate objects.
     * @param   cls the class to allocate from this pool. This class must implement
     *          the interface <code>{@link PooledObject}</code>.
     */
    public UnpooledObjectPool
        (
        Class cls
        )
    {
        // Every allocation instantiates this one class, so it is fixed here; alloc casts each new
        // instance to PooledObject.
        this.cls = checkClass(cls);
    }


    // ***************************************************************************
    //
    //   Methods
    //
    // ***************************************************************************

    /** Allocate an object of the class bound to this pool. */
    public PooledObject alloc
        (
        )
    {
        try
        {
            // Each call builds a new instance with the no-argument constructor, and nothing is
            // ever reused.
            PooledObject    p = (PooledObject) cls.newInstance();
            return p;
        }
        catch (RuntimeException rtx) { throw rtx; }
        catch (Throwable t) { Debug.exception(this, "alloc", t, true); }
        // Reached only when Debug.exception returns instead of throwing; the caller then gets
        // null.
        return null;
    }
}
