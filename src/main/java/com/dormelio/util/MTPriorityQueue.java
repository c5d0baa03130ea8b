package com.dormelio.util;

/**
 * This class implements a generic multi-threaded priority queue with a
 * processing thread pool.  Items are processed in priority order.
 * Items can be delayed arbitrarily using a scheduler.
 *
 * @see  PriorityDeadlineQueue
 * @see  PriorityScheduler
 */

public class MTPriorityQueue
{
  /** Constants  */
  private static final long DFT_PRI_INC = 2000000000000L;

  public static final long DONT_WAIT = -1;

  public static final long WAIT_FOREVER = 0;

  public static final long ABORT_IF_BUSY = -2;

  /** Default queue name.  */
  public static final String DEFAULT_NAME = "PriorityQueue";

  /** Data members  */
  private QueuedProcessor processor = null;

  private PriorityScheduler scheduler = null;

  private PriorityDeadlineQueue queue = null;

  private ProcessingThread [] threadPool = null;

  private int poolSize = 0;
  private volatile int threadPriority = Thread.NORM_PRIORITY;
  private long threadStackSize = 0;
  private ThreadGroup group = null;
  private String name = null;
  private boolean daemon = false;

  private byte priorityLimit = 0;
  private byte priorityDefault = 0;
  private long priorityInc = DFT_PRI_INC;

  private volatile boolean running = false;
  private volatile boolean shutdown = false;
  private volatile boolean enabled = true;
  private volatile boolean restartable = false;

  private Runnable idle = null;
  private boolean isIdle = true;
  private long timeBecameIdle = 0;
  private long lastIdleTime = 0;
  private volatile long idleInterval = 5000L;
  private volatile boolean idleWhenDelayed = false;


  //----------------------------------------------------------------------
//=======================================================================
  //
  //  Constructors
  //
  //=======================================================================


  /**
     * MTPriorityQueue Constructor (optional scheduler, single threaded, unnamed)
     *
     * @param  proc  a processor for the queued items
   */

  public MTPriorityQueue(QueuedProcessor proc)
  {
    this(DEFAULT_NAME, proc, null, 1);
  }

  /**
     * MTPriorityQueue Constructor (optional scheduler, multi threaded, unnamed)
     *
     * @param  proc  a processor for the queued items
     * @param  nThreads  number of threads in the processing thread pool
   */

  public MTPriorityQueue(QueuedProcessor proc, int nThreads)
  {
    this(DEFAULT_NAME, proc, null, nThreads);
  }

  /**
     * MTPriorityQueue Constructor (optional scheduler, single threaded, unnamed)
     *
     * @param  proc  a processor for the queued items
     * @param  sched  a scheduler for the queued items, or null
   */

  public MTPriorityQueue(QueuedProcessor proc, PriorityScheduler sched)
  {
    this(DEFAULT_NAME, proc, sched, 1);
  }

  /**
     * MTPriorityQueue Constructor (optional scheduler, multi threaded, unnamed)
     *
     * @param  proc  a processor for the queued items
     * @param  sched  a scheduler for the queued items, or null
     * @param  nThreads  number of threads in the processing thread pool
   */

  public MTPriorityQueue(QueuedProcessor proc, PriorityScheduler sched,
    int nThreads)
  {
    this(DEFAULT_NAME, proc, sched, nThreads);
  }

  /**
     * MTPriorityQueue Constructor (optional scheduler, single threaded, named)
     *
     * @param  nm  the thread pool name
     * @param  proc  a processor for the queued items
   */

  public MTPriorityQueue(String nm, QueuedProcessor proc)
  {
    this(nm, proc, null, 1);
  }

  /**
     * MTPriorityQueue Constructor (optional scheduler, multi threaded, named)
     *
     * @param  nm  the thread pool name
     * @param  proc  a processor for the queued items
     * @param  nThreads  number of threads in the processing thread pool
   */

  public MTPriorityQueue(String nm, QueuedProcessor proc, int nThreads)
  {
    this(nm, proc, null, nThreads);
  }

  /**
     * MTPriorityQueue Constructor (optional scheduler, single threaded, named)
     *
     * @param  nm  the thread pool name
     * @param  proc  a processor for the queued items
     * @param  sched  a scheduler for the queued items, or null
   */

  public MTPriorityQueue(String nm, QueuedProcessor proc,
    PriorityScheduler sched)
  {
    this(nm, proc, sched, 1);
  }

  /**
     * MTPriorityQueue Constructor (optional scheduler, multi threaded, named)
     *
     * @param  nm  the thread pool name
     * @param  proc  a processor for the queued items
     * @param  sched  a scheduler for the queued items, or null
     * @param  nThreads  number of threads in the processing thread pool
   */

  public MTPriorityQueue(String nm, QueuedProcessor proc,
    PriorityScheduler sched, int nThreads)
  {
    name = nm;
    processor = proc;
    scheduler = sched;
    poolSize = nThreads;
  }

  /**
     * Set to control whether processing threads will be started as daemon threads
     *
     * @param  on  if true, made daemon
   */

