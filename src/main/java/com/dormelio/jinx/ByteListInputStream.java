package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;
import com.dormelio.util.ObjectPool;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads from a byte list.
 */

public class ByteListInputStream
    extends InputStream
    implements IndirectPooledObject
{
    /** Lock for initializing pool variables. */
    private static Object poolLock = new Object();

    /** Pool to allocate input streams from. */
    private static volatile IndirectObjectPool pool = null;

    /**
     * When the pool is disabled this is set to true, which will cause alloc()
     * to return a new stream each time.
     */
    private static volatile boolean unpooled = false;

    private ByteList list;
    private int remaining;
    private int remove;
    private int cursor;
    /**
     * Generation of the list when this stream was created.
     */
    private long signature;

    private IndirectPoolProxy proxy;

    public ByteListInputStream()
    {
    }

    public void poInit()
    {
    }

    public void poCleanup()
    {
        list = null;
    }

    public void poSetProxy(IndirectPoolProxy proxy)
    {
        this.proxy = proxy;
    }

    /**
     * Allocates an input stream from the pool.
     *
     * @return  A byte list input stream.
     */

    private static ByteListInputStream alloc()
    {
        // Once the pool is found disabled, unpooled stays true and every later call creates a new
        // stream.
        if (unpooled)
        {
            return (new ByteListInputStream());
        }
        if (pool == null)
        {
            synchronized (poolLock)
            {
                if (ObjectPool.isEnabled())
                {
                    // Checked again under the lock so that two threads cannot both create the
                    // pool.
                    if (pool == null)
                    {
                        pool = new IndirectObjectPool(ByteListInputStream.class);
                    }
                }
                else
                {
                    unpooled = true;
                    return (new ByteListInputStream());
                }
            }
        }
        return ((ByteListInputStream)pool.alloc());
    }

    /**
     * Construct a new stream to read from the start of a given list, and
     * continue until a certain amount has been read.
     *
     * @param lst       The list to read from.
     * @param length    The number of bytes to read.
     * @param consume   true if the stream should consume bytes read by it.
     */

    static ByteListInputStream getInstance(ByteList lst, int length, boolean consume)
    {
        ByteListInputStream s = alloc();
        s.list = lst;
        s.remaining = length;
        s.cursor = 0;
        s.signature = lst.poGetGeneration();
        // With consume set, close removes length bytes from the list even if fewer were read.
        if (consume)
        {
            s.remove = length;
        }
        else
        {
            s.remove = 0;
        }
        return (s);
    }

    /**
     * Reads the next byte of data from this list stream, as returned by
     * the list at the current cursor position.
     *
     * @return  The next byte of data.
     */

    public int read()
        throws IOException
    {
        // -1 means the length limit was reached, as with the array read.
        if (list == null)
        {
            throw (new IOException("Stream is closed."));
        }
        if (remaining <= 0)
        {
            return (-1);
        }

        int value = list.read(cursor);
        ++cursor;
        --remaining;

        return (value);
    }

    /**
     * Reads up to len bytes of data from this list stream. An attempt is
     * made to read as many as len bytes, but a smaller number may be read.
     * The number of bytes actually read is returned as an integer.  If no
     * bytes remain in the stream, the value -1 is returned.
     *
     * @param buf   The buffer into which the data is read.
     * @param off   The start offset of the data.
     * @param len   The maximum number of bytes to read.
     * @return      the total number of bytes read into the buffer, or -1
     *              if there is no more data because the end of the stream
     *              has been reached.
     */

    public int read(byte buf[], int off, int len)
        throws IOException
    {
        int nBytes = 0;

        if (list == null)
        {
            throw (new IOException("Stream is closed."));
        }

        // -1 means the length limit was reached, which may be before the end of the list.
        if (remaining == 0)
        {
            return (-1);
        }
        len = Math.min(len, remaining);

        nBytes = list.read(cursor, buf, off, len);
        // If nothing was read, cursor and remaining stay unchanged.
        if (nBytes > 0)
        {
            cursor += nBytes;
            remaining -= nBytes;
        }

        return (nBytes);
    }

    /**
     * Closes this list stream and releases any system resources associated
     * with it. This will consume the bytes retrieved through the list if
     * this was constructed with the consume flag set true.  It will do
     * nothing if the list stream has already been closed.
     */

    public void close()
    {
        // A null list marks the stream closed, so a second close does nothing and later reads
        // throw.
        if (list != null)
        {
            if (remove > 0)
            {
                list.consume(remove);
            }
            list = null;

            if (proxy != null)
            {
                // Returns the stream to the indirect pool when it came from one; unpooled streams
                // have no proxy.
                proxy.dispose();
            }
        }
    }

    /**
     * Returns the number of bytes that can be read from this list stream
     * without blocking.
     */

    public int available()
    {
        // Bytes left under the length limit, not bytes left in the list.
        return (remaining);
    }

    /**
     * Returns the byte list associated with this stream.
     */

    public ByteList getByteList()
    {
        return (list);
    }
}
