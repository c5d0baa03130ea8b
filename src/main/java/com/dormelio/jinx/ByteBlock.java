/*
 * A pooled, reference-counted block of bytes that is chained through poNext. Each link records the
 * next block's pool generation, so validate can walk a chain and catch a block disposed or
 * recycled after linking.
 */
package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.PooledObject;

public class ByteBlock
    extends PooledObject
{
    short length;
    short start;
    short ref;
    long tng;
    Exception lastDispose;
    byte[] data;

    ByteBlock(int len)
    {
        length = 0;
        start = 0;
        ref = 1;
        lastDispose = null;
        data = new byte[len];
    }

    public ByteBlock getNext()
    {
        return (ByteBlock)poNext;
    }

    public void setNext(ByteBlock blk)
    {
        // -1 marks the end of a chain; otherwise this is the next block's generation at link time.
        if (blk == null)
            tng = -1;
        else
            tng = blk.poGeneration;
        poNext = blk;
    }

    public void poInit()
    {
        ref = 1;
        length = 0;
        start = 0;
        tng = -1;
    }

    public void poCleanup()
    {
    }

    public void incRefCount()
    {
        ++ref;
    }

    public void decRefCount()
    {
        if (--ref == 0)
        {
            dispose();
        }
    }

    public ByteBlock copy()
    {
        ByteBlock copy = (ByteBlock)dup();
        copy.length = length;
        copy.start = start;
        // Copies from start up to length to the same offsets; for example, start 4 and length 10
        // copy data[4..9].
        System.arraycopy(data, start, copy.data, copy.start, length - start);
        return copy;
    }

    public void dispose()
    {
        super.dispose();
    }

    public void validate(long gen, int idx, int mrc)
    {
        if (poDisposed || poGeneration != gen)
        {
            if (lastDispose != null)
            {
                Debug.exception(this, "validate", lastDispose, true, "last disposed location");
            }
            throw new RuntimeException("invalid block " + idx
                + " (" + System.identityHashCode(this) + ")["
                + (poDisposed ? "disposed, " : "")
                + poGeneration + "], expected generation=" + gen);
        }

        // A block holding fewer references than its predecessor in the chain fails.
        if (ref < mrc)
        {
            throw new RuntimeException("Decreasing ref-count in ByteBlock " + idx
                + " (" + System.identityHashCode(this) + ")[" + ref + ", prev=" + mrc + "]");
        }

        if (getNext() != null)
        {
            // Recursion goes one level per block, checking against the generation recorded by
            // setNext.
            getNext().validate(tng, idx + 1, ref);
        }
    }
}
