package com.dormelio.util;

/**
 * Class which can be used to schedule Runnable tasks for later execution on a
 * LightweightTimerQueue.  This class is a lightweight alternative to
 * java.util.Timer.
 */
public class LightweightTimer implements Runnable
{
   /**
    * A context for running LightweightTimer tasks: strict worker context.
    */
   public static final byte CONTEXT_WORKER_STRICT = 0;

   /**
    * A context for running LightweightTimer tasks: buffered worker context.
    */
   public static final byte CONTEXT_WORKER = 1;

   /**
    * A context for running LightweightTimer tasks: Swing context.
    */
   public static final byte CONTEXT_SWING = 2;

   /**
    * Create a LightweightTimer for buffered WORKER context that will run the given
    * Runnable when it comes due.
    *
    * @param target Runnable to run
    */
   public LightweightTimer(Runnable target)
   {
      this(CONTEXT_WORKER, target);
   }

   /**
    * Create a LightweightTimer for the indicated context that will run the given
    * Runnable when it comes due in the indicated context.
    *
    * @param context the context in which to run this timer (one of the
    * LightweightTimer <code>CONTEXT_</code>* constants or any other similar byte)
    * @param target Runnable to run
    */
   public LightweightTimer(byte context, Runnable target)
   {
      // The creating thread's name and group are recorded so that failures in run() can be
      // attributed to them.
      Thread t = Thread.currentThread();
      // This starts the shared queue if needed, so defaultQueue is non-null on the next line.
      forceStart();
      queue = defaultQueue;
      this.context = context;
      forThread = t.getName();
      forGroup = t.getThreadGroup().getName();
      if (target != null) {
         this.target = target;
      } else {
         throw new RuntimeException("Null Runnable supplied to LightweightTimer constuctor");
      }
   }

   /**
    * Create a LightweightTimer for a specified queue in the indicated context that
    * will run the given Runnable when it comes due in the indicated context.
    *
    * @param queue the queue in which to create this timer
    * @param context the context in which to run this timer (one of the
    * LightweightTimer <code>CONTEXT_</code>* constants or any other similar byte)
    * @param target Runnable to run
    */
   public LightweightTimer(LightweightTimerQueue queue, byte context, Runnable target)
   {
      Thread t = Thread.currentThread();
      // Unlike the other constructors, this one does not start the default queue. The given queue
      // is used as is.
      this.queue = queue;
      this.context = context;
      forThread = t.getName();
      forGroup = t.getThreadGroup().getName();
      if (target != null) {
         this.target = target;
      } else {
         throw new RuntimeException("Null Runnable supplied to LightweightTimer constuctor");
      }
   }

   /**
    * Return the scheduled run time of this timer.
    *
    * @return the scheduled run time of this timer.
    */
   public long getRunTime()
   {
      return runAt;
   }

   /**
    * Hand this timer to its queue for immediate execution.
    *
    */
   public void invoke()
   {
      queue.execute(this);
   }

   /**
    * Return whether this timer appears to be scheduled for execution at some point.
    * This method merely examines this timer's internal state and does not implicate
    * the associated queue.
    *
    * @return whether it appears that this timer is scheduled for execution.
    */
   public boolean isScheduled()
   {
      // heapIndex is maintained by the queue. A repeating timer counts as scheduled even while it
      // is out of the heap.
      return heapIndex >= 0 || interval > 0;
   }

   /**
    * Schedule this timer to run at the indicated absolute time.  If this
    * timer was already scheduled, it will be re-scheduled for the
    * indicated time.
    *
    * @param when time at which to run.
    */

   public void scheduleAt(long when)
   {
      // Error reports name the thread that last scheduled the timer, not only its creator.
      forThread = Thread.currentThread().getName();
      // Cancelling first keeps the timer in the queue at most once, so a new time replaces any
      // earlier one.
      queue.cancelTask(this);
      queue.scheduleTask(this, when, 0);
   }

   /**
    * Schedule this for execution in the indicated number of milliseconds.  This
    * call does not support repeated execution.
    *
    * @param delta delay in milliseconds
    */
   public void scheduleIn(long delta)
   {
      forThread = Thread.currentThread().getName();
      // The timer is due delta milliseconds from now, for example 1000 + 500 = 1500. Its interval
      // is 0, so it runs once.
      scheduleAt(System.currentTimeMillis() + delta);
   }

