package com.dormelio.util;

import java.lang.reflect.InvocationTargetException;

/**
 * A serializer thread that can be used to coordinate operations destined for
 * different threads.
 */
public class SerializerThread
{
    /** A serial counter for generating default names. */
    private static int serialCounter = 0;

    /** The queue. */
    private MTPriorityQueue queue = null;

    /** The max idle time for this thread. */
    private long maxIdleTime = -1;

    /** The time of the last action performed. */
    private long lastAction = System.currentTimeMillis();

    /** Action to perform when the thread is idle. */
    private final Runnable idleAction =
        new Runnable() {
            // Runs on the idle timer.
            public void run()
            {
                // A negative maxIdleTime disables the idle stop.
                if (maxIdleTime < 0)
                    return; // idle timeout disabled

                if (queue == null)
                    return; // no queue

                // getIdleTime reports the configured limit in seconds, not the time actually spent
                // idle.
                if (UtilDebug.SERIALIZER_THREAD.show())
                    Debug.message(this, "run", "Idle for "
                        + SerializerThread.this.getIdleTime());

                // The queue is stopped only if it has been idle for at least half the limit. With
                // a 10 s limit, it needs 5000 ms without work.
                if (queue.getIdleTime() < maxIdleTime / 2) {
                    idleTimer.scheduleIn(maxIdleTime);
                    return;
                }

                // If the queue is busy, the check is tried again one full limit later.
                if (!queue.stopIfIdle())
                    idleTimer.scheduleIn(maxIdleTime);
                else if (UtilDebug.SERIALIZER_THREAD.show())
                    Debug.message(this, "run", "Stopped queue: "
                        + SerializerThread.this);
            }
        };

    /** The timer we use to control the idle behavior. */
    private LightweightTimer idleTimer = new LightweightTimer(idleAction);

    /**
     * A default shared instance for classes that don't care about details and
     * need a quick, simple solution. Created on first use.
     */
    private static volatile SerializerThread instance = null;

    /**
     * Create a new serializer thread with a default name.
     */
    public SerializerThread()
    {
        // Default names are numbered 1, 2, 3 in creation order.
        this("SerializerThread: " + nextSerial());
    }

    /** Get the next default name number. */
    private static synchronized int nextSerial()
    {
        return ++serialCounter;
    }

    /**
     * Create a new serializer thread with the given name.
     *
     * @param name the name to associate with the thread.
     */
    public SerializerThread(String name)
    {
        super();

        queue = new MTPriorityQueue(name, new QueuedProcessorAdapter() {
                public void process(Object data, Object context)
                {
                    // Only QueuedItem objects are run or discarded; any other data is ignored.
                    if (!(data instanceof QueuedItem))
                        return; // not my business

                    ((QueuedItem)data).run();
                }

                // Discarding a waited-for item wakes its waiting caller, which then gets a
                // DiscardedException.
                public void discard(Object data)
                {
                    if (!(data instanceof QueuedItem))
                        return; // not my business

                    ((QueuedItem)data).discard();
                }
            });

        queue.setRestartable(true);
    }

    /**
     * See if the current thread is the processing thread. If so, items can be
     * invoked directly instead of being queued.
     */
    public boolean isProcessingThread()
    {
        return queue.isProcessingThread();
    }

    /** Set the thread to be a (user or system) daemon. */
    public void setDaemon(boolean on)
    {
        queue.setDaemon(on);
    }

    /** See if this thread is a (user or system) daemon. */
    public boolean isDaemon()
    {
        return queue.isDaemon();
    }

    /** Set the maximum idle time for this thread. */
    public void setIdleTime(int maxIdleSeconds)
    {
        // Seconds are converted to milliseconds in long arithmetic, so 10 gives 10000. A negative
        // value disables the idle stop. Zero never schedules the timer, because scheduling needs a
        // value above zero.
        maxIdleTime = maxIdleSeconds * 1000L;
    }

    /** Get the maximum idle time (in seconds). */
    public int getIdleTime()
    {
        // Truncates to whole seconds.
        return (int)(maxIdleTime / 1000);
    }

    /** Get info about this thread. */
    public String toString()
    {
        return super.toString() + " maxIdleTime=" + maxIdleTime + "ms queue: "
            + queue;
    }

    /** Stop this thread and do not allow it to be restarted. */
    public void stop()
    {
        Debug.lockEnter(this, "stop", null, this);

        synchronized (this) {
            // The queue is disabled under the same monitor the invoke methods use. Later calls
            // therefore throw IllegalThreadStateException rather than queue work that will not
            // run.
            queue.setEnabled(false);
            queue.stop();
        }

        Debug.lockLeave(this, "stop", null, this);
    }