  public void setDaemon(boolean on)
  {
    // The daemon flag is applied only when threads are created. Changing it after the pool exists
    // would have no effect, so the call is refused.
    if (threadPool != null)
      throw new IllegalThreadStateException("Processing thread pool has been started.");

    daemon = on;
  }

  /**
     * Check if daemon.  By default, not.
   */

  public boolean isDaemon()
  {
    return daemon;
  }

  /**
     * Check if restartable.  If so, the processing threads are
     * restarted when new items arrive after the queue has stopped.
   */

  public boolean isRestartable()
  {
    return restartable;
  }

  /**
     * Set to control whether queue can be resumed
     *
     * @param  on  if true, allowed
   */

  public void setRestartable(boolean on)
  {
    restartable = on;
  }

  /**
     * Get the processor for this queue
   */

  public QueuedProcessor getProcessor()
  {
    return processor;
  }

  /**
     * Get the scheduler for this queue
   */

  public PriorityScheduler getScheduler()
  {
    return scheduler;
  }

  /**
     * Set the thread group
     *
     * @param  grp  the thread group
   */

  public void setThreadGroup(ThreadGroup grp)
  {
    group = grp;
  }

  /**
     * Get the thread pool thread priority
   */

  public int getThreadPriority()
  {
    return threadPriority;
  }

  /**
     * Set the thread priority for this queue's processing threads.
     * Defaults to Thread.NORM_PRIORITY.  Can be changed at any time.
     *
     * @param  priority  the thread priority
   */

  public void setThreadPriority(int priority)
  {
    threadPriority = priority;
  }

  /**
     * Get the thread pool thread stack size
   */

  public int getThreadStackSize()
  {
    return (int)threadStackSize;
  }

  /**
     * Set the thread stack size.  Defaults to 0.  This is a hint to some
     * Java implementations which allow the stack size to be set.  On other
     * Java implementations, it is ignored.
     *
     * @param  size  the stack size
   */

  public void setThreadStackSize(int size)
  {
    threadStackSize = size;
  }

  /**
     * Set the maximum priority
     *
     * @param  lim  the new limit
     * @exception  IllegalStateException  the queue has already been started
   */

  public void setPriorityRange(byte lim)
  {
    // The limit is handed to the queue when it is created, so it cannot change afterwards.
    if (queue != null)
      throw new IllegalStateException(
        "MTPriorityQueue priority range must be set before any data is processed");

    priorityLimit = lim;
  }

  /**
     * Get the maximum priority
   */

  public byte getPriorityRange()
  {
    return priorityLimit;
  }

  /**
     * Set the default priority
     *
     * @param  dft  the new default priority
     * @exception  IllegalArgumentException  range invalid
   */

  public void setDefaultPriority(byte dft)
  {
    if (dft < 0)
    {
      throw new IllegalArgumentException("Default priority "+dft+" is less than 0");
    }

    // Checked against the current limit, so setPriorityRange() must come before this call. With
    // the default limit of 0, only 0 is accepted.
    if (dft > priorityLimit)
    {
      throw new IllegalArgumentException("Default priority "+dft+
        " is greater than the max of "+priorityLimit);
    }

    priorityDefault = dft;
  }

  /**
     * Get the default priority
   */

  public byte getDefaultPriority()
  {
    return priorityDefault;
  }

  /**
     * Get the priority increment interval
   */

  public long getPriorityIncrementInterval()
  {
    return priorityInc;
  }

  /**
     * Set the priority increment interval (in msecs.)
     *
     * @param  msecs  interval.  zero disables priority incrementing.
   */

  public void setPriorityIncrementInterval(long msecs)
  {
    priorityInc = msecs;
    // Unlike the range, the interval reaches an existing queue as well, so it can change at any
    // time.
    if (queue != null)
      queue.setPriorityIncrementInterval(msecs);
  }

  /**
     * Set up an idle task. The task will be run at most once per
     * idle interval whenever no items remain in the queue.
     *
     * @param  task  the task to be run.  May be null.
   */

  public void setIdleTask(Runnable task)
  {
    Debug.lockEnter(this, "setidleTask", null, this);
    synchronized (this)
    {
      idle = task;
      if (!enabled)
        return;
      if (idle == null)
        return;

      // Starting the threads lets the idle task run even before any item has been queued.
      checkQueue();
      startThreads();

      // Wakes a waiting thread so it recalculates its idle timing with the new task.
      this.notify();
    }
    Debug.lockLeave(this, "setidleTask", null, this);
  }

  /**
     * Get idle task
   */

  public Runnable getIdleTask()
  {
    return idle;
  }

  /**
     * Set the idle interval. The idle task will be run at most once per
     * idle interval whenever no items remain in the queue.
     *
     * @param  interval  how often to run the idle task, in msecs
   */

  public void setIdleInterval(long interval)
  {
    // The field is written first; the lock is taken only to wake a thread when an idle task
    // exists, so that the new interval takes effect now.
    idleInterval = interval;
    if (idle != null)
    {
      Debug.lockEnter(this, "setIdleInterval", null, this);
      synchronized (this)
      {
        if (!enabled)
          return;
        if (idle == null)
          return;

        checkQueue();
        startThreads();

        this.notify();
      }
      Debug.lockLeave(this, "setIdleInterval", null, this);
    }
  }

