package com.dormelio.util;

/**
 * A <code>WorkerPool</code> provides the threads necessary to perform work from
 * a <code>WorkQueue</code>. When <code>Runnable</code> objects are added to the
 * <code>WorkQueue</code>, a thread from the <code>WorkerPool</code> becomes
 * available to run it.<br>
 * <br>
 * This class is thread-safe.
 * <p>
 * Usage example:
 * 
 * <pre>
 * WorkQueue queue = new WorkQueue(&quot;My Queue&quot;, true);
 * WorkerPool pool = new WorkerPool(&quot;My Workers&quot;, queue, 5);
 * pool.setPriority(Thread.MIN_PRIORITY);
 * 
 * queue.startNow(work1); // Run now or not at all
 * 
 * queue.enqueue(work2); // Spawn until pool size or run when freed
 * queue.enqueue(work3);
 * 
 * queue.enqueueCoalesce(work4); // Coalesce work4 and work5
 * queue.enqueueCoalesce(work5);
 * 
 * queue.enqueue(work6);
 * Runnable work = queue.getWork(); // Replace work6 with work7
 * queue.enqueue(work7);
 * 
 * queue.enqueue(work8);
 * if (queue.discard(work8))
 * {
 *     // work8 was discarded before it was run
 * }
 * else
 * {
 *     // work8 is currently being run
 * }
 * </pre>
 * 
 * @see WorkQueue
 *     <hr>
 */
public class WorkerPool
{
    /**
     * Idle time in milliseconds (60 s) that a parked worker waits for a job before it exits.
     */
    public static final long WORKER_TIMEOUT = 60000;
    public static final int DEFAULT_POOL_SIZE = 4;

    /**
     * Guards only wIndex, so naming a new thread never contends with the shared queue lock.
     */
    private Object wLock = new Object();
    private int wIndex = 0;
    private String wName;

    private Worker[] pool = null;
    private WorkQueue queue = null;
    /**
     * Taken from the queue, so pool slots, counters and queue contents all change under one
     * monitor. enqueue relies on this to check for work and park as one step.
     */
    private Object lock = null;
    /**
     * nLive counts started workers, busy or idle. nWorkers counts idle workers parked in slots.
     * nWorkers never exceeds nLive, and nLive passes pool.length only through a forced spawn.
     */
    private int nLive = 0;
    private int nWorkers = 0;
    private ThreadGroup threadGroup = null;
    private boolean shutdown = false;
    private int priority = Thread.NORM_PRIORITY;

    /**
     * Create a new worker pool backed by the specified <code>WorkQueue</code>,
     * with a maximum pool size of <code>4</code>. The workers use the
     * <code>ThreadGroup</code> of the current thread.
     * 
     * @param name
     *            the recommended thread/group name for this pool
     * @param queue
     *            the <code>WorkQueue</code> instance that provides the workers
     *            with <code>Runnable</code> jobs to work on
     */
    public WorkerPool(String name, WorkQueue queue)
    {
        this(name, queue, DEFAULT_POOL_SIZE);
    }

    /**
     * Create a new worker pool backed by the specified <code>WorkQueue</code>,
     * with a maximum pool size of <code>poolSize</code>. The workers use the
     * <code>ThreadGroup</code> of the current thread.
     * 
     * @param name
     *            the recommended thread/group name for this pool
     * @param queue
     *            the <code>WorkQueue</code> instance that provides the workers
     *            with <code>Runnable</code> jobs to work on
     * @param poolSize
     *            the maximum number of worker threads in the pool
     */
    public WorkerPool(String name, WorkQueue queue, int poolSize)
    {
        this(name, queue, poolSize, Thread.currentThread().getThreadGroup());
    }