    /**
     * Invoke the given action, synchronously. When this method returns, the
     * action has been executed or discarded.
     *
     * @param runner the action to invoke.
     *
     * @throws InvocationTargetException if an exception was thrown by the
     * action.
     */
    public void invokeAndWait(Runnable runner)
        throws InvocationTargetException
    {
        // Queuing from the processing thread and then waiting would block forever. Any exception
        // from this direct call propagates as thrown, not wrapped in InvocationTargetException.
        if (queue.isProcessingThread()) {
            // already on the processing thread, so run directly
            runner.run();

            return;
        }

        QueuedItem item = new QueuedItem(runner, true);

        Debug.lockEnter(item, "invokeAndWait", "Queued Item", item);

        // The item's monitor is held from before queuing until the wait starts. The processing
        // thread must take that monitor to notify, so the notification cannot arrive before this
        // thread waits. Lock order here is the item, then this object.
        synchronized (item) {
            Debug.lockEnter(this, "invokeAndWait", null, this);

            synchronized (this) {
                if (!queue.isEnabled())
                    throw new IllegalThreadStateException("Processing thread"
                        + " is disabled");

                if (!queue.process(item))
                    throw new RuntimeException("Failed to queue action");

                lastAction = System.currentTimeMillis();

                // Every queued action pushes the idle timer back by the full limit.
                if (maxIdleTime > 0)
                    idleTimer.scheduleIn(maxIdleTime);
            }

            Debug.lockLeave(this, "invokeAndWait", null, this);

            // The done flag is checked in a loop, with a timed wait as a backstop.
            while (!item.isCompleted())
                try {
                    item.wait(440);
                }
                catch (InterruptedException iex) {
                    // interrupts are often discarded
                }
        }

        Debug.lockLeave(item, "invokeAndWait", "Queued Item", item);

        // Holds either the action's exception or the DiscardedException set when the item was
        // dropped.
        Throwable t = item.getException();

        if (t != null)
            throw new InvocationTargetException(t);
    }

    /**
     * Invoke the given action on the appropriate thread asynchronously.
     *
     * @param runner the action to invoke.
     */
    public void invokeLater(Runnable runner)
    {
        QueuedItem item = new QueuedItem(runner, false);

        Debug.lockEnter(this, "invokeLater", null, this);

        synchronized (this) {
            // Same enabled check as invokeAndWait. The result of process is not checked here.
            if (!queue.isEnabled())
                throw new IllegalThreadStateException("Processing thread"
                    + " is disabled");

            queue.process(item);
            lastAction = System.currentTimeMillis();

            if (maxIdleTime > 0)
                idleTimer.scheduleIn(maxIdleTime);
        }

        Debug.lockLeave(this, "invokeLater", null, this);
    }

    /**
     * A convenience shortcut for <code>isProcessingThread</code> on the
     * shared instance.
     *
     * @return <code>true</code> if the serializer thread exists and if this
     * thread is the processing thread, else <code>false</code>.
     *
     * @see #isProcessingThread()
     */
    public static boolean threadIsProcessingThread()
    {
        // The field is read once so the null check and the call use the same instance.
        SerializerThread cur = instance;

        if (cur == null)
            return false;
        else
            return cur.isProcessingThread();
    }

    /**
     * A convenience shortcut for <code>invokeLater</code> on the shared
     * instance, creating it if needed.
     *
     * @param runner the action to invoke.
     *
     * @see #invokeLater(Runnable)
     */
    public static void threadInvokeLater(Runnable runner)
    {
        // The unsynchronized check skips locking once the instance exists. The second check under
        // the class lock keeps two threads from both creating one.
        if (instance == null) {
            Debug.lockEnter(SerializerThread.class,
                "threadInvokeLater", "Common Thread Startup Lock", SerializerThread.class);

            synchronized (SerializerThread.class) {
                if (instance == null) {
                    SerializerThread created =
                        new SerializerThread("Default Serializer Thread");
                    // The shared instance is marked as a daemon.
                    created.setDaemon(true);
                    instance = created;
                }
            }

            Debug.lockLeave(SerializerThread.class,
                "threadInvokeLater", "Common Thread Startup Lock", SerializerThread.class);
        }

        instance.invokeLater(runner);
    }

