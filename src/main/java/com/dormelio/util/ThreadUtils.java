package com.dormelio.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class provides utility methods relating to threads,
 * particularly those supporting debugging features.  Methods may be
 * called within the context of the client or server code, as long as
 * the functionality of such methods is compatible with the responsibilities
 * of that context.
 */
public abstract class ThreadUtils
{
    /** This reference holds the stack size thread constructor only when running
     * on a sufficiently new version of the JVM.
     */
    private static Constructor stkSizeCtor = null;

    /** This reference is used to gain access to the {@link
     * Thread#getId()} method. It will be null when this method is not
     * available.
     */
    private static Method getThreadID = null;

    /** This reference is used to gain access to the {@link
     * Thread#getState()} method. It will be null when this method is not
     * available.
     */
    private static Method getThreadState = null;

    /** This reference is used to gain access to the {@link
     * Thread#getStackTrace()} method. It will be null when this method is not
     * available.
     */
    private static Method getThreadStackTrace = null;

    /** This reference holds the thread MX bean obtained from {@link
     * ManagementFactory#getThreadMXBean()}. It will be null when this
     * method is not available.
     */
    private static Object threadMXBean = null;

    /** This reference is used to gain access to the {@link
     * ThreadMXBean#getThreadInfo(long)} method. It will be null when this
     * method is not available.
     */
    private static Method getThreadInfo = null;

    /** This reference is used to gain access to the {@link
     * ThreadMXBean#getThreadInfo(long[])} method. It will be null when this
     * method is not available.
     */
    private static Method getThreadInfoFromArray = null;

    /** This reference is used to gain access to the {@link
     * ThreadInfo#getLockName()} method. It will be null when this method is not
     * available.
     */
    private static Method getThreadLockName = null;

    /** This reference is used to gain access to the {@link
     * ThreadInfo#getLockOwnerName()} method. It will be null when this method is not
     * available.
     */
    private static Method getThreadLockOwner = null;

    /** This reference is used to gain access to the {@link
     * ThreadMXBean#isThreadContentionMonitoringSupported()} method. It will be
     * null when this method is not available.
     */
    private static Method isContentionDetectionSupported = null;

    /** This reference is used to gain access to the {@link
     * ThreadMXBean#isThreadContentionMonitoringEnabled()} method. It will be
     * null when this method is not available.
     */
    private static Method isContentionDetectionEnabled = null;

    /** This reference is used to gain access to the {@link
     * ThreadMXBean#setThreadContentionMonitoringEnabled(boolean)} method. It
     * will be null when this method is not available.
     */
    private static Method setContentionDetectionEnabled = null;

    /** This reference is used to gain access to the {@link
     * ThreadMXBean#findMonitorDeadlockedThreads()} method. It will be null
     * when this method is not available.
     */
    private static Method findDeadlockedThreads = null;

    /** This reference is set to the '<code>java.lang.Thread$State.BLOCKED</code>'
     * field when that class is available, otherwise this reference
     * is set to the <code>String</code> "<code>BLOCKED</code>".
     */
    public static final Object THREAD_BLOCKED_STATE =
        getDefaultState("BLOCKED");

    /** This reference is set to the '<code>java.lang.Thread$State.NEW</code>'
     * field when that class is available, otherwise this reference
     * is set to the <code>String</code> "<code>NEW</code>".
     */
    public static final Object THREAD_NEW_STATE =
        getDefaultState("NEW");

    /** This reference is set to the '<code>java.lang.Thread$State.RUNNABLE</code>'
     * field when that class is available, otherwise this reference
     * is set to the <code>String</code> "<code>RUNNABLE</code>".
     */
    public static final Object THREAD_RUNNABLE_STATE =
        getDefaultState("RUNNABLE");

    /** This reference is set to the '<code>java.lang.Thread$State.TERMINATED</code>'
     * field when that class is available, otherwise this reference
     * is set to the <code>String</code> "<code>TERMINATED</code>".
     */
    public static final Object THREAD_TERMINATED_STATE =
        getDefaultState("TERMINATED");

    /** This reference is set to the '<code>java.lang.Thread$State.TIMED_WAITING</code>'
     * field when that class is available, otherwise this reference
     * is set to the <code>String</code> "<code>TIMED_WAITING</code>".
     */
    public static final Object THREAD_TIMED_WAITING_STATE =
        getDefaultState("TIMED_WAITING");

