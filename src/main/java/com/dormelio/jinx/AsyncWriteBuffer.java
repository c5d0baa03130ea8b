/*
 * Holds up to 1600 outgoing bytes in a pooled array that is filled from ProtocolBuffers and handed
 * to an asynchronous endpoint in one write. The poNext link lets AsyncWriteQueue chain buffers.
 * poCleanup resets only the offset, so a reused buffer is empty but keeps its array.
 */
package com.dormelio.jinx;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.IOException;

public class AsyncWriteBuffer
	extends PooledObject
{
	public static final int MAX_SIZE = 1600;

	private static ObjectPool pool = null;

	private byte[] buffer;
	private int offset;

	public AsyncWriteBuffer()
	{
		buffer = new byte[MAX_SIZE];
		offset = 0;
	}

	public void poCleanup()
	{
		offset = 0;
	}

	public AsyncWriteBuffer getNext()
	{
		return (AsyncWriteBuffer)poNext;
	}

	public void setNext(AsyncWriteBuffer next)
	{
		poNext = next;
	}

	public int remaining()
	{
		return buffer.length - offset;
	}

	public int size()
	{
		return offset;
	}

	public boolean isEmpty()
	{
		return offset == 0;
	}

	public void write(ProtocolBuffer buf)
	{
		int len = buf.getSize();
		buf.writeTo(buffer, offset, len);
		offset += len;
	}

	/**
	 * Sends bytes 0 to offset and passes back beginWriteFully's result; AsyncWriteQueue treats
	 * true as finished at once.
	 */
	public boolean flush(AsyncEndpoint ep, AsyncIOListener lst)
		throws IOException
	{
		return ep.beginWriteFully(buffer, 0, offset, lst);
	}

	public static AsyncWriteBuffer getInstance()
	{
		if (pool == null)
		{
			pool = ObjectPool.getInstance(AsyncWriteBuffer.class);
		}
		return (AsyncWriteBuffer)pool.alloc();
	}
}