  /**
     * Get idle interval.
   */

  public long getIdleInterval()
  {
    return idleInterval;
  }

  /**
     * Get elapsed idle time.  If not currently idle, returns 0.
   */

  public long getIdleTime()
  {
    long t0 = timeBecameIdle;
    // A value of 0 means not idle since processing last began, because processing resets it to 0.
    // Copying it to a local keeps the check and the subtraction using the same value.
    if (isIdle && t0 >= 1)
      return (System.currentTimeMillis() - t0);

    return 0;
  }

  /**
     * If true, run idle task whenever no items are available for
     * processing, even though the queue is not empty (but all items
     * are delayed.)
     *
     * @param  whenDelayed  true to set, false to disable
   */

  public void setIdleWhenDelayed(boolean whenDelayed)
  {
    idleWhenDelayed = whenDelayed;
  }

  /**
     * If true, the idle task will be run whenever no items are
     * available for processing, even though the queue is not empty
     * (but all items are delayed).
   */

  public boolean isIdleWhenDelayed()
  {
    return idleWhenDelayed;
  }

  /**
     * Check to see if this thread belongs to this queue's processing thread
     * pool.  Returns true if it is a processing thread.
   */

  public boolean isProcessingThread()
  {
    // Copied to a local so the loop walks one array even if startThreads() replaces the field
    // meanwhile.
    ProcessingThread [] pool = threadPool;
    if (pool == null)
      return false;

    for (int ix = 0; ix < pool.length; ix++)
    {
      if (pool[ix] == Thread.currentThread())
        return true;
    }

    return false;
  }

  /**
     * Enable or disable a queue.  This is intended as an alternative to
     * stopping and restarting.  The queue does not have to be running.
     * The enable and disable operations preserve the current state of the
     * queue, including running state, and existing items.  Disabled queues
     * simply reject any new data items.
     *
     * @param  isEnabled  if true, enable; if false, disable
   */

  public void setEnabled(boolean isEnabled)
  {
    enabled = isEnabled;
  }

  /**
     * Return true if this queue is enabled
   */

  public boolean isEnabled()
  {
    return enabled;
  }

  /**
     * Set module context for a given processing thread.  If the current
     * thread is not a processing thread in this queue's thread pool, a
     * RuntimeException is thrown.
     *
     * @param  data  the context.  May be any object.
   */

  public void setContext(Object data)
  {
    ProcessingThread [] pool = threadPool;
    if (pool != null)
    {
      for (int ix = 0; ix < pool.length; ix++)
      {
        ProcessingThread pt = pool[ix];
        if (pt == Thread.currentThread())
        {
          pt.setContext(data);
          return;
        }
      }
    }
    // Reached when no pool exists or when the caller is not one of its threads.
    throw new RuntimeException("Not processing thread");
  }

  /**
     * Return true if any of this queue's processing threads is alive
     * right now.  This is a system state snapshot -- the result may be
     * different a nanosecond from now.
   */

  public boolean isProcessing()
  {
    ProcessingThread [] pool = threadPool;
    if (pool == null)
      return false;

    for (int ix = 0; ix < pool.length; ix++)
    {
      ProcessingThread pt = pool[ix];
      if (pt != null && pt.isAlive())
        return true;
    }

    return false;
  }

  /**
     * Return true if the queue is not in the idle state.
   */

  public boolean isBusy()
  {
    return !isIdle;
  }

  /**
     * Queue the given data item using the default priority level.  Starts the
     * processing threads if needed.
     *
     * @param  o  the data item
   */

  public boolean process(Object o)
  {
    return process(o, priorityDefault);
  }

  /**
     * Queue the given data item using the specified priority level.  Starts
     * the processing threads if needed.
     *
     * @param  o  the data item
     * @param  priority  the priority level (0 <= priority <= MaxPriority)
   */

  public boolean process(Object o, byte priority)
  {
    // Items are refused once a draining stop has begun or while the queue is disabled. A false
    // return means the item was not queued.
    if (shutdown)
      return false;

    if (!enabled)
      return false;

    // Out-of-range priorities are clamped rather than rejected. With a limit of 5, a priority of 9
    // is queued at 5 and -3 at 0.
    if (priority < 0)
      priority = 0;

    if (priority > priorityLimit)
      priority = priorityLimit;

    Debug.lockEnter(this, "process", null, this);
    synchronized (this)
    {
      if (queue == null)
        checkQueue();

      queue.put(priority, o);

      // Threads start on the first item. After a stop, they start again only if the queue is
      // restartable.
      if (threadPool == null || (!running && restartable))
        startThreads();

      // One waiting thread is enough to pick up the single item just queued.
      this.notify();
    }
    Debug.lockLeave(this, "process", null, this);

    return true;
  }

  /**
     * Remove all items in the queue that match the given object.
     *
     * @param  o  the data item
   */

  public void remove(Object o)
  {
    PriorityDeadlineQueue q = queue;
    if (q != null)
      q.remove(o);
  }