    /** This reference is set to the '<code>java.lang.Thread$State.WAITING</code>'
     * field when that class is available, otherwise this reference
     * is set to the <code>String</code> "<code>WAITING</code>".
     */
    public static final Object THREAD_WAITING_STATE =
        getDefaultState("WAITING");

    /** This reference is set to the <code>String</code> "<code>INVALID"</code>.
     * It is the default reference returned from {@link #getThreadState} if
     * no state can be retrieved.
     */
    public static final Object THREAD_INVALID_STATE = "INVALID";

    /** This constant is used to easily stand in for a zero length
     * argument type array.
     */
    private static final Class[] noArgsSig = new Class[0];

    /** This constant is used to easily stand in for a zero length
     * argument array.
     */
    private static final Object[] noArgs = new Object[0];

    /**
     * This caches the <code>Class</code> for
     * <code>java.lang.ThreadGroup</code>.
     */
    static Class threadGroupClass;
    /**
     * This caches the <code>Class</code> for
     * <code>java.lang.Runnable</code>.
     */
    static Class runnableClass;
    /**
     * This caches the <code>Class</code> for
     * <code>java.lang.String</code>.
     */
    static Class stringClass;
    /**
     * This caches the <code>Class</code> for
     * <code>java.lang.Thread</code>.
     */
    static Class threadClass;
    /**
     * This caches the <code>Class</code> for
     * <code>long[]</code>.
     */
    static Class longArrayClass;

    /**
     * This caches the <code>Class</code> for
     * <code>com.dormelio.util.ThreadUtils</code>.
     */
    static Class threadUtilsClass;