    /**
     * Main entry point for running serializer tests.
     */
    public static void main(String[] args)
    {
        UtilDebug.SERIALIZER_THREAD.setEnabled(true);

        // test basic usage

        threadInvokeLater(new Runnable() {
                public void run()
                {
                }
            });

        Debug.message("Testing sync:");

        for (int ix = 0; ix < 10; ix++) {
            final int val = ix + 1;

            try {
                instance.invokeAndWait(new Runnable() {
                        public void run()
                        {
                            try {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException ix) {
                            }

                            Debug.message("Running sync: " + val);

                            try {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException ix) {
                            }
                        }
                    });
            }
            catch (InvocationTargetException ite) {
                Debug.message(Debug.getStackTrace(ite));
            }
            catch (Throwable t) {
                Debug.message(Debug.getStackTrace(t));
            }
        }

        Debug.message("Done sync.");

        Debug.message("\nTesting async:");

        for (int ix = 0; ix < 10; ix++) {
            final int val = ix + 1;

            threadInvokeLater(new Runnable() {
                    public void run()
                    {
                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException ix) {
                        }

                        Debug.message("Running async: " + val);

                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException ix) {
                        }
                    }
                });
        }

        Debug.message("Done async.");

        // drain previous queue to ensure the next test gets the expected
        // results

        try {
            instance.invokeAndWait(new Runnable() {
                    public void run()
                    {
                        Debug.message("Queue drained.");
                    }
                });
        }
        catch (Throwable t) {
        }

        Debug.message("\nTesting stop:");

        // The stopper stops st after 1.5 s. Later invokes then throw IllegalThreadStateException,
        // which is caught below and ends this loop.
        final SerializerThread st = new SerializerThread();
        final Thread stopper = new StopperThread(st);

        stopper.start();

        for (int ix = 0; ix < 5; ix++) {
            final int val = ix + 1;

            try {
                Debug.message("Queuing stop: " + val);

                st.invokeAndWait(new Runnable() {
                        public void run()
                        {
                            try {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException ix) {
                            }

                            Debug.message("Running stop: " + val);

                            try {
                                Thread.sleep(500);
                            }
                            catch (InterruptedException ix) {
                            }
                        }
                    });

                for (int jx = 0; jx < 5; jx++) {
                    final int val2 = jx + 1;

                    st.invokeLater(new Runnable() {
                            public void run()
                            {
                                try {
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException ix) {
                                }

                                Debug.message("Running stop: " + val + " => "
                                    + val2);

                                try {
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException ix) {
                                }
                            }
                        });
                }
            }
            catch (InvocationTargetException ite) {
                Debug.message(Debug.getStackTrace(ite));
            }
            catch (Throwable t) {
                Debug.message(Debug.getStackTrace(t));

                break;
            }
        }

        Debug.message("Done stop.");

        // test idle timeout

        Debug.message("\nTesting idle timeout:");

        SerializerThread idleTest = new SerializerThread();

        // The 10 s limit with a 21 s sleep gives the idle timer time to fire and stop the queue.
        // The next item is then queued on the stopped queue.
        idleTest.setIdleTime(10);
        idleTest.invokeLater(new Runnable() {
                public void run()
                {
                    Debug.message("Running: idle test initial item.");
                }
            });

        try {
            Thread.sleep(21000);
        }
        catch (InterruptedException intx) {
        }

        idleTest.invokeLater(new Runnable() {
                public void run()
                {
                    Debug.message("Running: idle test restart item.");
                }
            });

        Debug.message("Done idle timeout.");
    }

    /**
     * Class to manage an item in the queue. If the caller waits for the
     * action, it is notified once the action has been run or discarded.
     */
    private static class QueuedItem
        implements Runnable
    {
        Runnable runner;
        boolean wait;
        /**
         * Both fields are volatile so the waiting caller sees them, including after it leaves the
         * item's monitor.
         */
        volatile Throwable exc;
        volatile boolean done;

        QueuedItem(Runnable r)
        {
            this(r, false);
        }

        QueuedItem(Runnable r, boolean wait)
        {
            this.runner = r;
            this.wait = wait;
            exc = null;
            done = false;
        }

        public boolean isCompleted()
        {
            return done;
        }

        public Throwable getException()
        {
            return exc;
        }

        public void run()
        {
            try {
                runner.run();
            }
            catch (Throwable t) {
                // For a waited-for item, the exception goes back to the caller instead of being
                // logged. The return still runs the finally block, so done is set and the caller
                // is notified.
                if (wait) {
                    exc = t;

                    return;
                }

                Debug.exception(this, "run", t, true, "Executing: " + runner);
            }
            finally {
                done = true;

                if (wait) {
                    Debug.lockEnter(this, "run", "Processed Item", this);

                    synchronized (this) {
                        // A single notify is enough because only the invoking thread waits on the
                        // item.
                        notify();
                    }

                    Debug.lockLeave(this, "run", "Processed Item", this);
                }
            }
        }

        public void discard()
        {
            // The exception is set before done. A caller that sees done therefore also sees the
            // exception.
            if (wait)
                exc = new DiscardedException("Action discarded from queue");

            done = true;

            if (wait) {
                Debug.lockEnter(this, "discard", "Discarded Item", this);

                synchronized (this) {
                    notify();
                }

                Debug.lockLeave(this, "discard", "Discarded Item", this);
            }
        }
    }

    /** Exception to report when an action is discarded. */
    private static class DiscardedException
        extends RuntimeException
    {
        DiscardedException(String msg)
        {
            super(msg);
        }
    }
}
