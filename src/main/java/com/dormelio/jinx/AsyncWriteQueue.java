package com.dormelio.jinx;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.util.Debug;

import java.io.IOException;

/**
 * FIFO of buffers in which only the head is being written. The next buffer starts only after the
 * head completes.
 */
public class AsyncWriteQueue
	extends AsyncIOAdapter
{
	public interface WriteQueueListener
	{
		public void writeFailed(AsyncWriteQueue q, IOException x);

		public void writeIdle(AsyncWriteQueue q);
	}

	private AsyncWriteBuffer head;
	private AsyncWriteBuffer tail;
	private AsyncEndpoint endpoint;
	private WriteQueueListener listener;

	private Object lock;

	public AsyncWriteQueue(AsyncEndpoint ep, WriteQueueListener lst)
	{
		super();
		head = null;
		tail= null;
		endpoint = ep;
		listener = lst;
		lock = new Object();
	}

	public void send(AsyncWriteBuffer buf)
	{
		/**
		 * toSend is set to buf only if the end point was idle (head was null);
		 * otherwise buf is just queued behind the current tail.
		 */
		AsyncWriteBuffer toSend = null;
		synchronized (lock)
		{
			// An empty queue means no write is in flight, so this caller starts one. Otherwise
			// writeComplete picks up the buffer later.
			if (head == null)
			{
				head = toSend = buf;
				if (DebugFlags.ASYNC_WRITES.show())
				{
					Debug.message(this, "send", "Sending " + buf.size() + " bytes");
				}
			}
			else
			{
				tail.setNext(buf);
				if (DebugFlags.ASYNC_WRITES.show())
				{
					Debug.message(this, "send", "Queued " + buf.size() + " bytes");
				}
			}

			tail = buf;
			// Clears any link the pooled buffer may still carry.
			buf.setNext(null);
		}
		// Runs outside the lock because flush may finish at once and call finish(), which takes
		// the lock.
		processQueue(toSend);
	}

	public boolean isEmpty()
	{
		synchronized (lock)
		{
			return head == null;
		}
	}

	public void writeComplete(AsyncIORequest req)
	{
		try
		{
			req.finishRequest();
		}
		catch (IOException iox)
		{
			// On failure the head stays queued and is not disposed.
			listener.writeFailed(this, iox);
			return;
		}
		AsyncWriteBuffer buf = finish();
		processQueue(buf);
	}

	private void processQueue(AsyncWriteBuffer toSend)
	{
		try
		{
			// Keeps sending while writes finish synchronously. A false return leaves the next step
			// to writeComplete.
			while (toSend != null && toSend.flush(endpoint, this))
			{
				toSend = finish();
			}
		}
		catch (IOException iox)
		{
			listener.writeFailed(this, iox);
			return;
		}
	}

	/**
	 * Precondition: head is not null, meaning a write has just completed.
	 */
	private AsyncWriteBuffer finish()
	{
		/**
		 * Removes the sent head buffer from the queue, disposes of it and
		 * returns the next buffer to send (null when the queue is idle).
		 */
		AsyncWriteBuffer curr;
		AsyncWriteBuffer next;
		synchronized (lock)
		{
			curr = head;
			next = head.getNext();
			head = next;
			if (head == null)
				tail = null;
		}

		// writeIdle is called outside the lock.
		if (next == null)
			listener.writeIdle(this);
		if (DebugFlags.ASYNC_WRITES.show())
		{
			if (next == null)
			{
				Debug.message(this, "finish", "Sent " + curr.size() + " bytes (idle).");
			}
			else
			{
				Debug.message(this, "finish", "Sent " + curr.size() + " bytes.");
			}
		}

		curr.dispose();
		return next;
	}
}