    /**
     * Initialize all the cached resources.
     */
    static
    {
        // Static initializers run in textual order, so the "= null" field initializers above run
        // before this block; moving the block above them would reset every looked-up reference to
        // null. These core classes are loaded outside any try, so a failure here would fail
        // initialization of ThreadUtils itself. The signature matches the Thread(ThreadGroup,
        // Runnable, String, long) constructor that takes a stack size.
        Class[] sig = {
            (threadGroupClass == null ?
             (threadGroupClass =
              loadClass("java.lang.ThreadGroup")) : threadGroupClass),
            (runnableClass == null ?
             (runnableClass =
              loadClass("java.lang.Runnable")) : runnableClass),
            (stringClass == null ?
             (stringClass = loadClass("java.lang.String")) : stringClass),
            Long.TYPE
        };
        // Each lookup has its own try, so one missing member leaves only its own reference null
        // and the rest of the class keeps working.
        try
        {
            // The caching expression loads java.lang.Thread once and keeps it in threadClass for
            // the later lookups.
            stkSizeCtor = (threadClass == null ?
                            (threadClass =
                             loadClass("java.lang.Thread")) : threadClass)
                        .getConstructor(sig);
        }
        catch (Throwable x) { stkSizeCtor = null; }

        try
        {
            getThreadID = (threadClass == null ?
                            (threadClass =
                             loadClass("java.lang.Thread")) : threadClass)
                            .getMethod("getId", noArgsSig);
        }
        catch (Throwable x) { getThreadID = null; }

        try
        {
            getThreadState = (threadClass == null ?
                               (threadClass =
                                loadClass("java.lang.Thread")) : threadClass)
                             .getMethod("getState", noArgsSig);
        }
        catch (Throwable x) { getThreadState = null; }

        try
        {
            getThreadStackTrace = (threadClass == null ?
                                    (threadClass =
                                     loadClass("java.lang.Thread")) : threadClass)
                                  .getMethod("getStackTrace", noArgsSig);
        }
        catch (Throwable x) { getThreadStackTrace = null; }

        Class tinfoClass = null;
        // ThreadInfo is found by name so this class still loads and runs on a JVM without
        // java.lang.management; the lock accessors then stay null.
        try { tinfoClass = Class.forName("java.lang.management.ThreadInfo"); }
        catch (Throwable x) { tinfoClass = null; }

        if (tinfoClass != null)
        {
            try { getThreadLockName  = tinfoClass.getMethod("getLockName", noArgsSig); }
            catch (Throwable x) { getThreadLockName = null; }

            try { getThreadLockOwner = tinfoClass.getMethod("getLockOwnerName", noArgsSig); }
            catch (Throwable x) { getThreadLockOwner = null; }
        }

        try
        {
            Class cls = Class.forName("java.lang.management.ManagementFactory");
            Method m = cls.getMethod("getThreadMXBean", noArgsSig);
            // getThreadMXBean is static, so it is invoked with a null target.
            threadMXBean = m.invoke(null, noArgs);
        }
        catch (Throwable x) { threadMXBean = null; }

        Class tmxBeanClass = null;
        // The bean interface is looked up only once a bean exists, so a null threadMXBean leaves
        // every bean method reference below null.
        if (threadMXBean != null)
        {
            try { tmxBeanClass = Class.forName("java.lang.management.ThreadMXBean"); }
            catch (Throwable x) { tmxBeanClass = null; }
        }

        // Methods are taken from the public ThreadMXBean interface rather than from the bean's own
        // class, which need not be public, so invoking them on the bean does not fail with an
        // access error.
        if (tmxBeanClass != null)
        {
            try
            {
                Class[] infoArgs = {Long.TYPE};
                getThreadInfo =
                    tmxBeanClass.getMethod("getThreadInfo", infoArgs);
            }
            catch (Throwable x) { getThreadInfo = null; }

            try
            {
                // "[J" is the JVM name for long[], which selects the getThreadInfo(long[])
                // overload instead of getThreadInfo(long).
                Class[] infoArgs = { longArrayClass == null ?
                    (longArrayClass = (loadClass("[J"))) : longArrayClass };
                getThreadInfoFromArray =
                    tmxBeanClass.getMethod("getThreadInfo", infoArgs);
            }
            catch (Throwable x) { getThreadInfoFromArray = null; }

            try
            {
                findDeadlockedThreads =
                    tmxBeanClass.getMethod("findMonitorDeadlockedThreads", noArgsSig);
            }
            catch (Throwable x) { findDeadlockedThreads = null; }

            try
            {
                isContentionDetectionSupported =
                    tmxBeanClass.getMethod("isThreadContentionMonitoringSupported",
                            noArgsSig);
            }
            catch (Throwable x) { isContentionDetectionSupported = null; }

            try
            {
                isContentionDetectionEnabled =
                    tmxBeanClass.getMethod("isThreadContentionMonitoringEnabled",
                            noArgsSig);
            }
            catch (Throwable x) { isContentionDetectionEnabled = null; }


            try
            {
                // The parameter is a primitive boolean, so the signature uses Boolean.TYPE rather
                // than Boolean.class.
                Class[] args = { Boolean.TYPE };
                setContentionDetectionEnabled =
                    tmxBeanClass.getMethod("setThreadContentionMonitoringEnabled",
                            args);
            }
            catch (Throwable x) { setContentionDetectionEnabled = null; }
        }
    }


    /**
     * There's only static methods on this class.
     */
    private ThreadUtils()
    {
    }


    /**
     * This static factory method provides a new {@link Thread} instance (or subclass)
     * with the given characteristics, or as close to the given characteristics as
     * the JVM version will allow us to support - the stack size parameter is
     * dropped if the necessary constructor signature is not present. The
     * returned instance may not yet be running when it is returned to the caller.
     *
     *
     * @param grp this is the {@link ThreadGroup} in which the thread will be created.
     * @param target this is the optional (may be null) {@link Runnable} that will manage
     * the execution of the thread.
     * @param name this is the name of the thread.
     * @param pri this is the priority to which the thread will be set.
     * @param stackSize this is the requested stack size in bytes (if the JVM supports it).
     *
     * @return a new thread with the requested characteristics.
     */
    public static Thread getInstance(ThreadGroup grp, Runnable target, String name,
                                     int pri, int stackSize)
    {
        Thread thread = null;

        if (stkSizeCtor != null)
        {
            // The int stack size is boxed as a Long because the reflective constructor takes a
            // primitive long; for example 65536 is passed as Long 65536.
            Object[] args = { grp, target, name, new Long(stackSize) };
            // Any failure, including an exception thrown by the constructor itself, falls through
            // to the plain constructor below.
            try { thread = (Thread) stkSizeCtor.newInstance(args); }
            catch (Throwable t) { thread = null; }
        }

        if (thread == null)
        {
            // This fallback drops the requested stack size.
            thread = new Thread(grp, target, name);
        }

        // Priority is applied on both paths. Thread.setPriority throws IllegalArgumentException
        // outside MIN_PRIORITY..MAX_PRIORITY and lowers the value to the group's maximum priority.
        thread.setPriority(pri);
        return thread;
    }


