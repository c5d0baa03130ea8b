package com.dormelio.jinx;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * The byte store under every protocol buffer: a chain of pooled
 * {@link ByteBlock}s. Bytes are written at the end of the last block, new
 * blocks of the same kind being taken as the last one fills; whole lists can
 * be put in front of (headers) or behind (payload) another list without
 * copying, and bytes are consumed from the front.
 *
 * @see BytePool
 */
public class ByteList
    extends PooledObject
    implements Cloneable
{
    private static Object poolLock = new Object();
    private static volatile ObjectPool pool = null;

    /** The first block; the chain is linked through the blocks. */
    private ByteBlock head = null;
    /** The last block, to which bytes are written. */
    private ByteBlock tail = null;
    /** The number of bytes held. */
    private int length = 0;
    /** The generation of the head block when it became the head. */
    private long headGen = 0;

    public ByteList()
    {
    }

    private static ByteList alloc()
    {
        if (pool == null)
        {
            synchronized (poolLock)
            {
                if (pool == null)
                {
                    pool = ObjectPool.getInstance(ByteList.class);
                }
            }
        }
        return ((ByteList) pool.alloc());
    }

    /**
     * Returns an empty list that writes into the given block and then into
     * blocks of the same kind.
     */
    public static ByteList getInstance(ByteBlock blk)
    {
        ByteList lst = alloc();
        blk.start = 0;
        blk.length = 0;
        blk.setNext(null);
        lst.setHead(blk);
        lst.tail = blk;
        lst.length = 0;
        return (lst);
    }

    public void poCleanup()
    {
        head = null;
        tail = null;
        length = 0;
    }

    private void setHead(ByteBlock blk)
    {
        head = blk;
        headGen = blk.poGetGeneration();
    }

    /**
     * Takes a new block of the kind of the last one and links it at the end.
     */
    private ByteBlock grow()
    {
        ByteBlock blk = (ByteBlock) tail.dup();
        blk.start = 0;
        blk.length = 0;
        blk.setNext(null);
        tail.setNext(blk);
        tail = blk;
        return (blk);
    }

    /**
     * Returns the tail block, adding a new one when the tail is full.
     */
    private ByteBlock writableTail()
    {
        return (tail.length < tail.data.length ? tail : grow());
    }

    public int getLength()
    {
        return (length);
    }

    /**
     * Returns true while the list holds bytes.
     */
    public boolean isValid()
    {
        return (head != null && length > 0);
    }

    public void write(int b) throws IOException
    {
        ByteBlock blk = writableTail();
        blk.data[blk.length++] = (byte) b;
        ++length;
    }

    public void write(byte[] buf, int off, int len) throws IOException
    {
        if (off < 0 || len < 0 || off + len > buf.length)
        {
            throw new IndexOutOfBoundsException("write(byte[" + buf.length + "], " + off + ", " + len + ")");
        }
        while (len > 0)
        {
            ByteBlock blk = writableTail();
            int n = Math.min(blk.data.length - blk.length, len);
            System.arraycopy(buf, off, blk.data, blk.length, n);
            blk.length += n;
            length += n;
            off += n;
            len -= n;
        }
    }

    /**
     * Puts the bytes of lst in front of this list's. lst is emptied and
     * released.
     */
    public void prepend(ByteList lst)
    {
        lst.tail.setNext(head);
        setHead(lst.head);
        length += lst.length;
        lst.head = null;
        lst.tail = null;
        lst.length = 0;
        lst.dispose();
    }

    /**
     * Puts the bytes of lst behind this list's. lst is emptied and released.
     */
    public void append(ByteList lst)
    {
        tail.setNext(lst.head);
        tail = lst.tail;
        length += lst.length;
        lst.head = null;
        lst.tail = null;
        lst.length = 0;
        lst.dispose();
    }

    public ByteListOutputStream getOutputStream()
    {
        return (ByteListOutputStream.getInstance(this));
    }

    /**
     * Returns a stream over all the bytes, which leaves them in the list.
     */
    public ByteListInputStream getInputStream()
    {
        return (ByteListInputStream.getInstance(this, length, false));
    }

    /**
     * Returns a stream over the first n bytes, which removes them from the
     * list when it is closed.
     */
    public ByteListInputStream getInputStream(int n)
    {
        return (ByteListInputStream.getInstance(this, n, true));
    }

    /**
     * Returns the byte at pos (0 to 255), or -1 past the end.
     */
    public int read(int pos)
    {
        if (pos < 0 || pos >= length)
        {
            return (-1);
        }
        for (ByteBlock blk = head; blk != null; blk = blk.getNext())
        {
            int n = blk.length - blk.start;
            if (pos < n)
            {
                return (blk.data[blk.start + pos] & 0xff);
            }
            pos -= n;
        }
        return (-1);
    }

    /**
     * Copies up to len bytes from pos into buf.
     *
     * @return the number of bytes copied, or -1 if pos is at or past the end.
     */
    public int read(int pos, byte[] buf, int off, int len) throws IOException
    {
        if (len <= 0)
        {
            return (0);
        }
        if (pos >= length)
        {
            return (-1);
        }
        len = Math.min(len, length - pos);
        int done = 0;
        for (ByteBlock blk = head; blk != null && done < len; blk = blk.getNext())
        {
            int n = blk.length - blk.start;
            if (pos >= n)
            {
                pos -= n;
                continue;
            }
            int k = Math.min(n - pos, len - done);
            System.arraycopy(blk.data, blk.start + pos, buf, off + done, k);
            done += k;
            pos = 0;
        }
        return (done);
    }

    /**
     * Removes n bytes (at most all of them) from the front of the list.
     */
    public void consume(int n)
    {
        n = Math.min(n, length);
        while (n > 0)
        {
            ByteBlock blk = head;
            int avail = blk.length - blk.start;
            if (avail > n)
            {
                blk.start += n;
                length -= n;
                return;
            }
            n -= avail;
            length -= avail;
            ByteBlock next = blk.getNext();
            if (next == null)
            {
                // The last block stays, empty, for later writes.
                blk.start = 0;
                blk.length = 0;
            }
            else
            {
                setHead(next);
                blk.setNext(null);
                blk.decRefCount();
            }
        }
    }

    /**
     * Returns the number of blocks of the given size needed for the bytes held.
     */
    public int getBlockCount(int size)
    {
        return ((length + size - 1) / size);
    }

    /**
     * Removes the first size bytes (or all, if fewer) and returns them in a
     * new list.
     */
    public ByteList extractBlock(int size)
    {
        int n = Math.min(size, length);
        ByteList lst = getInstance((ByteBlock) tail.dup());
        byte[] buf = new byte[n];
        try
        {
            read(0, buf, 0, n);
            lst.write(buf, 0, n);
        }
        catch (IOException ex)
        {
            // Lists are in memory; this does not happen.
            throw new IllegalStateException(ex.toString());
        }
        consume(n);
        return (lst);
    }

    public int getCRC(CRC32 crc)
    {
        crc.reset();
        for (ByteBlock blk = head; blk != null; blk = blk.getNext())
        {
            crc.update(blk.data, blk.start, blk.length - blk.start);
        }
        return ((int) crc.getValue());
    }

    public void writeTo(DataOutput out) throws IOException
    {
        for (ByteBlock blk = head; blk != null; blk = blk.getNext())
        {
            out.write(blk.data, blk.start, blk.length - blk.start);
        }
    }

    /**
     * Appends n bytes read from in.
     */
    public void readFrom(DataInput in, int n) throws IOException
    {
        while (n > 0)
        {
            ByteBlock blk = writableTail();
            int k = Math.min(blk.data.length - blk.length, n);
            in.readFully(blk.data, blk.length, k);
            blk.length += k;
            length += k;
            n -= k;
        }
    }

    /**
     * Starts reading n bytes from the endpoint, to be appended to the list.
     *
     * @return true if the read finished at once; otherwise lst is called when
     * it finishes.
     */
    public boolean readFrom(AsyncEndpoint ep, int n, final ProtocolIOListener lst) throws IOException
    {
        final byte[] buf = new byte[n];
        AsyncIOAdapter done = new AsyncIOAdapter()
        {
            public void readComplete(AsyncIORequest req)
            {
                IOException iox = null;
                try
                {
                    req.finishRequest();
                    write(buf, 0, buf.length);
                }
                catch (IOException x)
                {
                    iox = x;
                }
                lst.protocolReadComplete(iox);
            }
        };
        if (ep.beginReadFully(buf, done))
        {
            write(buf, 0, n);
            return (true);
        }
        return (false);
    }

    /**
     * Starts writing the bytes of the list to the endpoint.
     *
     * @return true if the write finished at once; otherwise lst is called when
     * it finishes.
     */
    public boolean writeTo(AsyncEndpoint ep, final ProtocolIOListener lst) throws IOException
    {
        byte[] buf = new byte[length];
        read(0, buf, 0, length);
        AsyncIOAdapter done = new AsyncIOAdapter()
        {
            public void writeComplete(AsyncIORequest req)
            {
                IOException iox = null;
                try
                {
                    req.finishRequest();
                }
                catch (IOException x)
                {
                    iox = x;
                }
                lst.protocolWriteComplete(iox);
            }
        };
        return (ep.beginWriteFully(buf, 0, buf.length, done));
    }

    /**
     * Returns a copy with copies of the blocks.
     */
    public Object clone()
    {
        ByteList copy = alloc();
        ByteBlock prev = null;
        for (ByteBlock blk = head; blk != null; blk = blk.getNext())
        {
            ByteBlock c = blk.copy();
            c.setNext(null);
            if (prev == null)
            {
                copy.setHead(c);
            }
            else
            {
                prev.setNext(c);
            }
            prev = c;
        }
        copy.tail = prev;
        copy.length = length;
        return (copy);
    }

    /**
     * Releases the blocks and returns the list to its pool.
     */
    public void dispose()
    {
        ByteBlock blk = head;
        head = null;
        tail = null;
        length = 0;
        while (blk != null)
        {
            ByteBlock next = blk.getNext();
            blk.setNext(null);
            blk.decRefCount();
            blk = next;
        }
        super.dispose();
    }

    /**
     * Checks that the list is still the one of the given generation and that
     * its blocks are intact.
     */
    public void validate(long sig)
    {
        if (poGeneration != sig)
        {
            throw new RuntimeException("ByteList " + System.identityHashCode(this)
                + " reused: generation " + poGeneration + ", expected " + sig);
        }
        if (head != null)
        {
            head.validate(headGen, 0, 1);
        }
    }

    public String toString()
    {
        int n = 0;
        for (ByteBlock blk = head; blk != null; blk = blk.getNext())
        {
            ++n;
        }
        return ("ByteList[length=" + length + ", blocks=" + n + "]");
    }
}