  /**
     * Check if an item is present in the queue.
     *
     * @param  o  the data item
   */

  public boolean contains(Object o)
  {
    PriorityDeadlineQueue q = queue;
    if (q == null)
      return false;

    return q.contains(o);
  }

//----------------------------------------------------------------------
//=======================================================================
  //
  //  Internal Support
  //
  //=======================================================================


  /**
     * Return the highest-priority item that is allowed to be processed.
     * If the queue is empty, blocks until new data arrives.  The item
     * returned is removed from the queue.
   */

  private Object get()
  {
    Object next = null;
    long now = System.currentTimeMillis();

    while (next == null && running)
    {
      final int q = -1;
      byte priority = priorityDefault;
      long delay = -1;
      Object candidate = null;
      int oldClock = 0;

      Debug.lockEnter(this, "get", null, this);
      try
      {
        synchronized (this)
        {
          if (scheduler == null)
          {
            // Without a scheduler, nothing can delay an item, so the head is removed in the same
            // locked step as it is read.
            candidate = queue.getFirst(true);
            if (candidate != null)
              return candidate;
            else
              oldClock = queue.getChangeClock();
          }
          else
          {
            now = System.currentTimeMillis();
            // With a scheduler, the head is only peeked here; it is removed after the scheduler
            // reports no delay.
            candidate = queue.getFirst(false);
            priority = queue.getEffectivePriority(now);
            oldClock = queue.getChangeClock();
          }
        }
      }
      finally
      {
        Debug.lockLeave(this, "get", null, this);
      }

      if (candidate != null)
      {
        delay = scheduler.getProcessDelay(priority, candidate, now);
        if (delay <= 0)
        {
          Debug.lockEnter(this, "get", null, this);
          try
          {
            synchronized (this)
            {
              // Between peeking and removing, the lock was released while the scheduler decided
              // the delay. If the change clock moved in that time, the candidate may no longer be
              // the head, so the loop looks again instead of removing an item it did not inspect.
              if (queue.getChangeClock() != oldClock)
                continue;  // queue changed meanwhile; look again
              // Removes the same item that was peeked, which holds only because the clock check
              // above proved the queue unchanged.
              queue.getFirst(true);
            }
          }
          finally
          {
            Debug.lockLeave(this, "get", null, this);
          }
          return candidate;
        }

        idleNotify();

        if (isIdle && idleWhenDelayed && idle != null)
        {
          // The target is fixed before the idle task runs, so time spent in the task counts
          // against the delay. With a 3000 ms delay, a task taking 1000 ms and an idle delay of
          // 5000 ms, the wait becomes min(2000, 5000) = 2000 ms.
          final long target = (System.currentTimeMillis() + delay);
          final long idleDelay = runIdleTask(false);
          delay = (target - System.currentTimeMillis());
          delay = Math.min(delay, idleDelay);
        }

        try
        {
          Debug.lockEnter(this, "get", null, this);
          synchronized (this)
          {
            // Waits only while the queue is unchanged since the snapshot. A change made while the
            // lock was released would otherwise be slept through until the timeout.
            if (delay > 0)
              if (queue.getChangeClock() == oldClock)
                wait(delay);
          }
          Debug.lockLeave(this, "get", null, this);
        }
        catch (InterruptedException ex)
        {
          continue;
        }
      }
      else
      {
        // nothing available...
        if (shutdown)
        {
          // shutting down, and all data was processed...
          runIdleTask(true);
          // Draining has finished. Clearing running under the lock and waking every waiter lets
          // all other processing threads leave their loops and makes get() return null.
          synchronized (this)
          {
            running = false;
            notifyAll();
          }
        }
        else if (idle != null)
        {
          // setup idle whenever queue is empty...
          idleNotify();
          final long idleDelay = runIdleTask(false);
          try
          {
            Debug.lockEnter(this, "get", null, this);
            synchronized (this)
            {
              if (queue.getChangeClock() == oldClock)
                wait(idleDelay);
            }
            Debug.lockLeave(this, "get", null, this);
          }
          catch (InterruptedException ex)
          {
            continue;
          }
        }
        else
        {
          idleNotify();
          try
          {
            Debug.lockEnter(this, "get", null, this);
            synchronized (this)
            {
              // With no idle task, threads still wake every two minutes to recheck. An interrupt
              // here just restarts the loop.
              if (queue.getChangeClock() == oldClock)
                wait(2 * 60 * 1000);
            }
            Debug.lockLeave(this, "get", null, this);
          }
          catch (InterruptedException ex)
          {
          }
        }
      }
    }

    // get() returns null only when the queue has stopped running; otherwise it keeps looping until
    // it can return an item.
    if (!running)
      return null;

    return next;
  }

  /**
     * Start the processing threads if they are not already running.
   */

  public void start()
  {
    Debug.lockEnter(this, "start", null, this);
    synchronized (this)
    {
      if (running)
        return;

      checkQueue();
      startThreads();

      this.notify();
    }
    Debug.lockLeave(this, "start", null, this);
  }