    /**
     * Calls in to the {@link Thread#getId()} method in order to get
     * the ID of the given thread. If that method is not available, this method
     * will always return <code>-1</code>.
     *
     * @param t this is the thread whose ID should be retrieved.
     *
     * @return the ID of the thread or <code>-1</code> if that is not possible.
     *
     * @see Thread#getId
     * @see #getThreadIdLong
     */
    public static long getThreadId(Thread t)
    {
        Long id = getThreadIdLong(t);
        // -1 stands for "no ID" whenever getThreadIdLong yields null.
        return id == null ? -1 : id.longValue();
    }


    /**
     * Calls in to the {@link Thread#getId()} method in order to get
     * the ID of the given thread. If that method is not available, this method
     * will always return <code>null</code>.
     *
     * @param t this is the thread whose ID should be retrieved.
     *
     * @return the ID of the thread or <code>null</code> if that is not possible.
     *
     * @see Thread#getId
     * @see #getThreadId
     */
    public static Long getThreadIdLong(Thread t)
    {
        Long id = null;
        if (getThreadID != null)
        {
            // A null thread or any reflective failure is swallowed and leaves id null.
            try { id = (Long) getThreadID.invoke(t, noArgs); }
            catch (Throwable x) { }
        }

        return id;
    }


    /**
     * Calls in to the {@link Thread#getState()} method in order to get
     * the {@link java.lang.Thread.State} for the given thread. If that method
     * is not available, this method will always return the string given by the
     * '<code>THREAD_INVALID_STATE</code>' field in this class.
     *
     * @param t this is the thread whose state is to be retrieved.
     *
     * @return the state of the given thread or '<code>INVALID</code>' if it is
     * not possible to get the state of the current JVM.
     *
     * @see Thread#getState
     * @see #THREAD_INVALID_STATE
     */
    public static Object getThreadState(Thread t)
    {
        // Callers compare the result with the THREAD_*_STATE constants. When getState is
        // unavailable this method only ever returns THREAD_INVALID_STATE.
        Object state = THREAD_INVALID_STATE;
        if (getThreadState != null)
        {
            // A failed call falls back to THREAD_INVALID_STATE.
            try { state = getThreadState.invoke(t, noArgs); }
            catch (Throwable x) { state = THREAD_INVALID_STATE; }
        }

        return state;
    }


    /**
     * Calls in to the {@link Thread#getStackTrace()} method in order to get
     * the stack trace of the given thread. If that method is not available,
     * this method will always return a zero length array.
     *
     * @param t this is the thread whose stack trace is to be retrieved.
     *
     * @return the stack trace of the given thread or a zero length array if
     * it is not possible to get the trace for the current JVM.
     *
     * @see Thread#getStackTrace
     */
    public static Object[] getThreadTrace(Thread t)
    {
        Object[] trace = null;
        if (getThreadStackTrace != null)
        {
            // The result is typed Object[] so callers do not depend on the element class of the
            // trace.
            try { trace = (Object[]) getThreadStackTrace.invoke(t, noArgs); }
            catch (Throwable x) { }
        }

        if (trace == null)
        {
            // Callers never get null; an empty array means no trace was available.
            trace = new Object[0];
        }

        return trace;
    }


    /**
     * Calls in to the {@link ThreadMXBean#getThreadInfo(long)} method
     * in order to get the thread information object for the given thread. If
     * that method is not available, this method will always return
     * <code>null</code>.
     *
     * @param t this is the thread whose information is to be retrieved.
     *
     * @return the information for the given thread or <code>null</code> if it
     * is not possible to get the given information for the current JVM.
     *
     * @see java.lang.management.ThreadMXBean#getThreadInfo
     */
    public static Object getThreadInfo(Thread t)
    {
        if (threadMXBean == null)
            return null;

        if (getThreadInfo == null)
            return null;

        Object info = null;
        try
        {
            // If the thread ID is unavailable this array holds null, and the reflective call
            // rejects null for the primitive long parameter; that failure is caught and null is
            // returned. The bean also returns null for a thread that is not alive.
            Object[] args = { getThreadIdLong(t) };
            info = getThreadInfo.invoke(threadMXBean, args);
        }
        catch (Throwable x) { }

        return info;
    }


