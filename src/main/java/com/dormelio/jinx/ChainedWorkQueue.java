package com.dormelio.jinx;

import com.dormelio.util.WorkQueue;

/**
 * A work queue for chains of pooled runnables, such as the appointments
 * that fall due in one slot of the appointment scheduler. A chain is linked
 * through {@link PooledRunnable#getNext} and ends at the end marker (or
 * null). Each runnable of a chain is started on an idle or new worker, or
 * queued until a worker is free.
 */
public class ChainedWorkQueue extends WorkQueue
{
    private PooledRunnable endMarker = null;
    private PooledRunnable head = null;
    private PooledRunnable tail = null;

    public ChainedWorkQueue()
    {
        super();
    }

    /**
     * Sets the runnable that ends every chain; it is never run.
     */
    public void setEndMarker(Appointment marker)
    {
        endMarker = marker;
    }

    /**
     * Runs or queues every runnable of the chain that starts at a.
     */
    public void schedule(Appointment a)
    {
        PooledRunnable r = a;

        synchronized (lock)
        {
            while (r != null && r != endMarker)
            {
                PooledRunnable next = r.getNext();
                r.setNext(null);
                nQueued++;
                if (startNow(r, false))
                    nProcessed++;
                else
                    append(r);
                r = next;
            }
        }
    }

    public boolean execute(Runnable r)
    {
        synchronized (lock)
        {
            nQueued++;
            if (startNow(r, false))
            {
                nProcessed++;
                return (true);
            }
            if (r instanceof PooledRunnable)
            {
                append((PooledRunnable) r);
                return (true);
            }
            nProcessed++;
            return (startNow(r, true));
        }
    }

    public Runnable getWork()
    {
        synchronized (lock)
        {
            PooledRunnable r = head;
            if (r != null)
            {
                head = r.getNext();
                if (head == null)
                    tail = null;
                r.setNext(null);
                nProcessed++;
            }
            return (r);
        }
    }

    private void append(PooledRunnable r)
    {
        r.setNext(null);
        if (tail == null)
            head = r;
        else
            tail.setNext(r);
        tail = r;
    }
}