    /**
     * Create a new worker pool backed by the specified <code>WorkQueue</code>,
     * with a maximum pool size of <code>poolSize</code>. Each
     * <code>Worker</code> instance created in the <code>WorkerPool</code> will
     * use the specified <code>ThreadGroup</code> instance.
     * 
     * @param name
     *            the recommended thread/group name for this pool
     * @param queue
     *            the <code>WorkQueue</code> instance that provides the workers
     *            with <code>Runnable</code> jobs to work on
     * @param poolSize
     *            the maximum number of worker threads in the pool
     * @param grp
     *            the <code>ThreadGroup</code> instance to use for <code>
     *         Worker</code> instances that are created by this
     *            <code>WorkerPool</code>
     */
    public WorkerPool(String name, WorkQueue queue, int poolSize, ThreadGroup grp)
    {
        threadGroup = grp;
        // poolSize caps both idle slots and unforced spawns. With 0, startNow runs work only when
        // spawn is true. A negative size throws NegativeArraySizeException.
        pool = new Worker[poolSize];
        this.queue = queue;
        this.wName = name;
        queue.setWorkerPool(this);
        lock = queue.getLock();
    }

    /**
     * Set the initial scheduling priority of new <code>Worker</code> threads in
     * this pool to <code>pri</code>.
     * 
     * @param pri
     *            priority to assign newly spawned threads; an integer between 1
     *            (low) and 10 (high)
     */
    public void setPriority(int pri)
    {
        priority = pri;
    }

    /**
     * Get the initial scheduling priority given to newly created <code>Worker
     * </code> threads. Threads already existing in the pool will not change
     * priority.
     * 
     * @return the current initial priority for newly created threads in the
     *         pool
     * @see #setPriority(int)
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Set the shutdown flag for this pool and tell all pooled worker threads to
     * shut down. New jobs will not be accepted once the shutdown flag has been
     * set.
     */
    public void shutdown()
    {
        synchronized (lock)
        {
            shutdown = true;
            // Only idle workers in slots are signalled here. Busy workers see the flag in enqueue
            // when their job ends, and then exit.
            for (int i = 0; i < pool.length; i++)
            {
                if (pool[i] != null)
                {
                    pool[i].shutdown();
                }
            }
        }
    }

    /**
     * Run the specified <code>Runnable</code> immediately as long as there is
     * an idle thread in the pool or if there is room to spawn a new thread. If
     * no threads are available and it is not possible to spawn a new thread,
     * the call is returned with a <code>false</code> status.
     * 
     * @param r
     *            the <code>Runnable</code> instance to run
     * @param spawn
     *            <code>true</code> if a new worker should be spawned even if
     *            that exceeds the pool maximum
     * @return <code>true</code> if the job was started
     */
    boolean startNow(Runnable r, boolean spawn)
    {
        Worker w = null;
        boolean doSpawn = false;
        synchronized (lock)
        {
            if (shutdown)
            {
                return false;
            }

            // An idle worker is always reused before a new thread is spawned.
            if (nWorkers != 0)
            {
                for (int i = 0; i < pool.length; i++)
                {
                    if (pool[i] != null)
                    {
                        w = pool[i];
                        // The slot is cleared under the lock, so that worker's own timeout dequeue
                        // fails and it waits for this job instead of exiting.
                        pool[i] = null;
                        nWorkers--;
                        break;
                    }
                }
            }
            else if ((nLive < pool.length) || spawn)
            {
                // nLive is reserved under the lock so concurrent callers cannot overshoot the cap
                // while the thread is built outside it.
                nLive++;
                doSpawn = true;
            }
        }

        if (doSpawn)
        {
            w = new Worker(this);
            // The job is set before start, so the new thread's first waitForWork returns at once.
            w.execute(r);
            w.start();
        }
        else if (w != null)
        {
            w.execute(r);
        }

        // false only when no worker was idle and spawning was not allowed.
        return (w != null);
    }