    /**
     * This method provides a string detailing the blocking information for
     * the given thread. If the lock information is not available, this method
     * will always return <code>null</code>.
     *
     * @param t this is the thread whose blocking information is to be
     * retrieved.
     *
     * @return a string indicating the info of the lock on which the thread is
     * blocked (or waiting) if it is possible, otherwise <code>null</code>.
     */
    public static String getThreadBlockingInfo(Thread t)
    {
        if (threadMXBean == null)
            return null;

        // At least one lock accessor is needed to produce anything.
        if (getThreadLockName == null && getThreadLockOwner == null)
            return null;

        return getBlockingInfoFromThreadInfo(getThreadInfo(t));
    }


    /**
     * Utility routine to return a string for a given thread info.
     *
     * @param tinfo the thread info object to scan.
     *
     * @return the string, or <code>null</code> if there is no info.
     */
    private static String getBlockingInfoFromThreadInfo(Object tinfo)
    {
        if (tinfo == null)
            return null;

        // With neither a lock name nor an owner the result is an empty string, not null; null
        // means there was no thread info at all.
        StringBuffer result = new StringBuffer(128);

        if (getThreadLockName != null)
        {
            try
            {
                Object o = getThreadLockName.invoke(tinfo, noArgs);
                if (o != null)
                {
                    // The separator goes only between entries, giving for example "lock=<name>
                    // owner=<name>" or just "owner=<name>".
                    if (result.length() > 0)
                        result.append(" ");
                    result.append("lock=" + o);
                }
            }
            catch (Throwable ignore) { }
        }

        if (getThreadLockOwner != null)
        {
            try
            {
                Object o = getThreadLockOwner.invoke(tinfo, noArgs);
                if (o != null)
                {
                    if (result.length() > 0)
                        result.append(" ");
                    result.append("owner=" + o);
                }
            }
            catch (Throwable ignore) { }
        }

        return result.toString();
    }


    /**
     * Returns a flag indicating whether or not the current JVM supports
     * detection of synchronized contention and overall deadlocking.
     *
     * @return <code>true</code> if contention detection is supported,
     * <code>false</code> if it is not.
     */
    public static boolean isDeadlockDetectionSupported()
    {
        if (threadMXBean == null)
            return false;

        if (isContentionDetectionSupported == null)
            return false;

        try
        {
            Object obj = isContentionDetectionSupported
                        .invoke(threadMXBean, noArgs);
            // Any failure, including a result that is not a Boolean, ends up returning false.
            return ((Boolean) obj).booleanValue();
        }
        catch (Throwable x)
        {
        }

        return false;
    }


    /**
     * Returns a flag indicating whether or not deadlock detection is currently
     * enabled.
     *
     * @return <code>true</code> if contention detection is enabled,
     * <code>false</code> if it is not.
     */
    public static boolean isDeadlockDetectionEnabled()
    {
        if (threadMXBean == null)
            return false;

        if (isContentionDetectionEnabled == null)
            return false;

        try
        {
            Object obj = isContentionDetectionEnabled.invoke(threadMXBean,
                    noArgs);
            return ((Boolean) obj).booleanValue();
        }
        catch (Throwable x) { }

        return false;
    }


    /**
     * Enables or disables deadlock detection according to the given flag.
     *
     * @param b this is the flag indicating whether contention detection is
     * to be enabled or disabled.
     */
    public static void setDeadlockDetectionEnabled(boolean b)
    {
        if (threadMXBean == null)
            return;

        if (setContentionDetectionEnabled == null)
            return;

        try
        {
            Object[] args = { (b ? Boolean.TRUE : Boolean.FALSE) };
            // The bean throws UnsupportedOperationException when contention monitoring is
            // unsupported; that is caught below, and no message is logged because the messages
            // follow only a successful call.
            setContentionDetectionEnabled.invoke(threadMXBean, args);

            if (b)
            {
                Debug.message(threadUtilsClass == null ?
                              (threadUtilsClass = loadClass("com.dormelio.util.ThreadUtils")) : threadUtilsClass,
                              "setDeadlockDetectionEnabled",
                              "Deadlock detection enabled.");
            }
            else
            {
                Debug.message(threadUtilsClass == null ?
                              (threadUtilsClass = loadClass("com.dormelio.util.ThreadUtils")) : threadUtilsClass,
                              "setDeadlockDetectionEnabled",
                              "Deadlock detection disabled.");
            }
        }
        catch (Throwable x)
        {
        }
    }


