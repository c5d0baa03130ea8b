package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutputStream recycled through an IndirectObjectPool; ProtocolBuffer hands these out for
 * header and payload writing.
 */
public class
   PooledDataOutputStream
   extends DataOutputStream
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

   private static PooledDataOutputStream
      alloc()
   {
      /*
       * Lazy pool creation, minimize synchronization hits.
       */
      if (pool == null)
      {
         // The pool is created at most once under poolLock; the unlocked test avoids the lock once
         // the pool exists.
         synchronized(poolLock)
         {
            if (pool == null)
            {
               pool = new IndirectObjectPool(
                  (pooledDataOutputStreamClass == null) ? (
                     pooledDataOutputStreamClass =
                        loadClass("com.dormelio.jinx.PooledDataOutputStream")
                  ) : (
                     pooledDataOutputStreamClass
                  )
               );
            }
         }
      }

      return((PooledDataOutputStream)( pool.alloc() ));
   }

   /**
    * <p>A proxy instance managing our membership in the object pool.</p>
    */
   private IndirectPoolProxy proxy = null;

   /**
    * <p>Constructs an instance.</p>
    */
   public
      PooledDataOutputStream()
   {
      // No target until getInstance sets out.
      super(null);
   }

   /**
    * <p>Returns a stream instance associated with the given target output stream.</p>
    *
    * @param output the stream to which the data will be streamed.
    *
    * @return a stream instance associated with the given target output stream.
    */
   public static PooledDataOutputStream
      getInstance(OutputStream output)
   {
      PooledDataOutputStream stream = alloc();

      // out is the protected field of FilterOutputStream, replaced on each reuse so one wrapper
      // serves many targets.
      stream.out = output;

      return(stream);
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
    * <p>Closes the underlying target stream and returns this stream to the
    * instance pool.</p>
    */
   public void
      close() throws IOException
   {
      // Flushing and closing the target lets a ByteListOutputStream's close listener run, before
      // the wrapper goes back to the pool. FilterOutputStream.close closes only once per object,
      // so a reused wrapper closes its target itself.
      flush();
      out.close();
      proxy.dispose();
   }

   static Class pooledDataOutputStreamClass;

   static Class
      loadClass(String className)
   {
      try
      {
         return(Class.forName(className));
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