   /**
    * Cause this Timer to begin (or resume) executing on the provided delta schedule.
    *
    * @param delta delay in milliseconds
    */
   public void scheduleEvery(long delta)
   {
      forThread = Thread.currentThread().getName();
      queue.cancelTask(this);
      // The first run is one delta from now. Passing delta as the interval makes the timer repeat.
      queue.scheduleTask(this, System.currentTimeMillis() + delta, delta);
   }

   /**
    * Cancel this timer.
    *
    * @return true if the timer had been scheduled and was removed
    */
   public boolean cancel()
   {
      boolean cancelled = queue.cancelTask(this);
      return cancelled;
   }

   /**
    * Run the timer's target.
    */
   public void run()
   {
      try {
         // Exceptions from the target are reported with the recorded thread and group and are not
         // propagated out of run().
         target.run();
      }
      catch (Throwable t) {
         Debug.proxyException(forGroup, forThread, this, "run", t, true,
                              "Executing timer");
      }
   }

   public String toString()
   {
      StringBuffer buf = new StringBuffer();
      buf.append(getClass().getName());
      buf.append("[");
      buf.append(target.getClass().getName());
      // CONTEXT_WORKER_STRICT and any other byte value add no context label.
      switch (context) {
         case CONTEXT_WORKER:
            buf.append(",WORKER,");
            break;

         case CONTEXT_SWING:
            buf.append(",SWING,");
            break;
      }
      if (heapIndex < 0) {
         buf.append("unscheduled,");
      }
      else if (interval > 0) {
         buf.append("every ");
         buf.append(interval);
         buf.append(",");
         buf.append(runAt);
         buf.append(",");
      }
      else {
         buf.append("at ");
         buf.append(runAt);
         buf.append(",");
      }
      buf.append(forThread);
      buf.append('.');
      buf.append(forGroup);
      buf.append("]");
      return buf.toString();
   }

   /**
    * Insure that the default timer queue is running.
    *
    * @return true if the default timer queue is running
    */
   public static boolean forceStart()
   {
      return forceStart(null);
   }

   /**
    * Insure that the default timer queue is running.
    *
    * @param group threadgroup in which to run the thread.
    * @return true if the default timer queue is running
    */
   public static boolean forceStart(ThreadGroup group)
   {
      // The lock ensures that only one default queue is ever created. The group matters only on
      // the first call; later groups are ignored.
      synchronized (queueLock) {
         if (defaultQueue == null) {
            defaultQueue = new LightweightTimerQueue(group);
         }
      }
      return defaultQueue.isRunning();
   }

   /**
    * Dump the default queue contents.
    */
   public static void dumpQueue()
   {
      forceStart(null);
      defaultQueue.dump();
   }

   /**
    * Object that knows how to run this timer and to cancel it.
    */
   private LightweightTimerQueue queue = null;

   /**
    * Context in which this timer will run, one of {@link #CONTEXT_WORKER_STRICT},
    * {@link #CONTEXT_WORKER}, or {@link #CONTEXT_SWING}, or any other byte value.
    */
   byte context;

   /**
    * The runnable object to run when this timer has run.
    */
   private Runnable target = null;

   /**
    * Name of thread that requested this timer be run.
    */
   String forThread = null;

   /**
    * Name of thread group of the thread that created this timer.
    */
   String forGroup = null;

   /**
    * Time at which the target is to be run.
    */
   long runAt = 0;

   /**
    * Execution interval when this is an interval timer.
    */
   long interval = 0;

   /**
    * Index of this timer in the queue heap.  An index less than 0 indicates  that
    * the timer is not scheduled.  This field is maintained by
    * LightweightTimerQueue.
    */
   int heapIndex = -1;

   /**
    * Default Timer queue in which any timer which does not specify a queue will
    * be created.
    */
   private static LightweightTimerQueue defaultQueue = null;

   /**
    * Lock object.
    */
   private static Object queueLock = new Object();

}
