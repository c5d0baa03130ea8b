package com.dormelio.util;

import com.dormelio.compatibility.CThread;

/**
 * Class used to implement worker threads. This implementation allows
 * the thread priority to be set to any integer value between 1 and 10; values
 * outside that range are clamped to it.
 * 
 * @see WorkerPool
 * @see WorkQueue
 * @see WorkerPool.Worker
 *      <hr>
 */
public class WorkerThread extends CThread
{
    /**
     * Construct a worker thread with normal priority.
     */
    public WorkerThread()
    {
        // NORM_PRIORITY lies within 1 to 10, so the clamp leaves it unchanged.
        this(Thread.NORM_PRIORITY);
    }

    /**
     * Construct a worker thread executing the specified <code>Runnable</code>
     * instance,
     * and with normal priority.
     * 
     * @param target
     *            the <code>Runnable</code> instance executed by this thread
     */
    public WorkerThread(Runnable target)
    {
        // Every constructor ends in initialize, so the clamp applies whichever one is used.
        this(target, Thread.NORM_PRIORITY);
    }

    /**
     * Construct a worker thread executing the specified <code>Runnable</code>
     * instance,
     * and with normal priority.
     * 
     * @param target
     *            the <code>Runnable</code> instance executed by this thread
     * @param name
     *            the name of this thread
     */
    public WorkerThread(Runnable target, String name)
    {
        this(target, name, Thread.NORM_PRIORITY);
    }

    /**
     * Construct a worker thread with the specified thread name and normal
     * priority.
     * 
     * @param name
     *            the name of this thread
     */
    public WorkerThread(String name)
    {
        this(name, Thread.NORM_PRIORITY);
    }

    /**
     * Construct a worker thread in the specified <code>ThreadGroup</code> with
     * normal priority.
     * 
     * @param target
     *            the <code>Runnable</code> instance executed by this thread
     * @param grp
     *            the group this <code>Thread</code> instance belongs to
     * 
     */
    public WorkerThread(ThreadGroup grp, Runnable target)
    {
        this(grp, target, Thread.NORM_PRIORITY);
    }

    /**
     * Construct a worker thread in the specified <code>ThreadGroup</code> with
     * the specified
     * name and normal priority.
     * 
     * @param target
     *            the <code>Runnable</code> instance executed by this thread
     * @param grp
     *            the group this <code>Thread</code> instance belongs to
     * @param name
     *            the name of this thread
     */
    public WorkerThread(ThreadGroup grp, Runnable target, String name)
    {
        this(grp, target, name, Thread.NORM_PRIORITY);
    }

    /**
     * Construct a worker thread in the specified <code>ThreadGroup</code> with
     * the specified
     * thread name and normal priority.
     * 
     * @param grp
     *            the group this <code>Thread</code> instance belongs to
     * @param name
     *            the name of this thread
     */
    public WorkerThread(ThreadGroup grp, String name)
    {
        this(grp, name, Thread.NORM_PRIORITY);
    }

    /**
     * Construct a worker thread with the specified priority.
     * 
     * @param priority
     *            the priority to assign to the new thread; an integer between 1
     *            (low) and 10 (high)
     */
    public WorkerThread(int priority)
    {
        // Uses the superclass's no-argument constructor, then clamps and applies the priority.
        initialize(priority);
    }

    /**
     * Construct a worker thread with the specified priority.
     * 
     * @param target
     *            the <code>Runnable</code> instance executed by this thread
     * @param priority
     *            the priority to assign to the new thread; an integer between 1
     *            (low) and 10 (high)
     */
    public WorkerThread(Runnable target, int priority)
    {
        super(target);
        initialize(priority);
    }

    /**
     * Construct a worker thread with the specified name and priority.
     * 
     * @param target
     *            the <code>Runnable</code> instance executed by this thread
     * @param name
     *            the name of this thread
     * @param priority
     *            the priority to assign to the new thread; an integer between 1
     *            (low) and 10 (high)
     */
    public WorkerThread(Runnable target, String name, int priority)
    {
        super(target, name);
        initialize(priority);
    }

    /**
     * Construct a worker thread with the specified name and priority.
     * 
     * @param name
     *            the name of this thread
     * @param priority
     *            the priority to assign to the new thread; an integer between 1
     *            (low) and 10 (high)
     */
    public WorkerThread(String name, int priority)
    {
        super(name);
        initialize(priority);
    }

    /**
     * Construct a worker thread in the specified <code>ThreadGroup</code> with
     * the specified
     * priority.
     * 
     * @param target
     *            the <code>Runnable</code> instance executed by this thread
     * @param grp
     *            the group this <code>Thread</code> instance belongs to
     * @param priority
     *            the priority to assign to the new thread; an integer between 1
     *            (low) and 10 (high)
     */
    public WorkerThread(ThreadGroup grp, Runnable target, int priority)
    {
        super(grp, target);
        initialize(priority);
    }

    /**
     * Construct a worker thread in the specified <code>ThreadGroup</code> with
     * the specified
     * name and priority.
     * 
     * @param target
     *            the <code>Runnable</code> instance executed by this thread
     * @param grp
     *            the group this <code>Thread</code> instance belongs to
     * @param name
     *            the name of this thread
     * @param priority
     *            the priority to assign to the new thread; an integer between 1
     *            (low) and 10 (high)
     */
    public WorkerThread(ThreadGroup grp, Runnable target, String name, int priority)
    {
        super(grp, target, name);
        initialize(priority);
    }

    /**
     * Construct a worker thread in the specified <code>ThreadGroup</code> with
     * the specified
     * name, stack size and priority.
     * 
     * @param target
     *            the <code>Runnable</code> instance executed by this thread
     * @param grp
     *            the group this <code>Thread</code> instance belongs to
     * @param name
     *            the name of this thread
     * @param stackSize
     *            the amount of virtual address space reserved for the thread
     *            stack, or 0 to reserve the "default" amount of space
     * @param priority
     *            the priority to assign to the new thread; an integer between 1
     *            (low) and 10 (high)
     */
    public WorkerThread(ThreadGroup grp, Runnable target, String name, long stackSize, int priority)
    {
        // A stackSize of 0 asks for the default stack reservation.
        super(grp, target, name, stackSize);
        initialize(priority);
    }

    /**
     * Construct a worker thread in the specified <code>ThreadGroup</code> with
     * the specified
     * thread name and priority.
     * 
     * @param grp
     *            the group this <code>Thread</code> instance belongs to
     * @param name
     *            the name of this thread
     * @param priority
     *            the priority to assign to the new thread; an integer between 1
     *            (low) and 10 (high)
     */
    public WorkerThread(ThreadGroup grp, String name, int priority)
    {
        super(grp, name);
        initialize(priority);
    }

    /**
     * Clamp the specified initial priority to the range 1 to 10 and apply it
     * to this thread.
     * 
     * @param prio
     *            the initial priority
     */
    private void initialize(int prio)
    {
        // Clamps the value into 1 to 10, the range Thread accepts. For example, 15 becomes 10 and
        // 0 becomes 1.
        if (prio > 10)
        {
            prio = 10;
        }
        if (prio < 1)
        {
            prio = 1;
        }

        // Thread.setPriority also caps the value at the thread group's maximum priority, so the
        // applied value can be lower than prio.
        super.setPriority(prio);

        defaultPriority = -1;
    }
}