    /**
     * This utility method encapsulates the nastiness of 'finding' a {@link
     * Thread$State} enum constant, and returns a default string value for the
     * enum name if the Thread$State class is not present.
     *
     * @param stateName the name of the thread state to find.
     *
     * @return the <code>Thread$State</code> constant when that class is
     * present, otherwise the given name.
     */
    private static Object getDefaultState(String stateName)
    {
        try
        {
            // This runs while the public state constants are initialized, before noArgsSig and
            // noArgs are assigned, so it must not use them.
            Class cls = Class.forName("java.lang.Thread$State");
            Field fld = cls.getField(stateName);
            // The enum constants are static fields, so the field is read with a null target.
            return fld.get(null);
        }
        catch (Throwable x) { }
        return stateName;
    }


    /**
     * Calls in to the {@link ThreadMXBean#getThreadInfo(long[])} method
     * in order to get the thread information objects for each of the given thread
     * IDs.
     *
     * @param IDs this is the array of thread IDs for which information is to be
     * returned.
     *
     * @return the information for the given threads or a zero length array if the
     * information cannot be retrieved for any reason.
     *
     * @see java.lang.management.ThreadMXBean#getThreadInfo
     */
    private static Object[] getThreadInfoByIDs(long[] IDs)
    {
        Object[] info = null;
        if (threadMXBean != null
        &&  getThreadInfoFromArray != null)
        {
            try
            {
                Object[] args = { IDs };
                // Entries in the result may be null for IDs whose threads are no longer alive.
                info = (Object[]) getThreadInfoFromArray.invoke(threadMXBean, args);
            }
            catch (Throwable x) { }
        }

        if (info == null)
        {
            // Callers never get null; an empty array means nothing could be retrieved.
            info = new Object[0];
        }

        return info;
    }


    /**
     * This convenience method finds the monitor-deadlocked threads and
     * produces a string detailing any detected deadlocks that are not already
     * contained in the given list. The IDs of newly detected deadlocked threads
     * are added to the given list, while the string presents details of those
     * threads. If deadlock detection is unavailable, fails, or finds no new
     * deadlocked threads, this method returns <code>null</code>.
     *
     * @param knownDeadlocks this is the list of deadlocked thread IDs known
     * prior to this call (may be null). This list is updated to contain the IDs
     * of any newly detected deadlocked threads.
     *
     * @return the detailed string of any <em>new</em> deadlocks detected, or
     * <code>null</code> indicating that no new deadlocks were detected.
     */
    public static String reportDeadlocks(ArrayList knownDeadlocks)
    {
        if (threadMXBean == null)
            return null;

        if (findDeadlockedThreads == null)
            return null;

        long[] threads = null;
        try
        {
            // The bean returns null when no threads are deadlocked; that case is handled below
            // together with an empty array.
            threads =
                (long[]) findDeadlockedThreads.invoke(threadMXBean, noArgs);
        }
        catch(Throwable t)
        {
            return null;
        }

        if (threads == null || threads.length == 0)
            return null;

        final ArrayList dumpIDs = new ArrayList(threads.length);
        // Only IDs not yet in knownDeadlocks are kept. Example: known [5] and deadlocked [5, 7]
        // give dumpIDs [7] and the header "Found 1 new deadlocked threads (2 total deadlocked)".
        for (int ix = 0;  ix < threads.length;  ix++)
        {
            boolean found = false;
            if (knownDeadlocks != null)
            {
                Iterator itr = knownDeadlocks.iterator();
                while (!found && itr.hasNext())
                {
                    // Every element of knownDeadlocks must be a Number; anything else throws
                    // ClassCastException out of this method.
                    found = threads[ix] == ((Number) itr.next()).longValue();
                }
            }

            if (!found)
                dumpIDs.add(new Long(threads[ix]));
        }

        // When every deadlocked thread was already known, nothing is reported.
        if (dumpIDs.size() == 0)
            return null;

        // Recording the new IDs before dumping means a later call with the same list reports each
        // deadlocked thread only once.
        if (knownDeadlocks != null)
            knownDeadlocks.addAll(dumpIDs);

        // dumpIDs is final so the anonymous filter can read it; the filter admits only the newly
        // found threads.
        ThreadDump.ThreadDumpFilter filter = new ThreadDump.ThreadDumpFilter()
        {
            public boolean include(Thread t)
            {
                // A thread whose ID cannot be read gets -1 here and is compared as such.
                long id = ThreadUtils.getThreadId(t);
                for (int ix = 0;  ix < dumpIDs.size();  ix++)
                {
                    if (((Number) dumpIDs.get(ix)).longValue() == id)
                        return true;
                }

                return false;
            }

            public String toString()
            {
                return "Deadlocked threads: " + dumpIDs;
            }
        };

        StringWriter writer = new StringWriter();
        ThreadDump.print(new PrintWriter(writer), filter);
        writer.flush();

        return "Found " + dumpIDs.size() + " new deadlocked threads (" +
               threads.length + " total deadlocked):\n" + writer.toString();
    }