  /**
     * Start the processing thread pool.  Threads will not be restarted
     * if they are already running.  Assumes that synchronization is already
     * taken care of.
   */

  private void startThreads()
  {
    // Must be called holding this object's lock. The pool array is replaced only when missing or
    // when its length no longer matches poolSize.
    if (threadPool == null || threadPool.length != poolSize)
      threadPool = new ProcessingThread[poolSize];

    // Set before any thread starts, so a new thread's run loop sees running as true from the
    // start.
    running = true;
    for (int ix = 0 ; ix < threadPool.length; ++ix)
    {
      // Live threads are kept and dead ones are replaced, so a restart only fills empty slots.
      if (threadPool[ix] != null)
      {
        if (threadPool[ix].isAlive())
          continue;

        threadPool[ix] = null;
      }

      ProcessingThreadBody body = new ProcessingThreadBody(ix);
      ProcessingThread t = createProcessingThread(group, body, name, ix);
      if (daemon)
        t.setDaemon(true);
      t.start();

      threadPool[ix] = t;
    }
  }

  /**
     * Setup the queue if needed.
   */

  private void checkQueue()
  {
    if (queue == null)
    {
      // The priority limit and increment are fixed into the queue here. This is why
      // setPriorityRange() is refused once the queue exists.
      queue = new PriorityDeadlineQueue(priorityLimit, priorityInc);
      // Routes items the queue discards to the processor, so it gets to handle each one that is
      // dropped.
      queue.setDiscardHook(new PriorityDeadlineQueue.DiscardHook() {
          public void itemDiscarded(Object o)
          {
            processor.discard(o);
          }
        });
    }
  }

  /**
     * Tell the processing threads to stop immediately.  If a thread is
     * currently processing some data, it is allowed to complete its current
     * task.
   */

  public void stop()
  {
    stop(false);
  }

  /**
     * Stop if threads are not already busy.  Returns true if stopped.
   */

  public boolean stopIfIdle()
  {
    stop(false, ABORT_IF_BUSY);
    // Reports the running flag after the attempt. The call was refused whenever the queue was busy
    // or still held items.
    return !running;
  }

  /**
     * Tell the processing threads to stop, optionally draining the queue
     * first.  When draining, this call blocks until the queue has been
     * drained.  If the calling thread is a processing thread, this call
     * does not wait.
     *
     * @param  drain  if true, drain the queue first then stop
   */

  public void stop(boolean drain)
  {
    if (drain)
      stop (drain, WAIT_FOREVER);
    else
      stop(drain, DONT_WAIT);
  }

  /**
     * Tell the processing threads to stop, optionally draining the queue
     * first.  When draining, this call optionally waits to let the
     * queue drain.  If the calling thread is a processing thread, this
     * call does not wait.
     *
     * @param  drain  if true, drain the queue first then stop
     * @param  waitFor  how long to wait (in mSec).  If WAIT_FOREVER, the
     *   caller will wait until the queue is empty and the threads are
     *   stopped.  If DONT_WAIT, don't wait; start stopping and then return.
     */

  public void stop(boolean drain, long waitFor)
  {
    if (!drain)
    {
      Debug.lockEnter(this, "stop", null, this);
      try
      {
        synchronized(this)
        {
          // Stops only if no thread is busy, the queue exists and it holds no items. Otherwise it
          // returns without changing anything.
          if (waitFor == ABORT_IF_BUSY)
          {
            if (!isIdle)
              return;
            if (queue == null)
              return;
            if (!queue.isEmpty())
              return;
          }

          // A non-draining stop discards waiting items. Threads finish whatever item they are
          // processing and then exit because running is false.
          clear();
          running = false;
        }
      }
      finally
      {
        Debug.lockLeave(this, "stop", null, this);
      }
    }
    else
      shutdown = true;

    // if we are a processing thread, we can't stop ourselves or wait for
    // that thread to die.
    if (isProcessingThread())
      return;

    final long target = (System.currentTimeMillis() + waitFor);
    ProcessingThread[] pool = null;
    Debug.lockEnter(this, "stop", null, this);
    synchronized(this)
    {
      pool = threadPool;
      // Wakes threads blocked in get() so they notice the stop or shutdown at once instead of
      // waiting out their timeout.
      this.notifyAll();
    }
    Debug.lockLeave(this, "stop", null, this);

    if (pool == null)
      return;

    boolean waiting = true;
    while (waiting)
    {
      // WAIT_FOREVER is 0, which Thread.join also takes to mean no time limit, so the two branches
      // below can share the same constants.
      if (waitFor == DONT_WAIT)
        waiting = false;
      else if (waitFor == WAIT_FOREVER)
      {
        // An interrupted join repeats the whole pass, so the caller returns only after every
        // thread has ended.
        waiting = false;
        for (int ix = 0; ix < pool.length; ++ix)
        {
          try
          {
            if (pool[ix] != null)
              pool[ix].join();
          }
          catch (InterruptedException ex)
          {
            // keep trying to join all threads
            waiting = true;
          }
          catch (Exception ex)
          {
            waiting = true;
            pool[ix] = null;
          }
        }
      }
      else
      {
        // The time left is recomputed after each join so the total wait stays within waitFor. With
        // 3000 ms given and the first join taking 2500 ms, the next thread gets 500 ms.
        long delay = (target - System.currentTimeMillis());

        waiting = false;
        for (int ix = 0; ix < pool.length && delay > 0; ++ix)
        {
          try
          {
            if (pool[ix] != null)
              pool[ix].join(delay);
          }
          catch (InterruptedException ex)
          {
            // keep trying to join all threads
            waiting = true;
          }
          catch (Exception ex)
          {
            waiting = true;
            pool[ix] = null;
          }
          delay = (target - System.currentTimeMillis());
        }
      }
    }
  }

