package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInputStream recycled through an IndirectObjectPool: obtain one with getInstance and close
 * it to return it.
 */
public class
   PooledDataInputStream
   extends DataInputStream
   implements IndirectPooledObject
{
   /**
    * <p>Object used to synchronize access to the stream pool.</p>
    */
   private static Object poolLock = new Object();

   /**
    * <p>The pool used to provide reusable instances of pooled streams.</p>
    */
   private static volatile IndirectObjectPool pool = null;

   private static PooledDataInputStream
      alloc()
   {
      /*
       * Lazy pool creation, minimize synchronization hits.
       */
      if (pool == null)
      {
         // The pool is created at most once under poolLock; the unlocked test skips the lock once
         // it exists.
         synchronized(poolLock)
         {
            if (pool == null)
            {
               pool = new IndirectObjectPool(
                  (pooledDataInputStreamClass == null) ? (
                     pooledDataInputStreamClass =
                        loadClass("com.dormelio.jinx.PooledDataInputStream")
                  ) : (
                     pooledDataInputStreamClass
                  )
               );
            }
         }
      }

      return((PooledDataInputStream)( pool.alloc() ));
   }

   /**
    * <p>A proxy instance managing our membership in the object pool.</p>
    */
   private IndirectPoolProxy proxy = null;

   /**
    * <p>Constructs an instance with no source stream.</p>
    */
   public
      PooledDataInputStream()
   {
      // No source yet; getInstance sets the in field on each reuse.
      super(null);
   }

   /**
    * <p>Performs instance initialization prior to publication by the object
    * pool.</p>
    */
   public void
      poInit()
   {
   }

   /**
    * <p>Performs instance cleanup prior to release back into the object pool.</p>
    */
   public void
      poCleanup()
   {
   }

   /**
    * <p>Stores a proxy instance managing our membership in the pool so we can
    * let it know when it is time to retire.</p>
    *
    * @param proxy the proxy to be stored.
    */
   public void
      poSetProxy(IndirectPoolProxy proxy)
   {
      this.proxy = proxy;
   }

   /**
    * <p>Returns a stream instance associated with the given source input stream.</p>
    *
    * @param input the stream that provides the data to be streamed.
    *
    * @return a stream instance associated with the given source input stream.
    */
   public static PooledDataInputStream
      getInstance(InputStream input)
   {
      PooledDataInputStream stream = alloc();

      stream.in = input;

      return(stream);
   }

   /**
    * <p>Closes the underlying source stream and returns this stream to the
    * instance pool.</p>
    */
   public void
      close() throws IOException
   {
      // The source is closed first; if that throws, dispose is skipped and the instance does not
      // go back to the pool. proxy is set only by poSetProxy, so close expects an instance
      // obtained from the pool.
      super.close();
      proxy.dispose();
   }

   static Class pooledDataInputStreamClass;

   static Class
      loadClass(String className)
   {
      try
      {
         return(Class.forName(className));
      }
      catch (ClassNotFoundException e)
      {
         // Rethrown as an Error so callers need not handle a checked exception.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