    /**
     * An attempt will be made to find a deadlocked thread every minute.
     */
    private static final long DEADLOCK_TRACKING_CHECK_INTERVAL = 60000;

    /**
     * This static variable holds a reference to the thread used to periodically
     * scan for deadlocking threads when enabled.
     */
    private static volatile DeadlockTrackerThread deadlockTracker = null;


    /**
     * This private class is used to track and report new deadlocking threads
     * every minute.  Each deadlock is only reported once.
     */
    private static class DeadlockTrackerThread
    extends WorkerThread
    {
        /** This flag indicates when the thread should be checking for deadlocks. */
        private volatile boolean checking = true;

        /**
         * Constructs a minimum priority daemon instance of this thread.
         */
        DeadlockTrackerThread()
        {
            // Minimum priority keeps the periodic scan from competing with other threads.
            super("Deadlock Tracking Thread",
                    Thread.MIN_PRIORITY);
            // As a daemon the tracker never keeps the JVM from exiting. setDaemon must precede
            // start, which holds because it is done in the constructor.
            setDaemon(true);
        }


        /**
         * Returns the indicator for whether deadlocks are actively being looked for.
         *
         * @return <code>true</code> if deadlocks are being looked for, <code>false</code>
         * if they are not.
         */
        public boolean isChecking()
        {
            return checking;
        }


        /**
         * Configures the thread for looking for deadlocks or not, according to the
         * value of the given boolean.  If checking is stopped, the thread will also
         * be interrupted if it is sleeping so that it can shut itself down.
         *
         * @param b a boolean indicating whether deadlocks should be checked for.
         */
        public void setChecking(boolean b)
        {
            // The flag is cleared before interrupting, so even if the interrupt lands while
            // reportDeadlocks runs rather than during the sleep, the loop test still stops the
            // thread.
            checking = b;
            if (!checking)
                interrupt();
        }


        /**
         * Simply loops and checks for deadlocks when enabled.
         */
        public void run()
        {
            // The known list lives only in this thread, so a newly started tracker reports
            // existing deadlocks again.
            ArrayList knownDeadlocks = new ArrayList();
            Debug.message(this, "run",
                    "DeadlockTrackerThread starting: " + this);
            try
            {
                while (checking)
                {
                    // The first scan happens at once on start, then one every
                    // DEADLOCK_TRACKING_CHECK_INTERVAL (60000 ms).
                    String report = ThreadUtils.reportDeadlocks(knownDeadlocks);
                    if (report != null)
                        Debug.error(this, "run", report);

                    // An interrupt ends the loop whatever the flag says.
                    try { Thread.sleep(DEADLOCK_TRACKING_CHECK_INTERVAL); }
                    catch (InterruptedException intx) { break; }
                }
            }
            finally
            {
                // The exit message is logged even when reportDeadlocks throws.
                Debug.message(this, "run",
                        "DeadlockTrackerThread exiting: " + this);
            }
        }
    }


