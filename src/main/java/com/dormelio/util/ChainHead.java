/*
 * Provides a pool of Chained items that are linked through their poNext field, together with a
 * factory that picks the implementation. The static initializer tries once to resolve
 * UnlockedChainHead.getInstance(int) by reflection; if that fails, getInstance builds a
 * GenericChainHead instead. Subclasses implement insert, remove and the scavenge pair, and they
 * reach poNext only through setNext and getNext. The ChainedIterator walks a list from a given
 * head and can unlink the current item in place, and iterHead returns the possibly updated head
 * after removals.
 */
package com.dormelio.util;

import java.lang.reflect.Method;
import java.util.Iterator;

public abstract class ChainHead
{
    /**
     * One Chained instance created at class load and shared by all subclasses.
     */
    protected static final Chained                SCAVENGE_MARKER      = new Chained();
    private static         Method                 getUnlockedInstance  = null;
    private static         TuningParam            sizeParam            = null;
    private static         boolean                sizeParamInit        = false;

    static Class chainHeadClass;

    // ---------------------------------------------------------------------------------
    // class initialization
    // ---------------------------------------------------------------------------------

    static
    {
        //  Use the unlocked implementation when it can be loaded...
        Class[] ui1 = new Class[] { int.class };
        try
        {
            Class cls = Class.forName("com.dormelio.util.opt.UnlockedChainHead");
            // Stays null if the class or its getInstance(int) method cannot be loaded, which
            // routes every getInstance call to GenericChainHead.
            getUnlockedInstance = cls.getMethod("getInstance", ui1);
        }
        catch (Throwable t)
        {
            getUnlockedInstance = null;
        }


        // Reports which implementation was selected, only when the OBJECT_POOL debug flag shows.
        if (UtilDebug.OBJECT_POOL.show())
        {
            Debug.message(((chainHeadClass == null) ? (chainHeadClass = classForName("com.dormelio.util.ChainHead")) : chainHeadClass),
                          "<init>",
                          "Using " + ((getUnlockedInstance == null) ? "GenericChainhead" : "UnlockedChainHead") + " " +
                          "for atomic references.");
        }
    }

    // ---------------------------------------------------------------------------------
    // members
    // ---------------------------------------------------------------------------------

    /** Get an Iterator for this pool of items */
    public abstract Iterator beginScavenge();

    /** Close out a scavenge iteration, freeing up any locks */
    public abstract void endScavenge();

    /** insert an item into the pool */
    public abstract void insert(Chained item);

    /** remove an item from the pool, null if none is available */
    public abstract Chained remove();

    /** Obtain an Iterator */
    protected ChainedIterator getIter()
    {
        return new ChainedIterator();
    }

    protected Chained iterHead(ChainedIterator iter)
    {
        return iter.getHead();
    }

    protected void resetIter(ChainedIterator iter, Chained list)
    {
        iter.reset(list);
    }

    protected void setNext(Chained c, Chained n)
    {
        c.poNext = n;
    }

    protected Chained getNext(Chained c)
    {
        return c.poNext;
    }

    // ---------------------------------------------------------------------------------
    // static methods
    // ---------------------------------------------------------------------------------

    /** Get a locked or unlocked ChainHead as configured */
    public static ChainHead getInstance(int sz)
    {
        ChainHead ch = null;
        Object[] args = new Object[] { new Integer(sz) };

        try
        {
            // The reflective factory is static, so it is invoked with a null target.
            if (getUnlockedInstance != null)
                ch = (ChainHead) getUnlockedInstance.invoke(null, args);
            else
                ch = new GenericChainHead(sz);
        }
        catch (Throwable t)
        {

            // A failure of the reflective factory is logged, and a GenericChainHead is built in
            // its place.
            Debug.exception(((chainHeadClass == null) ? (chainHeadClass = classForName("com.dormelio.util.ChainHead")) : chainHeadClass), "getInstance", t, true);

            ch = new GenericChainHead(sz);
        }

        // Reached when the unlocked factory returns null, because the GenericChainHead fallback
        // runs only on an exception.
        if (ch == null)
            throw new RuntimeException("Unable to instantiate any ChainHead implementation...");

        return ch;
    }

    /** Get the configured instance of Chainhead based on UtilTuning settings */
    public static ChainHead getInstance()
    {
        // In mode 1 the size argument is -1 instead of the tuned ObjectPoolSize value.
        if (UtilTuning.ObjectPoolMode.getIntValue() == 1)
            return getInstance(-1);
        else
            return getInstance(UtilTuning.ObjectPoolSize.getIntValue());
    }

    // ---------------------------------------------------------------------------------
    // inner classes
    // ---------------------------------------------------------------------------------

    protected class ChainedIterator implements Iterator
    {
        private Chained head = null;
        private Chained prev = null;
        private Chained curr = null;
        private Chained next = null;

        ChainedIterator()
        {
        }

        /**
         * Setting next to list makes the first next() return the head; prev and curr are cleared
         * so a reused iterator carries no stale links.
         */
        void reset(Chained list)
        {
            this.head = list;
            this.prev = null;
            this.curr = null;
            this.next = list;
        }

        Chained getHead()
        {
            return head;
        }

        public boolean hasNext()
        {
            return next != null;
        }

        /**
         * Advances prev, curr and next together; past the end it returns null and leaves next
         * null.
         */
        public Object next()
        {
            prev = curr;
            curr = next;
            if (curr != null)
                next = curr.poNext;
            else
                next = null;
            return curr;
        }

        /**
         * Unlinks curr, then steps curr back to prev so the following next() continues at the
         * right item. Example with A→B→C: after next() returns A, remove sets head to B, curr to
         * null and next to B. After next() then returns B (prev A), remove sets A.poNext to C and
         * next to C.
         */
        public void remove()
        {
            if (prev == null)
                head = curr.poNext;
            else
                prev.poNext = curr.poNext;
            curr = prev;
            if (curr != null)
                next = prev.poNext;
            else
                next = head;
        }
    }


    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so the cached-class expressions need
     * no try block.
     */
    static Class classForName(String name)
    {
        try { return Class.forName(name); }
        catch (ClassNotFoundException e)
        { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