  /**
     * Tell the processing threads to stop, optionally draining only
     * those items above a given priority, then blocking until the
     * drain is completed.  Items above the given priority (but only
     * the first item of an equal-priority group) are retained.  All
     * other items in the queue are dropped.
     *
     * @param  minPriority  the queue drains down to this priority
   */

  public void stop(byte minPriority)
  {
    stop(minPriority, WAIT_FOREVER);
  }

  /**
     * Tell the processing threads to stop, optionally draining only
     * those items above a given priority, then maybe waiting.
     * Items above the given priority (but only the first item of an
     * equal-priority group) are retained.  All other items in the
     * queue are dropped.
     *
     * @param  minPriority  the queue drains down to this priority
     * @param  waitFor  how long to wait (in mSec).  If WAIT_FOREVER, the
     *   caller will wait until the queue is empty and the threads are
     *   stopped.  If DONT_WAIT, don't wait; start stopping and then return.
   */

  public void stop(byte minPriority, long waitFor)
  {
    Debug.lockEnter(this, "stop", null, this);
    synchronized (this)
    {
      // Priority-limited clearing happens before the draining stop, so only the retained items are
      // processed before the threads exit.
      if (queue != null)
        queue.clear(minPriority);
    }
    Debug.lockLeave(this, "stop", null, this);
    stop(true, waitFor);
  }

  /**
     * Discard all waiting items.  Processing threads are not affected.
     * Any data currently being processed is not affected.
   */

  public void clear()
  {
    Debug.lockEnter(this, "clear", null, this);
    synchronized (this)
    {
      if (queue != null)
        queue.clear();
    }
    Debug.lockLeave(this, "clear", null, this);
  }

  /**
     * Discard all waiting items.  Processing threads are forced out of
     * their current tasks, if they are still active.
   */

  public void clearAndInterrupt()
  {
    Debug.lockEnter(this, "clear", null, this);
    synchronized (this)
    {
      if (queue != null)
        queue.clear();

      if (threadPool != null)
      {
        for (int ix = 0; ix < threadPool.length; ++ix)
        {
          // Only threads currently processing an item are interrupted. The flag is cleared before
          // each new item is processed.
          if (threadPool[ix] != null && threadPool[ix].isActive())
            threadPool[ix].interrupt();
        }
      }
    }
    Debug.lockLeave(this, "clear", null, this);
  }

  /**
     * Return true if the queue is empty
   */

  public boolean isEmpty()
  {
    PriorityDeadlineQueue q = queue;
    if (q == null)
      return true;

    return queue.isEmpty();
  }

  /**
     * Dump the entire state of this queue.  Expensive, very detailed dump.
     * Intended for debugging and problem diagnosis.
   */

  public void dumpStatus()
  {
    StringBuffer result = new StringBuffer(4096);

    Debug.lockEnter(this, "dumpStatus", null, this);
    synchronized(this)
    {
      result.append(toString()+"\n");

      result.append("Queues:  ");
      result.append(String.valueOf(queue));

      result.append("\nThread Pool:\n");
      if (threadPool != null)
      {
        for (int ix = 0; ix < threadPool.length; ++ix)
        {
          result.append("  "+ix+": "+threadPool[ix]+"\n");
        }
      }
    }
    Debug.lockLeave(this, "dumpStatus", null, this);

    Debug.message(this, "dumpStatus", result.toString());
  }

  /**
     * Print out a big message including most of the state of this
     * object.  Not quite so expensive as dumpStatus(), but you can
     * see if the queue is running or stopped, active or empty, etc.
     * Also not quite so intended for debugging and problem diagnosis.
   */

  @Override
  public String toString()
  {
    final long t = System.currentTimeMillis();
    return(super.toString()+" "+name+" proc="+processor+" sched="+scheduler+
           " idle="+idle+" idleInterval="+idleInterval+
           (idleWhenDelayed ? " idleWhenDelayed" : "")+
           " sinceIdleTask="+(t - lastIdleTime)+
           " prio="+threadPriority+" #threads="+poolSize+" tgrp="+group+
           " pool=["+getPoolStatus()+"]"+
           (isIdle ? " idle for "+(t - timeBecameIdle) : "")+
           (running ? " running" : " stopped")+
           (shutdown ? " shutdown" : ""));
  }

  /**
     * Describe the status of each thread in the pool.
   */

