package com.dormelio.jinx;

import com.dormelio.util.PooledObject;

/**
 * <p>This is a very light wrapper around an existing
 * <code>com.dormelio.util.PooledObject</code> that is simply used to
 * collect pooled runnable objects that can be chained together.</p>
 *
 * @see com.dormelio.util.PooledObject
 */
public abstract class
   PooledRunnable
   extends PooledObject
   implements Runnable
{
   /**
    * <p>Constructs an instance.  This does nothing.</p>
    */
   public
      PooledRunnable()
   {
   }

   /**
    * <p>Gets the next pooled runnable instance in the chain.  Since this object
    * extends PooledObject, the extended poNext pointer is used for this purpose.</p>
    *
    * @return the next pooled runnable instance in the chain.
    */
   public PooledRunnable
      getNext()
   {
      // The cast throws ClassCastException if poNext holds a PooledObject that is not a
      // PooledRunnable; null ends the chain.
      return((PooledRunnable)(poNext));
   }

   /**
    * <p>Sets the next pooled runnable instance in the chain.  Since this object
    * extends PooledObject, the extended poNext pointer is used for this purpose.</p>
    *
    * @param pr the pooled runnable instance to be placed next in the chain.
    */
   public void
      setNext(PooledRunnable pr)
   {
      // Passing null cuts the chain after this instance.
      poNext = pr;
   }
}