    /**
     * Look for more work and put the specified <code>Worker</code> on queue to
     * execute subsequent <code>Runnable</code> instances.
     * 
     * @param w
     *            the <code>Worker</code> to put into the queue
     * @return <code>true</code> if this <code>Worker</code> was placed on the
     *         <code>WorkerPool</code> queue
     */
    boolean enqueue(Worker w)
    {
        synchronized (lock)
        {
            // Checked under the shared lock, so a job queued while this worker was finishing is
            // never left behind while the worker parks.
            Runnable r = queue.getWork();
            if (r != null)
            {
                w.execute(r);
                // false here means the job was handed over: the worker keeps running and nLive is
                // unchanged.
                return false;
            }

            if (shutdown || (nWorkers == pool.length))
            {
                // The worker is about to exit, so it leaves the live count.
                nLive--;
                return false;
            }

            for (int i = 0; i < pool.length; i++)
            {
                if (pool[i] == null)
                {
                    pool[i] = w;
                    nWorkers++;
                    // Wakes one thread waiting on the shared lock.
                    lock.notify();
                    return true;
                }
            }

            nLive--;
            return false;
        }
    }

    /**
     * Remove the specified <code>Worker</code> from the pool.
     * 
     * @param w
     *            the <code>Worker</code> to remove
     * @return <code>true</code> if the <code>Worker</code> was removed
     */
    boolean dequeue(Worker w)
    {
        synchronized (lock)
        {
            for (int i = 0; i < pool.length; i++)
            {
                // Fails if startNow has already taken this worker out of its slot; the caller must
                // then wait for the job being handed to it.
                if (pool[i] == w)
                {
                    pool[i] = null;
                    nWorkers--;
                    nLive--;
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Return an appropriate thread name for a <code>Worker</code> attached to
     * this <code>WorkerPool</code>.
     * 
     * @return an appropriate thread name for a <code>Worker</code> attached to
     *         this <code>WorkerPool</code>
     */
    String getWorkerName()
    {
        synchronized (wLock)
        {
            // Names run name-1, name-2, and so on; the prefix increment makes the first index 1.
            return wName + "-" + (++wIndex);
        }
    }

    /**
     * Get the <code>ThreadGroup</code> associated with this
     * <code>WorkerPool</code> and its
     * threads.
     * 
     * @return the <code>ThreadGroup</code> associated with this
     *         <code>WorkerPool</code>
     */
    ThreadGroup getThreadGroup()
    {
        return threadGroup;
    }

    /**
     * A <code>Worker</code> is a thread that runs <code>Runnable</code>
     * instances
     * from an associated <code>WorkQueue</code>. If no work arrives before
     * {@link WorkerPool#WORKER_TIMEOUT} milliseconds has elapsed, the thread
     * terminates.
     * 
     * @see WorkQueue
     */
    public static class Worker extends WorkerThread
    {
        private WorkerPool pool;
        private Runnable run = null;
        private boolean shutdown = false;
        private Object barrier = new Object();

        /**
         * Create a new worker attached to the specified <code>WorkerPool</code>
         * .
         * 
         * @param p
         *            the <code>WorkerPool</code> that owns this <code>Worker
         *         </code>
         */
        public Worker(WorkerPool p)
        {
            // Starts at normal priority; the pool's priority is applied just below.
            super(p.getThreadGroup(), p.getWorkerName(), Thread.NORM_PRIORITY);
            if (UtilDebug.THREAD_POOL.show())
                Debug.message(this, "<init>", //$NON-NLS-1$
                    "Created worker thread " + getName() + "(" //$NON-NLS-1$ //$NON-NLS-2$
                            + System.identityHashCode(this) + ")"); //$NON-NLS-1$
            // Daemon, so idle pool threads do not keep the JVM from exiting.
            setDaemon(true);
            setPriority(p.priority);
            pool = p;
        }

        /**
         * Runnable implementation for <code>Worker</code> threads. This
         * implementation checks for work, runs
         * it, and re-enqueues itself with the <code>WorkerPool</code> to be
         * rerun automatically.
         */
        public void run()
        {
            while (true)
            {
                run = waitForWork(WORKER_TIMEOUT);
                if (run == null)
                {
                    if (pool.dequeue(this))
                    {
                        if (UtilDebug.THREAD_POOL.show())
                            Debug.message(this, "run", //$NON-NLS-1$
                                "Worker thread " + System.identityHashCode(this) //$NON-NLS-1$
                                        + " shutting down on timeout."); //$NON-NLS-1$
                        return;
                    }
                    else
                    {
                        // A failed dequeue means startNow took this worker and is about to call
                        // execute, so wait until that job arrives.
                        while (run == null)
                        {
                            run = waitForWork(WORKER_TIMEOUT);
                        }
                    }
                }

                while (run != null)
                {
                    if (UtilDebug.THREAD_POOL.show())
                        Debug.message(this, "run", //$NON-NLS-1$
                            "Worker thread " + System.identityHashCode(this) //$NON-NLS-1$
                                    + " executing runnable " //$NON-NLS-1$
                                    + run.getClass().toString());
                    try
                    {
                        synchronized (barrier)
                        {
                            run.run();
                        }
                    }
                    catch (Throwable t)
                    {
                        // Catches Throwable so that one failing job cannot end the worker thread.
                        Debug.exception(this, "run", t, true); //$NON-NLS-1$
                    }

                    // Drains queued jobs directly, without returning to the pool between them.
                    run = pool.queue.getWork();
                }

                // false with run set means enqueue handed over a job, so the loop continues. false
                // with run null means the worker was dropped from nLive and must exit.
                if (!pool.enqueue(this))
                {
                    if (run == null)
                    {
                        if (UtilDebug.TIMERS.show())
                        {
                            Debug
                                .message(this, "run", //$NON-NLS-1$
                                    "Worker thread " //$NON-NLS-1$
                                            + System.identityHashCode(this)
                                            + " shutting down on queue full."); //$NON-NLS-1$
                        }
                        return;
                    }
                }
                else if (UtilDebug.TIMERS.show())
                {
                    Debug
                        .message(this, "run", //$NON-NLS-1$
                            "Worker thread " //$NON-NLS-1$
                                    + System.identityHashCode(this)
                                    + " returned to pool."); //$NON-NLS-1$
                }
            }
        }

        /**
         * Set the shutdown flag on this <code>Worker</code> thread. The thread
         * will exit when it is next woken up.
         */
        public void shutdown()
        {
            synchronized (this)
            {
                shutdown = true;
                // Wakes waitForWork so an idle worker sees the flag without waiting out its
                // timeout.
                notify();
            }
        }

        /**
         * Waits for up to <code>delay</code> milliseconds for a
         * <code>Runnable</code> to arrive.
         * 
         * @param delay
         *            the amount of time to wait, in milliseconds
         * @return The job to run or <code>null</code> if no job is
         *         available or this thread has been asked to shut down
         */
        private Runnable waitForWork(long delay)
        {
            long now = System.currentTimeMillis();
            // Absolute deadline, so repeated wakeups do not extend the total wait.
            long timeout = now + delay;
            synchronized (this)
            {
                // The loop absorbs spurious wakeups and interrupts, recomputing the time left from
                // the deadline. For example, a 60000 ms wait woken after 15000 ms waits 45000 ms
                // more.
                while ((run == null) && (delay > 0) && !shutdown)
                {
                    try
                    {
                        wait(delay);
                    }
                    catch (InterruptedException ix)
                    {
                        // Interruption is uninteresting
                    }

                    delay = timeout - System.currentTimeMillis();
                }
            }
            // A pending job is returned even when shutdown is set.
            return run;
        }

        /**
         * Set the next <code>Runnable</code> instance to run in this thread.
         * 
         * @param r
         *            the next <code>Runnable</code> to run in this thread
         */
        public void execute(Runnable r)
        {
            synchronized (this)
            {
                // Uses the same monitor as waitForWork, so the job and its notify cannot fall
                // between that method's check and its wait.
                run = r;
                notify();
            }
        }
    }
}