  private String getPoolStatus()
  {
    ProcessingThread [] pool = threadPool;
    if (pool == null)
      return "<<null>>";

    StringBuffer result = new StringBuffer(256);
    for (int ix = 0; ix < pool.length; ++ix)
    {
      if (ix > 0)
        result.append(',');
      final ProcessingThread cur = pool[ix];
      result.append(cur);
    }
    return result.toString();
  }

  /**
     * Create a processing thread.
     *
     * @param  grp  thread group
     * @param  body  the thread
     * @param  baseName  base name for the new thread
     * @param  idx  the 0-based thread number
   */

  private ProcessingThread createProcessingThread(ThreadGroup grp,
    ProcessingThreadBody body, String baseName, int idx)
  {
    // A stack size is passed only when the platform supports it and a positive size was set.
    // Otherwise the size hint is dropped.
    if (ProcessingThread.SUPPORTS_STACK_SIZE && threadStackSize > 0)
    {
      // Thread names are 1-based: slot 0 becomes "name #1".
      return new ProcessingThread(this, grp, body,
        baseName+" #"+(idx + 1), threadStackSize);
    }
    else
    {
      return new ProcessingThread(this, grp, body,
        baseName+" #"+(idx + 1));
    }
  }

  /**
     * Internal class to represent a processing thread within the pool,
     * and to contain all that thread's threadlocal data, and other
     * related data.
   */

  private static class ProcessingThread extends WorkerThread
  {
    ProcessingThreadBody body = null;

    private ProcessingThread(MTPriorityQueue owner, ThreadGroup grp,
      ProcessingThreadBody body, String name)
    {
      // The thread starts at the queue's priority as it stands when the thread is created. Later
      // changes are applied by the run loop.
      super(grp, body, name, owner.threadPriority);
      this.body = body;
    }

    private ProcessingThread(MTPriorityQueue owner, ThreadGroup grp,
      ProcessingThreadBody body, String name, long stack)
    {
      super(grp, body, name, stack, owner.threadPriority);
      this.body = body;
    }

    /**
       * Return true if this thread is idle
     */

    public boolean isIdle()
    {
      return body == null ? true : body.idle;
    }

    /**
       * Set the idle state for this processing thread
     */

    public void setIdle(boolean idle)
    {
      // Only called from idleNotify() on the current processing thread, whose body is always set.
      body.idle = idle;
    }

    /**
       * Return true if this thread is active (processing).
     */

    public boolean isActive()
    {
      return body == null ? false : body.active;
    }

    /**
       * Return the processing thread context.  Thread context is attached
       * to the processing thread, not some specific item being processed.
     */

    public Object getContext()
    {
      return body == null ? null : body.context;
    }

    /**
       * Set module context
     */

    public void setContext(Object ctx)
    {
      body.context = ctx;
    }

    /**
       * Slot number of this thread within the pool (0 <= slot < poolSize)
     */

    int getSlotNum()
    {
      return body == null ? -1 : body.slot;
    }

    @Override
    public String toString()
    {
      return(super.toString()+" slot="+getSlotNum()+" context="+getContext()+
             (isIdle() ? " idle" : "")+
             (isActive() ? " active" : "")+
             (isInterrupted() ? " interrupted" : "")+
             (!isAlive() ? " *** DEAD ***" : ""));
    }
  } /* End of ProcessingThread inner class */

  /**
     * Internal class to represent a processing thread within the pool,
     * and to contain all that thread's threadlocal data
   */

  private class ProcessingThreadBody implements Runnable
  {
    volatile boolean active = false;
    volatile boolean idle = false;

    //
    //  Threadlocal data
    //

    /** Slot number of this thread within the pool  */
    int slot = -1;

    /** Per-processing-thread context object  */
    volatile Object context = null;

    ProcessingThreadBody (int slot)
    {
      this.slot = slot;
    }

    @Override
    public String toString()
    {
      return(super.toString()+" thread: "+Thread.currentThread().toString());
    }

