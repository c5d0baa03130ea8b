package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;
import com.dormelio.util.ObjectPool;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An implementation of <code>OutputStream</code> that writes to a <code>ByteList</code>. Each new
 * write call will cause <code>ByteList.write()</code> to be called separately with the given data.
 * It is up to the client handler of this stream to deal with the multiple segments contained by
 * the <code>ByteList</code>.
 */
public class ByteListOutputStream extends OutputStream
  implements
    IndirectPooledObject
{
  /**
   * Guards only the lazy creation of the pool; the fast paths read unpooled and pool without
   * taking it.
   */
  private static Object poolLock = new Object();
  private static volatile IndirectObjectPool pool = null;
  private static volatile boolean unpooled = false;

  private ByteList list; // the output ByteList
  private ByteListCloseListener closeListener = null;
  private long signature;
  /** The object pool proxy which supports this pooled object, if any. */
  private IndirectPoolProxy proxy;

  /**
   * Allocate an instance from the pool.
   *
   * @return a <code>ByteListOutputStream</code> object
   */
  private static ByteListOutputStream alloc()
  {
    // Once pooling has been found disabled, every later call constructs a fresh instance and never
    // touches the pool.
    if (unpooled)
    {
      return new ByteListOutputStream();
    }
    else if (pool == null)
    {
      synchronized (poolLock)
      {
        // Whether pooling is enabled is only checked under the lock, and only while no pool exists
        // yet.
        if (ObjectPool.isEnabled())
        {
          if (pool == null)
          {
            pool = new IndirectObjectPool(byteListOutputStreamClass == null
              ? byteListOutputStreamClass = classForName("com.dormelio.jinx.ByteListOutputStream")
              : byteListOutputStreamClass);
          }
        }
        else
        {
          // Latches the unpooled mode, so later calls skip both the lock and the enabled check.
          unpooled = true;
          return new ByteListOutputStream();
        }
      }
    }

    // Reached only after a pool has been created, either by this call or by an earlier one.
    return (ByteListOutputStream) pool.alloc();
  }

  /**
   * Constructs a ByteListOutputStream to write to another <code>ByteList</code> object.
   *
   * @param lst the <code>ByteList</code> to write to
   */
  public static ByteListOutputStream getInstance(ByteList lst)
  {
    ByteListOutputStream s = alloc();
    s.setByteList(lst);
    return s;
  }

  private void setByteList(ByteList lst)
  {
    list = lst;
    // Records the list's generation at the moment this stream is attached to it.
    signature = list.poGetGeneration();
  }

  /**
   * Initialize this object in preparation for use.
   */
  public void poInit()
  {
  /*NOP*/
  }

  /**
   * Clean up this object in preparation for pooling.
   */
  public void poCleanup()
  {
    // Leaves signature and proxy as they are; only the list and listener references are dropped.
    list = null;
    closeListener = null;
  }
  //~ pooledObject interface

  public void poSetProxy(IndirectPoolProxy proxy)
  {
    this.proxy = proxy;
  }

  public void setCloseListener(ByteListCloseListener lst)
  {
    closeListener = lst;
  }

  public void write(int b)
    throws IOException
  {
    list.write(b);
  }

  public void write(byte[] buf, int off, int len)
    throws IOException
  {
    list.write(buf, off, len);
  }

  public ByteList getByteList()
  {
    return list;
  }

  public void close()
    throws IOException
  {
    super.close();

    // The listener is notified before the proxy is disposed, so it still sees this stream attached
    // to its list.
    if (closeListener != null)
    {
      closeListener.streamClosed(this);
    }

    // Instances built directly with new never receive a proxy, so for them close only notifies the
    // listener.
    if (proxy != null)
    {
      proxy.dispose();
    }
  }
  static Class byteListOutputStreamClass;

  /**
   * Wraps the checked ClassNotFoundException in an error, so this can be called inside the cached
   * class expressions.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
