package com.dormelio.util;

/**
 * A source of work for a {@link WorkerPool}. Subclasses decide how work
 * handed to {@link #execute(Runnable)} is queued; the pool's workers take it
 * with {@link #getWork()}. The queue and its pool share one lock.
 */
public abstract class WorkQueue
{
    /** The lock shared by this queue and its worker pool */
    protected Object lock = new Object();

    /** Number of tasks accepted */
    protected int nQueued = 0;

    /** Number of tasks handed to workers */
    protected int nProcessed = 0;

    /** The pool that runs this queue's work */
    private WorkerPool pool = null;

    /**
     * Sets the pool that runs this queue's work.
     */
    public void setWorkerPool(WorkerPool pool)
    {
        this.pool = pool;
    }

    /**
     * The lock shared by this queue and its worker pool.
     */
    public Object getLock()
    {
        return lock;
    }

    /**
     * Starts a task at once on a worker of the pool.
     *
     * @param r the task.
     * @param spawn <code>true</code> to start a new worker even beyond the pool size.
     * @return <code>true</code> if the task was started; <code>false</code>
     *         if no worker was free or no pool is set.
     */
    protected boolean startNow(Runnable r, boolean spawn)
    {
        WorkerPool p = pool;

        if (p == null)
            return false;

        return p.startNow(r, spawn);
    }

    /**
     * The next task to run, or <code>null</code> if there is none.
     */
    public abstract Runnable getWork();

    /**
     * Accepts a task.
     *
     * @return <code>true</code> if the task was started or queued.
     */
    public abstract boolean execute(Runnable r);
}