    /**
     * Returns a flag indicating whether or not deadlock tracking is possible.
     *
     * @return <code>true</code> if deadlock tracking is possible, <code>false</code>
     * if it is not.
     */
    public static boolean isTrackingDeadlocksSupported()
    {
        return threadMXBean != null && findDeadlockedThreads != null;
    }


    /**
     * Returns a flag indicating whether or not deadlock tracking is currently
     * enabled.
     *
     * @return <code>true</code> if deadlock tracking is enabled,
     * <code>false</code> if it is not.
     */
    public static synchronized boolean isTrackingDeadlocksEnabled()
    {
        // A tracker told to stop may still be alive while finishing, and one that died from an
        // exception is no longer alive though its flag is still set, so all three conditions are
        // needed.
        return ((deadlockTracker != null) && deadlockTracker.isChecking()
                && deadlockTracker.isAlive());
    }


    /**
     * Enables or disables deadlock tracking according to the given flag.
     *
     * <p>
     * If tracking is enabled, a background thread is started (unless one is
     * already running) that checks for deadlocks every minute and reports
     * any newly deadlocked threads.
     *
     * <p>
     * If tracking is disabled, the background thread is told to stop.
     *
     * @param trackingEnabled the flag indicating whether deadlock tracking
     * is to be enabled or disabled.
     *
     * @see #isTrackingDeadlocksEnabled
     */
    public static synchronized void setTrackingDeadlocksEnabled(boolean trackingEnabled)
    {
        boolean checking = trackingEnabled;

        // An existing tracker is signalled first; disabling only signals it and never waits for it
        // to exit.
        if (deadlockTracker != null && (!checking || deadlockTracker.isChecking()))
            deadlockTracker.setChecking(checking);

        // A new tracker is started only when none exists or the previous one has exited or was
        // told to stop. It is started even when isTrackingDeadlocksSupported is false, in which
        // case every scan reports nothing.
        if (checking
        && (deadlockTracker == null || !deadlockTracker.isAlive()
            || !deadlockTracker.isChecking()))
        {
            deadlockTracker = new DeadlockTrackerThread();
            deadlockTracker.start();
        }
    }


    /**
     * This utility method will create a dead-lock for unit test and development
     * purposes only.  Once this method is called, the JVM should be considered
     * unusable.
     */
    static void createTestDeadlock()
    {
        final Object lock1 = new Object();
        final Object lock2 = new Object();

        // T1 takes lock1 then lock2 while T2 takes lock2 then lock1; the opposite order is what
        // produces the deadlock.
        Thread t1 = new Thread("Deadlock Test T1")
        {
            public void run()
            {
                synchronized (lock1)
                {
                    // The 1500 ms pause gives each thread time to hold its first lock before
                    // reaching for the second.
                    try {Thread.sleep(1500); } catch (Throwable ignored) {}

                    synchronized (lock2)
                    {
                        // The long sleep and the notify calls are reached only if the deadlock
                        // does not form.
                        try {Thread.sleep(300000); } catch (Throwable ignored) {}
                        lock2.notify();
                    }
                    lock1.notify();
                }
            }
        };

        Thread t2 = new Thread("Deadlock Test T2")
        {
            public void run()
            {
                synchronized (lock2)
                {
                    try {Thread.sleep(1500); } catch (Throwable ignored) {}

                    synchronized (lock1)
                    {
                        try {Thread.sleep(300000); } catch (Throwable ignored) {}
                        lock1.notify();
                    }
                    lock2.notify();
                }
            }
        };

        Debug.message(threadUtilsClass == null ?
                (threadUtilsClass = loadClass("com.dormelio.util.ThreadUtils")) : threadUtilsClass,
                "createTestDeadlock",
                "Creating deadlock for testing.");
        // Both threads inherit daemon status from the caller and hold their locks forever once
        // deadlocked.
        t1.start();
        t2.start();
    }

    /**
     * Retrieve a Class object given its name.
     */
    static Class loadClass(String className)
    {
        try
        {
            return(Class.forName(className));
        }
        catch (ClassNotFoundException e)
        {
            // Turning the checked exception into an error lets loadClass be used inside the
            // class-caching expressions with no try block.
            throw(new NoClassDefFoundError(e.getMessage()));
        }
    }
}
