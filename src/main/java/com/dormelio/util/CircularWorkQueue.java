package com.dormelio.util;

/**
 * CircularWorkQueue
 *
 * This is implementation of abstract class WorkQueue.  Unlike WorkQueue, this class accepts
 * work until a specified upper bound is reached.  When this upper bound is reached, the
 * approach to handling additional requests varies depending on the extra flag value
 * specified when calling execute(Runnable,short).  The default action for execute(Runnable)
 * is to spawn an additional thread for servicing the work request.
 *
 */
public class CircularWorkQueue extends WorkQueue
{
    /** Indicates the work should start right away. */
    public static final short EX_URGENT       = (1);

    /**
     * Indicates that the work should start right away if the request cannot be queued
     * (i.e. if the queue is full).  This is the default behavior for cases when extra is not
     * specified.
     */
    public static final short EX_QUEUE_SPAWN  = (2);

    /** Indicates that the caller should wait on queue space when it is not there yet. */
    public static final short EX_QUEUE_BLOCK  = (3);

    /**
     * Indicates that the work should be refused if it can neither be started immediately
     * nor queued.
     */
    public static final short EX_QUEUE_RETURN = (4);

    /** Array storage for queued work */
    private              Runnable[] pending;

    /** Number of pending tasks (size of work queue) */
    private              int        nPending;

    /** Index of first item in queue */
    private              int        pendingHead = 0;

    /** Index of next element to be added */
    private              int        pendingTail = 0;


/**
 * Create a WorkQueue with a given queue capacity.
 *
 * @param size The upper bound of the backing data structure for this WorkQueue.
 */
public CircularWorkQueue(int size)
{
    super();
    // Capacity is fixed. Size 0 makes every queueWork fail, and a negative size throws
    // NegativeArraySizeException.
    this.pending  = new Runnable[size];
    this.nPending = 0;
}

/**
 * @return The size of this queue
 */
public int size()
{
    return nPending;
}

/**
 * Queue this runnable for execution.  If there is no room in the queue for the work, spawn
 * a new thread for servicing work.
 *
 * @param r The work to perform
 *
 * @return false if the work could not be started or queued, true otherwise.
 */
public boolean execute(Runnable r)
{
    return execute(r, EX_QUEUE_SPAWN);
}

/**
 * Execute the given Runnable in the manner indicated by the behavior flags.
 *
 * @param r The task to perform.
 * @param extra The behavior flags for this request.
 *
 * @return True if the work was started or queued for start at a later time, false if it
 * could not be started, was denied, or the current thread was interrupted while
 * blocking for additional space in the queue.
 */
public boolean execute(Runnable r, short extra)
{
    synchronized (this.lock)
    {
        // A task started immediately counts as both queued and processed.
        if (this.startNow(r, (extra == EX_URGENT)))
        {
            //  We immediately spawned and ran the task on a separate thread...
            this.nQueued++;
            this.nProcessed++;
            return true;
        }

        //  Queue the specified task for lazy processing !
        if (queueWork(r))
        {
            this.nQueued++;
            return true;
        }

        //  Task was not processed !!
        if (extra == EX_QUEUE_BLOCK)
        {
            //  Not immediately possible here, so we're asked to wait for queue
            //  space !!
            do
            {
                // wait releases the lock. getWork frees one slot and notifies one waiter per call.
                try { this.lock.wait(); }
                catch (InterruptedException ix)
                {
                    // The InterruptedException clears the thread's interrupt status, and it is not
                    // set again here.
                    return false; //  Interrupted while waiting, acts as "denied" !
                }
            }
            //  Successfully queued after waiting...
            while (!queueWork(r));
            this.nQueued++;
            return true;
        }

        // The queue is full at this point, so taking the oldest task frees exactly the slot the
        // new task needs. FIFO order is kept, and getWork also counts the taken task as processed.
        if (extra == EX_QUEUE_SPAWN)
        {
            this.nQueued++;

            //  Take the oldest queued task to start right away, making room
            //  in the queue...
            Runnable r2 = this.getWork();

            //  A zero-size queue holds nothing to take, so start the request itself...
            if (r2 == null)
            {
                this.nProcessed++;
                return startNow(r, true);
            }

            //  Now queue the received request...
            queueWork(r);

            //  Start the task taken from the queue...
            return startNow(r2, true);
        }

        //  We do not have the needed services indicated in the extra parameter.
        return false;
    }
}

/**
 * Return a Runnable to be executed by the Thread that services this WorkQueue instance.  If
 * no work is ready for processing within this WorkQueue, null is returned.<p>
 *
 * It is very important that implementations return a new Runnable only when invoked again!
 * The implementation of a WorkQueue should spawn a thread that calls this method when idle,
 * then executes the returned Runnable.
 *
 * @return Next Runnable or null to wait.
 */
public Runnable getWork()
{
    synchronized (this.lock)
    {
        Runnable r = null;

        if (this.nPending == 0)
            //  Nothing in the work queue, so return null.
            return null;

        //  Take the task at the head of the queue...
        r = pending[pendingHead];
        // Clearing the slot drops the array's reference to the task.
        pending[pendingHead] = null;
        pendingHead++;
        // Wraps around the ring; with length 4, head 3 becomes 0.
        if(pendingHead == pending.length)
            pendingHead = 0;

        this.nPending--;

        //  Wake a caller blocked waiting for queue space...
        this.lock.notify();
        this.nProcessed++;

        return r;
    }
}

/**
 * Queue the given Runnable.  It will be run in the next available stopped thread handled by
 * this WorkQueue.<p>
 *
 * This implementation uses a circular array -- it does not expand to meet additional space
 * demands.
 *
 * @param r The command to run.
 *
 * @return false if the Runnable cannot be queued, true otherwise.
 */
private boolean queueWork(Runnable r)
{
    // The lock is reentrant, so callers already holding it can call this.
    synchronized (this.lock)
    {
        // Head equals tail both when empty and when full, so the count decides which it is.
        if(this.nPending == pending.length)
            return false;

        pending[pendingTail++] = r;
        if(pendingTail == pending.length)
            pendingTail = 0;

        this.nPending++;

        return true;
    }
}
}