    public void run()
    {
      int tp = Thread.currentThread().getPriority();
      Debug.lockEnter(this, "run", null, MTPriorityQueue.this);
      // The empty block holds a new thread until the thread that ran startThreads() under this
      // lock has stored it in its pool slot. The exit code below relies on pool[slot] identifying
      // this thread.
      synchronized (MTPriorityQueue.this)
      {
      }
      Debug.lockLeave(this, "run", null, MTPriorityQueue.this);
      Object o = null;

      try
      {
        while (running)
        {
          // Priority changes are picked up between items, so setThreadPriority() reaches threads
          // that are already running.
          if (tp != threadPriority)
          {
            try
            {
              Thread.currentThread().setPriority(threadPriority);
              tp = threadPriority;
            }
            catch (Throwable t)
            {
              // the priority could not be changed; fall back to the
              // priority this thread already has.
              threadPriority = tp;
              // Writing back the priority this thread already has stops every pool thread from
              // retrying a change that cannot be made.
              Debug.message(this, "run",
                "Could not change thread priority:\n"+t);
            }
          }

          o = get();
          if (o == null)
          {
            // nothing to do (queue exhausted, processing shutting down)
          }
          else
          {
            if (scheduler != null)
              scheduler.processingNotify(o);

            try
            {
              Debug.lockEnter(this, "run", null, MTPriorityQueue.this);
              try
              {
                synchronized (MTPriorityQueue.this)
                {
                  // Clears any interrupt left over from clearAndInterrupt() aimed at an earlier
                  // item, so it does not hit the next one.
                  Thread.interrupted();
                  active = true;
                  idle = false;
                  isIdle = false;
                  lastIdleTime = 0;
                  timeBecameIdle = 0;
                }
              }
              finally
              {
                Debug.lockLeave(this, "run", null, MTPriorityQueue.this);
              }
              // Runs outside the lock, so other threads can queue items and take them while this
              // one is processed.
              processor.process(o, context);
              active = false;
            }
            catch (Throwable t)
            {
              active = false;
              Debug.exception(this, "run", t, true,
                "While processing: "+o);
            }
            o = null;
          }

        }
      } // end try
      catch (Throwable t)
      {
        Debug.exception(this, "run", t, true);
      }
      finally
      {
        // Threads leave normally only after running is cleared. Reaching here while still running
        // means the loop ended on a throwable.
        if (running)
        {
          Debug.message(this, "run",
            "Unexpected termination of processing thread: "+this);
          if (o != null)
            Debug.message(this, "run",
              "  while processing: "+o);
        }
      }

      context = null;

      final Thread curThread = Thread.currentThread();
      Debug.lockEnter(this, "run", null, MTPriorityQueue.this);
      try
      {
        synchronized (MTPriorityQueue.this)
        {
          boolean lastOneOut = false;

          ProcessingThread [] pool = threadPool;
          // A slot is released only if it still holds this thread. After a restart, startThreads()
          // may already have put a new thread there.
          if (pool != null && slot < pool.length && slot >= 0 &&
              pool[slot] == curThread)
          {
            pool[slot] = null;
            lastOneOut = true;
            for (int i = 0; i < pool.length; i++)
              if (pool[i] != null)
              {
                lastOneOut = false;
                break;
              }
          }

          // The last thread to leave discards anything still queued, so no items sit waiting with
          // no thread to process them.
          if (lastOneOut)
          {
            if (queue != null)
              queue.clear();
          }
        }
      }
      finally
      {
        Debug.lockLeave(this, "run", null, MTPriorityQueue.this);
      }
    } // end run()

  } /* End of ProcessingThreadBody inner class */


  /**
     * Check if it's time to run the idle task, and if so, run it.
     * Returns the delay until the idle task should be checked again.
     *
     * @param  force  if true, run the idle task regardless of idle state
     *   and interval
   */

  private long runIdleTask(boolean force)
  {
    Runnable task = null;

    Debug.lockEnter(this, "runIdleTask", null, this);
    synchronized (this)
    {
      if (idle == null)
        return (idleInterval);

      if (!isIdle && (!force))
        return (idleInterval);

      // dt is the time left in the current idle interval. With the last run at 10000, an interval
      // of 5000 and now at 12000, dt is 3000, and the task is not run yet.
      final long dt = lastIdleTime + idleInterval - System.currentTimeMillis();
      if (!force && dt > 0)
        return (dt);

      task = idle;
      // Stamped before the task runs, so the interval is measured from the start of one run to the
      // next, however long the task takes.
      lastIdleTime = System.currentTimeMillis();
    }

    Debug.lockLeave(this, "runIdleTask", null, this);

    if (task != null)
    {
      try
      {
        // Runs outside the lock so a slow idle task does not block queueing. Throwables are logged
        // and swallowed.
        task.run();
      }
      catch (Throwable t)
      {
        Debug.exception(this, "runIdleTask", t, true);
      }
    }

    return idleInterval;
  }

  /**
     * Declare an idle condition
   */

  private void idleNotify()
  {
    Debug.lockEnter(this, "idleNotify", null, this);
    synchronized (this)
    {
      if (isIdle)
        return;

      // NOTE: the attempt to ignore an idle notification always
      // judges the idleness of the current thread.  If this method
      // is used by someone other than a processingThread, then
      // that doesn't work.

      final Thread t = Thread.currentThread();
      // Only a processing thread marks itself idle. The queue as a whole turns idle only when
      // every live pool thread is idle. A caller from outside the pool marks the queue idle
      // directly.
      if (t instanceof ProcessingThread)
      {
        ((ProcessingThread) t).setIdle(true);
        if (threadPool != null)
        {
          for (int ix = 0; ix < threadPool.length; ix++)
          {
            ProcessingThread pt = threadPool[ix];
            if (pt != null && !pt.isIdle())
              return;
          }
        }
      }

      isIdle = true;
      timeBecameIdle = System.currentTimeMillis();
    }

    Debug.lockLeave(this, "idleNotify", null, this);

    try
    {
      // Called outside the lock and only on the change from busy to idle. A throwable from the
      // processor is logged and does not end the caller.
      processor.idle();
    }
    catch (Throwable ex)
    {
      Debug.exception(this, "idleNotify", ex, true);
    }
  }

} /* End of class MTPriorityQueue */
