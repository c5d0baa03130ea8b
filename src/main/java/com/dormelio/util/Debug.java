/*
 * Formats debug, log, error, exception and lock-trace messages with an optional timestamp and
 * thread context, writes each line to one shared PrintStream and keeps the latest lines in a ring
 * buffer. Named DebugFlag objects are created on demand in a synchronized map and take their start
 * state from system properties. Exception reports include stack traces of wrapped causes and go to
 * registered ExceptionListeners. When the class com.dormelio.util.ExTRA is found by reflection,
 * the report is also posted there together with the recent console lines. When a log file is set,
 * output is appended to it and the file is renamed aside once the estimated size would reach the
 * limit; writing, rotation and setLogFile's stream swap all lock on Debug.class.
 */
package com.dormelio.util;

import com.dormelio.platform.Platform;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class provides control of debug messages, logging and exception
 * reporting.  Debug flags can be switched on dynamically at run-time, or at
 * start-up from the command line.
 *
 * To enable a debug flag named "xyz" from the command line you would add:
 * -Dcom.dormelio.debugFlag.xyz=true
 */
final public class Debug
{
    /**
     * Flag name whose enabled state a listener in the static block copies into showLocks, so
     * lockEnter and lockLeave print only while the flag is on.
     */
    public static final String DEBUG_LOCKS = "debug.locks";
    /**
     * Flag name watched in the static block; each time it is switched on, a new RuntimeException
     * is reported through exception(), which runs the whole reporting path once.
     */
    public static final String DEBUG_EXTRA = "ExTRA.test";

    /**
     * Sentinel for the lockNm argument of lockEnter and lockLeave. It is compared with ==, so only
     * this constant, not an equal string, makes the lock's own toString appear in the message.
     */
    public static final String USE_LOCK_STRING = "use lock.toString()";

    /**
     * Limit used by setLogFile(File); rotateLogs renames the file once its length plus the next
     * entry would reach this many characters.
     */
    public static final long DFT_LOG_LENGTH = 2000000L;

    /**
     * Selectors for setTimestampType, read by the switch in println; any value not listed there,
     * TS_OFF included, leaves entries without a time prefix.
     */
    public static final byte TS_OFF = 0;
    public static final byte TS_TIME = 1;
    public static final byte TS_DATETIME = 2;
    public static final byte TS_MILLISECONDS = 3;

    /**
     * Bit values for message kinds. They are ANDed with showThread and showThreadGroup to decide
     * which names go in front of an entry.
     */
    public static final byte MSG_NONE = 0x00;
    public static final byte MSG_LOG = 0x01;
    public static final byte MSG_DEBUG = 0x02;
    public static final byte MSG_ERROR = 0x04;
    public static final byte MSG_EXCEPTION = 0x08;
    public static final byte MSG_LOCK = 0x10;

    public static final byte MSG_ERRORS = MSG_ERROR | MSG_EXCEPTION;    // 0x0c
    public static final byte MSG_NON_LOG = MSG_ERROR | MSG_DEBUG | MSG_EXCEPTION | MSG_LOCK;    // 0x1e
    /**
     * All five kind bits, 0x1f.
     */
    public static final byte MSG_ALL = MSG_LOG | MSG_NON_LOG;

    /**
     * Source of padding for continuation lines in println; it is appended in chunks, so a prefix
     * of any length can be covered.
     */
    private static final String WHITESPACE = "                                ";

    /**
     * Capacity of the history ring: the last 50 printed lines are kept for replay and for the
     * console text attached to exception reports.
     */
    private static final int DFT_HISTORY_LEN = 50;

    /**
     * Also the lock for every flag lookup, insertion and snapshot.
     */
    private static HashMap flags;   // flags by name
    private static HistoryBuffer history;   // recent messages
    private static PrintStream log; // output stream for debug messages
    private static File         file;       // log file
    private static byte timestamp;  // timestamp on log entries
    private static String fileSuffix;   // suffix of log file, for rollover
    /**
     * A value of zero or less turns rotation off, because rotateLogs returns early in that case.
     */
    private static long maxlen;         // maximum log size for rotation
    private static byte showThreadGroup;// mask for message types w/ thr group
    private static byte showThread; // mask for message types w/ thread
    /**
     * Copy of the DEBUG_LOCKS flag's state, kept up to date by the listener in the static block.
     */
    private static boolean showLocks;   // debug lock ownership 

    private static LockInfo liveLocks;  // live lock list
    private static LockInfo freeLocks;  // free lock list
    private static int lastID;

    /**
     * Reflection handles into the ExTRA class; a null extraPost means reports stay local.
     */
    private static java.lang.Class extraCls = null;
    private static java.lang.reflect.Method extraPost = null;
    private static java.lang.reflect.Method extraInit = null;

    /**
     * Copy-on-write: add and remove replace the whole list, so fireExceptionListeners can iterate
     * it without taking a lock.
     */
    private static ArrayList exceptionListenerList = new ArrayList();
    private static final Object exceptionListenerLock = new Object();

    private static ExTRAGroup extraGroup = null;
    /**
     * One-element array used both as the counter for new group names and as the lock around that
     * counter.
     */
    private static final int extraGroupSerial[] = { 0 };


    /**
     * Static initializers run in textual order, so the fields further down that have initializers
     * (EMPTY_SIG, EMPTY_ARGLIST, the getCause caches) get their values only after this block ends;
     * code run from here must not depend on them.
     */
    static
    {
        flags = new HashMap();
        history = new HistoryBuffer(DFT_HISTORY_LEN);
        log = System.err;
        file = null;
        timestamp = TS_OFF;
        fileSuffix = null;
        maxlen = -1;
        // By default only MSG_LOCK entries get a context, in the form "group.thread"; other kinds
        // print without thread names.
        showThreadGroup = MSG_LOCK;
        showThread = MSG_LOCK;
        showLocks = false;

        liveLocks = null;
        freeLocks = null;
        lastID = 1;

        final DebugFlag debugLocks = getDebugFlag(DEBUG_LOCKS);
        // On each debugEnabled change event, showLocks is set to the flag's new state.
        debugLocks.addPropertyChangeListener("debugEnabled", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                DebugFlag dbLocks = (DebugFlag) e.getSource();
                showLocks = dbLocks.isEnabled();
            }
        });

        try
        {
            // The order must match the argument array built in logException: where, exception,
            // message, extra properties. Each conditional fills a static Class cache on first use.
            final Class postSig[] = {
                Debug.stringClass         == null ? (stringClass               = classForName("java.lang.String")) :               Debug.stringClass,
                Debug.throwableClass      == null ? (throwableClass            = classForName("java.lang.Throwable")) :            Debug.throwableClass,
                Debug.stringClass         == null ? (stringClass               = classForName("java.lang.String")) :               Debug.stringClass,
                Debug.mapClass            == null ? (mapClass                  = classForName("java.util.Map")) :                  Debug.mapClass,
            };
            final Class emptySig[] = {};

            // If the class or either method cannot be found, the catch clears both handles.
            // logException then skips posting and isExtraConfigured reports false.
            extraCls  = Class.forName("com.dormelio.util.ExTRA");
            extraPost = extraCls.getMethod("postException", postSig);
            extraInit = extraCls.getMethod("isInitialized", emptySig);
        }
        catch (Throwable t)
        {
            extraPost = null;
            extraInit = null;
        }

        final DebugFlag testExTRA = getDebugFlag(DEBUG_EXTRA);
        testExTRA.addPropertyChangeListener("debugEnabled", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                DebugFlag flag = (DebugFlag) e.getSource();
                // Only a change to enabled triggers the test report; disabling does nothing.
                if (!flag.isEnabled()) return;

                final Throwable t = new RuntimeException();
                exception(this, "propertyChange", t, false);
            }
        });
    }

    /**
     * Asks ExTRA.isInitialized through reflection. A missing handle, or any exception during the
     * call (a null result included), counts as not configured.
     */
    private static boolean isExtraConfigured()
    {
        if (extraInit == null) return false;
        try
        {
            final boolean xInit = ((Boolean) extraInit.invoke(null, EMPTY_ARGLIST)).booleanValue();
            return xInit;
        }
        catch (Exception x)
        {
            return false;
        }
    }

    /**
     * Returns a thread group whose uncaught exceptions are reported. This is tg itself when it is
     * already an ExTRAGroup or when ExTRA is not configured; otherwise an existing ExTRAGroup
     * among tg's direct children; otherwise a new child group.
     */
    public static ThreadGroup getTrappingGroup(final ThreadGroup tg)
    {
        if (tg instanceof ExTRAGroup) return tg;
        if (!isExtraConfigured()) return tg;
        int nGroups = tg.activeGroupCount();
        // Five spare slots allow for groups created between the count and the enumerate call,
        // which drops any groups that do not fit.
        final ThreadGroup groups[] = new ThreadGroup[nGroups+5];
        nGroups = tg.enumerate(groups, false);
        for (int ix = 0; ix < nGroups; ix++)
        {
            if (groups[ix] instanceof ExTRAGroup) return groups[ix];
        }
        int n = 0;
        synchronized (extraGroupSerial)
        {
            // The serial is increased under the lock, so new groups get distinct names such as
            // ExTRAgroup-1, ExTRAgroup-2.
            n = ++extraGroupSerial[0];
        }
        return new ExTRAGroup(tg, "ExTRAgroup-" + n);
    }

    public static ThreadGroup getTrappingGroup()
    {
        return getTrappingGroup(Thread.currentThread().getThreadGroup());
    }

    /**
     * Caches the first ExTRAGroup obtained for the current thread's group and returns it on later
     * calls.
     */
    public static ThreadGroup getExtraGroup()
    {
        if (extraGroup == null)
        {
            final ThreadGroup tg = getTrappingGroup();
            // A non-trapping group is returned without being cached, so a later call tries again,
            // for example once ExTRA reports it is initialized.
            if (!(tg instanceof ExTRAGroup)) return tg;
            extraGroup = (ExTRAGroup) tg;
            System.err.println("ExTRA ThreadGroup parent=" + extraGroup.getParent());
        }
        return extraGroup;
    }

    /**
     * This routine will find or create a DebugFlag with the given name.
     *
     * @param name the name of the debug flag to find or create
     * @return the debug flag with that name
     */
    public static DebugFlag getDebugFlag(final String name)
    {
        return getDebugFlag(name, false, null);
    }

    public static DebugFlag getDebugFlag(final String name, final boolean initState)
    {
        return getDebugFlag(name, initState, null);
    }

    /**
     * Looks the name up under the flags lock and, if it is absent, creates the flag and stores it.
     * The listener and the initialization message are handled afterwards, outside the lock.
     */
    public static DebugFlag getDebugFlag(final String name, final boolean initState, final PropertyChangeListener lst)
    {
        DebugFlag   flag = null;

        synchronized (flags)
        {
            if (flags.containsKey(name))
            {
                flag = (DebugFlag) flags.get(name);
            }
            else
            {
                // Boolean.getBoolean is true only when the system property
                // "com.dormelio.debugFlag.<name>" equals "true", ignoring case.
                final boolean override = Boolean.getBoolean("com.dormelio.debugFlag." + name);

                flag = new DebugFlag(name);

                // The flag is switched on when either initState or the system property is true.
                // For example, initState false with property "true" gives enabled; initState true
                // enables it whatever the property says.
                if (initState || override != flag.isEnabled())
                {
                    flag.setEnabled(initState || override);
                }

                flags.put(name, flag);
            }
        }

        // The listener is attached on every call, whether the flag was found or created.
        if (lst != null) flag.addPropertyChangeListener(lst);

        // For a flag that already exists, initState does not change its state, yet the message is
        // still logged, with the caller's stack trace.
        if (initState)
        {
            message(debugClass != null ? debugClass : (debugClass = classForName("com.dormelio.util.Debug")),
                "getDebugFlag", "Flag '" + name + "' is initialized to " + initState + "\n" + getStackTrace(new Exception()));
        }

        return flag;
    }

    /**
     * Checks for a flag without creating one, unlike getDebugFlag.
     */
    public static boolean exists(final String name)
    {
        boolean exists = false;

        synchronized (flags)
        {
            exists = flags.containsKey(name);
        }

        return exists;
    }

    /**
     * Takes a snapshot under the lock and turns the flags off after releasing it, so change
     * listeners do not run while the flags map is locked.
     */
    public static void clearAllDebugFlags()
    {
        final Iterator i;
        synchronized (flags)
        {
            i = new ArrayList(flags.values()).iterator();
        }

        while (i.hasNext())
        {
            final DebugFlag    flag = (DebugFlag) i.next();
            flag.setEnabled(false);
        }
    }

    /**
     * The value is not checked; values outside the TS_ constants print no timestamp.
     */
    public static void setTimestampType(final byte kind)
    {
        timestamp = kind;
    }

    public static byte getTimestampType()
    {
        return timestamp;
    }

    /**
     * Takes a mask of MSG_ bits; kinds whose bit is set get the thread name in their context.
     */
    public static void setShowThreadMask(final byte show)
    {
        showThread = show;
    }

    public static byte getShowThreadMask()
    {
        return showThread;
    }

    public static void setShowThreadGroupMask(final byte show)
    {
        showThreadGroup = show;
    }

    public static byte getShowThreadGroupmask()
    {
        return showThreadGroup;
    }

    /**
     * Iterates a copy of the flags, so later additions are not seen and iterator removal affects
     * only the copy.
     */
    public static Iterator iterator()
    {
        synchronized (flags)
        {
            return new ArrayList(flags.values()).iterator();
        }
    }

    /**
     * Clearing file turns rotation off, and a later setLogFile will not close this stream because
     * it closes the old stream only when file is set.
     */
    public static void setLogStream(final PrintStream str)
    {
        file = null;
        log = str;
        maxlen = -1;
    }

    public static PrintStream getLogStream()
    {
        return log;
    }

    public static void replayHistory(final PrintStream strm)
    {
        replayHistory(strm, history.getLength());
    }

    /**
     * Lines are printed oldest first; a count larger than the stored number prints only what is
     * stored.
     */
    public static void replayHistory(final PrintStream strm, final int count)
    {
        final String[] messages = history.getRecent(count);

        for (int ix=0; ix<messages.length; ix++)
        {
            strm.println(messages[ix]);
        }
    }

    public static String[] getHistory()
    {
        return history.getRecent(history.getLength());
    }

    public static String[] getHistory(final int count)
    {
        return history.getRecent(count);
    }

    public static void setLogFile(final File logFile)
    throws IOException
    {
        setLogFile(logFile, DFT_LOG_LENGTH);
    }

    /**
     * Opens the file for appending before taking the lock. If opening fails, the IOException
     * leaves the current log untouched.
     */
    public static void setLogFile(final File logFile, final long maxlength)
    throws IOException
    {
        final FileOutputStream stream = new FileOutputStream(logFile.getCanonicalPath(), true);
        final PrintStream printer = new PrintStream(stream);
        final String logName = logFile.getName();
        final int logDot = logName.lastIndexOf('.');

        synchronized (Debug.class)
        {
            // Only a stream this class opened for a file is closed; System.err or a stream given
            // to setLogStream stays open.
            if (file != null) log.close();
            log = printer;
            file = new File(logFile.getAbsolutePath());
            maxlen = maxlength;
        }

        // Suffix used by rename, taken after the last dot: "app.log" gives "log", while "app"
        // gives null.
        if (logDot >= 0)
        {
            fileSuffix = logName.substring(logDot + 1);
        }
        else
        {
            fileSuffix = null;
        }
    }

    public static File getLogFile()
    {
        return file;
    }

    public static void log(final String msg)
    {
        println(MSG_LOG, msg);
    }

    /**
     * Proxy variants use the given group and thread names in place of the current thread's names.
     */
    public static void proxyLog(final String forGrp, final String forThread, final String msg)
    {
        println(forGrp, forThread, MSG_LOG, msg);
    }

    /**
     * Entries have the form "Class.method: msg", where Class is the short name from getClassName.
     */
    public static void log(final Object src, final String method, final String msg)
    {
        println(MSG_LOG, getClassName(src) + "." + method + ": " + msg);
    }

    public static void proxyLog(final String forGrp, final String forThread, final Object src, final String method, final String msg)
    {
        println(forGrp, forThread, MSG_LOG, getClassName(src) + "." + method + ": " + msg);
    }

    public static void message(final String msg)
    {
        println(MSG_DEBUG, msg);
    }

    public static void proxyMessage(final String forGrp, final String forThread, final String msg)
    {
        println(forGrp, forThread, MSG_DEBUG, msg);
    }

    public static void message(final Object src, final String method, final String msg)
    {
        println(MSG_DEBUG, getClassName(src) + "." + method + ": " + msg);
    }

    /**
     * Variant of message that stamps the entry with the given time.
     */
    public static void message(final Object src, final String method, final String msg, final long time)
    {
        // The entry is stamped with the given time instead of the current time, but the thread
        // context still comes from the calling thread.
        println(MSG_DEBUG, getClassName(src) + "." + method + ": " + msg, time);
    }

    public static void proxyMessage(final String forGrp, final String forThread, final Object src, final String method, final String msg)
    {
        println(forGrp, forThread, MSG_DEBUG, getClassName(src) + "." + method + ": " + msg);
    }

    public static void error(final String msg)
    {
        println(MSG_ERROR, "Application Error: " + msg);

    }

    public static void proxyError(final String forGrp, final String forThread, final String msg)
    {
        println(forGrp, forThread, MSG_ERROR, "Application Error: " + msg);
    }

    public static void error(final Object src, final String method, final String msg)
    {
        println(MSG_ERROR, "Application error in " + getClassName(src) + "." + method + ": " + msg);
    }

    public static void proxyError(final String forGrp, final String forThread, final Object src, final String method, final String msg)
    {
        println(forGrp, forThread, MSG_ERROR, "Application error in " + getClassName(src) + "." + method + ": " + msg);
    }

    /**
     * When trace is true the full stack trace, wrapped causes included, is written; when it is
     * false only the exception's toString is written.
     */
    public static void exception(final Object src, final String method, final Throwable ex, final boolean trace)
    {
        exception(src, method, ex, trace, null);
    }

    public static void proxyException(final String forGrp, final String forThread, final Object src, final String method, final Throwable ex, final boolean trace)
    {
        proxyException(forGrp, forThread, src, method, ex, trace, null);
    }

    public static void exception(final Object src, final String method, final Throwable ex, final boolean trace, final String msg)
    {
        // The context is taken here, on the reporting thread, before any listener or ExTRA call
        // runs.
        final String context = getThreadContext(MSG_EXCEPTION);
        logException(context, src, method, ex, trace, msg);
    }

    public static void proxyException(final String forGrp, final String forThread, final Object src, final String method, final Throwable ex, final boolean trace, final String msg)
    {
        final String context = getProxyContext(forGrp, forThread, MSG_EXCEPTION);
        logException(context, src, method, ex, trace, msg);
    }

    /**
     * Builds a single entry from its location, message and trace, prints it, passes it to
     * listeners, then posts it to ExTRA together with the listeners' properties and the recent
     * console lines.
     */
    private static void logException(final String context, final Object src, final String method, final Throwable ex, final boolean trace, final String msg)
    {
        final StringBuffer    entry = new StringBuffer("Application Exception");
        String  where = null;

        // With a null method, where stays null; that null is what listeners get from getCatcher
        // and what ExTRA receives.
        if (method != null)
        {
            where = getClassName(src) + "." + method;
            entry.append(" in ");
            entry.append(where);
        }

        if (msg != null)
        {
            entry.append("\n");
            entry.append(msg);
        }

        entry.append(": ");

        boolean hasValidTrace = false;

        if (trace)
        {
            final String st = getStackTrace(ex);
            final int    ix = st.indexOf('\n');

            // A trace counts as valid when a frame line follows the first line. For example,
            // "Exception Trace - java.lang.RuntimeException\n\tat A.b(A.java)" passes, while a
            // trace that is only its header line does not.
            hasValidTrace = (ix >= 0) && ((st.indexOf(" at ", ix) >= 0) || (st.indexOf("\tat ", ix) >= 0));

            entry.append(st);
        }
        else
        {
            entry.append(ex);
        }

        // For memory errors, the result of Platform.getExtendedMemoryStatus is added to the entry.
        if (ex instanceof OutOfMemoryError) entry.append("\n" + Platform.getExtendedMemoryStatus());

        // When the printed trace has no frames, the stack of this reporting call is appended so
        // the entry still shows where it came from.
        if (trace && !hasValidTrace) entry.append("\nReported by: " + getStackTrace(new Throwable()));

        // History is read before the entry itself is printed, so the console text holds only
        // earlier lines; lines that are blank after trimming are skipped.
        final String[] consoleHistory = getHistory();
        final StringBuffer consoleText = new StringBuffer(1024);
        for (int ix = 0; ix < consoleHistory.length; ix++)
        {
            if (consoleHistory[ix] == null || consoleHistory[ix].trim().length() == 0) continue;
            if (consoleText.length() > 0) consoleText.append('\n');
            consoleText.append(consoleHistory[ix]);
        }

        println(context, entry.toString());

        // Listeners can add entries to the returned Properties; it is null when no listener ran.
        Properties extraProps = fireExceptionListeners(where, ex);
        if (consoleText.length() > 0)
        {
            if (extraProps == null) extraProps = new Properties();
            extraProps.put("console", consoleText.toString());
        }

        if (extraPost != null)
        {
            final Object[] args = { where, ex, msg, extraProps };

            try
            {
                extraPost.invoke(null, args);
            }
            catch (Throwable t)
            {
                // A failed post is only logged as a debug message; the report is not retried.
                message(debugClass != null ? debugClass : (debugClass = classForName("com.dormelio.util.Debug")),
                    "exception", t.toString());
            }
        }
    }

    /**
     * A listener already present is ignored. Otherwise a new list with it added replaces the old
     * one, which leaves any iteration in progress undisturbed.
     */
    public static void addExceptionListener(final ExceptionListener l)
    {
        synchronized(exceptionListenerLock)
        {
            if (exceptionListenerList.contains(l)) return;
            final ArrayList neoList = (ArrayList)exceptionListenerList.clone();
            neoList.add(l);
            exceptionListenerList = neoList;
        }
    }

    public static void removeExceptionListener(final ExceptionListener l)
    {
        synchronized(exceptionListenerLock)
        {
            if (!exceptionListenerList.contains(l)) return;
            final ArrayList neoList = (ArrayList)exceptionListenerList.clone();
            neoList.remove(l);
            exceptionListenerList = neoList;
        }
    }

    /**
     * Gives every listener one shared event and one shared Properties object, so properties set by
     * one listener are seen by later ones and returned to logException.
     */
    static Properties fireExceptionListeners(final String where, final Throwable t)
    {
        ExceptionEvent ev = null;
        Properties props = null;

        // Iterates the list as it stood at this moment; listeners added or removed meanwhile take
        // effect on the next report.
        final Iterator it = exceptionListenerList.iterator();
        while (it.hasNext())
        {
            ExceptionListener l = null;
            try
            {
                l = (ExceptionListener)it.next();
                if (l == null) continue;
                // The event and properties are made only at the first non-null listener, so with
                // no listeners the method returns null.
                if (props == null) props = new Properties();
                if (ev == null) ev = new ExceptionEvent(where, t, props);
                l.exceptionReported(ev);
            }
            catch (Throwable failure)
            {
                // A failing listener is reported as an error and the loop goes on with the next
                // one.
                error(debugClass != null ? debugClass : (debugClass = classForName("com.dormelio.util.Debug")),
                    "fireExceptionListeners", "Exception while procesing exception listener " + l + ": " + getStackTrace(failure));
            }
        }
        return props;
    }

    /**
     * Prints "src.method - ACQUIRE name@id" only while showLocks is on. For example, lockNm
     * "cache" on a lock whose identity hash is 1234 gives "cache@1234".
     */
    public static void lockEnter(final Object src, final String method, final String lockNm, final Object lock)
    {
        if (!showLocks)
        {
            return;
        }

        // The identity hash tells apart lock objects that have equal names or equal toString
        // values.
        final int id = System.identityHashCode(lock);
        String srcDesc;
        String lockDesc;

        // With a null src, the method string alone describes the caller.
        if (src == null)
        {
            srcDesc = method;
        }
        else
        {
            srcDesc = getClassName(src) + "." + method;
        }

        if (lockNm == null)
        {
            lockDesc = "@" + id;
        }
        else if (lockNm == USE_LOCK_STRING) {
            lockDesc = lock + "@" + id;
        }
        else
        {
            lockDesc = lockNm + "@" + id;
        }

        println(MSG_LOCK, srcDesc + " - ACQUIRE " + lockDesc);
    }

    /**
     * Mirror of lockEnter that prints RELEASE; both must build the lock description the same way
     * so that matching entries can be paired.
     */
    public static void lockLeave(final Object src, final String method, final String lockNm, final Object lock)
    {
        if (!showLocks)
        {
            return;
        }

        final int id = System.identityHashCode(lock);
        String srcDesc;
        String lockDesc;

        if (src == null)
        {
            srcDesc = method;
        }
        else
        {
            srcDesc = getClassName(src) + "." + method;
        }

        if (lockNm == null)
        {
            lockDesc = "@" + id;
        }
        else if (lockNm == USE_LOCK_STRING) {
            lockDesc = lock + "@" + id;
        }
        else
        {
            lockDesc = lockNm + "@" + id;
        }

        println(MSG_LOCK, srcDesc + " - RELEASE " + lockDesc);
    }

    /**
     * These three calls wrap the Runnable so that its exceptions are reported here and its queue,
     * start and finish are logged while UtilDebug.SWING_INVOKE's show() is true.
     */
    public static void swingInvokeLater(final Runnable r)
    {
        Swing.invokeLater(new SwingDebugWrapper(r));
    }

    public static void swingInvokeAndWait(final Runnable r)
    throws InterruptedException
    {
        Swing.invokeAndWait(new SwingDebugWrapper(r));
    }

    public static void swingInvokeOnEventThread(final Runnable r)
    {
        Swing.invokeOnEventThread(new SwingDebugWrapper(r));
    }

    /**
     * A null src gives "N/A"; a String is used as the name itself; a Class gives its own name; any
     * other object gives the name of its runtime class.
     */
    private static String getClassName(final Object src)
    {
        if (src == null)
        {
            return "N/A";
        }

        String full;
        int loc;

        if (src instanceof String)
        {
            full = (String) src;
        }
        else if (src instanceof Class)
        {
            full = ((Class) src).getName();
        }
        else
        {
            full = src.getClass().getName();
        }

        // This keeps the text after the last dot. A name without a dot is kept whole, since -1 + 1
        // = 0. "com.dormelio.util.Debug" gives "Debug", while nested classes keep their "$"
        // part.
        loc = full.lastIndexOf(".");

        return full.substring(loc + 1);
    }

    /**
     * Picks names by masking type. When both masks contain the bit, the result is "group.thread".
     * For example, with the defaults, type MSG_LOCK on thread "main" in group "main" gives
     * "main.main", while MSG_LOG gives null.
     */
    private static String getThreadContext(final byte type)
    {
        String  threadGroupNm = null;
        String  threadNm = null;

        if (((showThreadGroup & showThread) & type) != 0)
        {
            final Thread    thr = Thread.currentThread();
            final ThreadGroup   grp = thr.getThreadGroup();

            threadNm = thr.getName();

            if (grp != null)
            {
                threadGroupNm = grp.getName();
            }
        }
        else if ((showThreadGroup & type) != 0)
        {
            final ThreadGroup   grp = Thread.currentThread().getThreadGroup();

            if (grp != null)
            {
                threadGroupNm = grp.getName();
            }
        }
        else if ((showThread & type) != 0)
        {
            threadNm = Thread.currentThread().getName();
        }

        // Empty names are treated as absent, so no stray separator is printed.
        if ((threadGroupNm != null) && threadGroupNm.equals(""))
        {
            threadGroupNm = null;
        }

        if ((threadNm != null) && threadNm.equals(""))
        {
            threadNm = null;
        }

        if ((threadGroupNm != null) && (threadNm != null))
        {
            return threadGroupNm + "." + threadNm;
        }
        else if (threadGroupNm != null)
        {
            return threadGroupNm;
        }
        else if (threadNm != null)
        {
            return threadNm;
        }
        else
        {
            return null;
        }
    }

    /**
     * Unlike getThreadContext, this uses the names given by the caller, wraps them in brackets and
     * does not drop empty names.
     */
    private static String getProxyContext(final String grp, final String thr, final byte type)
    {
        String threadGroupNm = grp;
        String threadNm = thr;

        if ((type & showThreadGroup) == 0)
        {
            threadGroupNm = null;
        }

        if ((type & showThread) == 0)
        {
            threadNm = null;
        }

        if ((threadNm != null) && (threadGroupNm != null))
        {
            return "[" + threadGroupNm + "." + threadNm + "]";
        }
        else if (threadGroupNm != null)
        {
            return "[" + threadGroupNm + "]";
        }
        else if (threadNm != null)
        {
            return "[" + threadNm + "]";
        }
        else
        {
            return null;
        }
    }

    /**
     * These overloads only decide where the context comes from: the current thread via type, or
     * the caller's names via the proxy variant.
     */
    private static void println(byte type, String str, final long time)
    {
        println(getThreadContext(type), str, time);
    }

    private static void println(byte type, String str)
    {
        println(getThreadContext(type), str);
    }

    private static void println(String grp, String thr, byte type, String str)
    {
        println(getProxyContext(grp, thr, type), str);
    }

    private static void println(final String context, final String str)
    {
        println(context, str, System.currentTimeMillis());
    }

    /**
     * Writes an entry in the form "[time ]context: text". For example, with TS_TIME and context
     * "main" the prefix is "HH:mm:ss SSS main: ", 19 characters, and each further line of str is
     * indented by 19 spaces.
     */
    private static void println(final String context, final String str, final long now)
    {
        final StringBuffer buf = new StringBuffer();

        switch (timestamp)
        {
            case TS_TIME:
            {
                final Date date = new Date(now);
                // A new formatter is made on each call; SimpleDateFormat instances are not
                // thread-safe, so none is shared.
                final DateFormat fmt = new SimpleDateFormat("HH:mm:ss SSS");

                buf.append(fmt.format(date));
                buf.append(" ");

                break;
            }

            case TS_DATETIME:
            {
                final Date date = new Date(now);
                final DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

                buf.append(fmt.format(date));
                buf.append(" ");

                break;
            }

            case TS_MILLISECONDS:
            {
                buf.append(now);
                buf.append(' ');

                break;
            }

            default:
            {
                break;
            }
        }

        if (context != null)
        {
            buf.append(context);
            buf.append(": ");
        }

        // Measured before the text is added, so continuation lines line up under the first line's
        // text.
        int prefixLen = buf.length();

        // Holding the class lock keeps the lines of one entry together, and makes sure rotation,
        // writing and history all use the same log stream.
        synchronized (Debug.class)
        {
            // Rotation runs before writing, so the whole entry goes into the new file rather than
            // being split across two files.
            rotateLogs(str, prefixLen);

            int prev = 0;
            int nl = 0;

            // Each newline in str ends an output line; every line is written, stored in history,
            // and then the buffer is refilled with padding only.
            while ((nl = str.indexOf('\n', prev)) >= 0)
            {
                buf.append(str.substring(prev, nl));
                log.println(buf);
                history.append(buf.toString());
                buf.setLength(0);

                for (int i = prefixLen; i > 0;)
                {
                    if (i > WHITESPACE.length())
                    {
                        buf.append(WHITESPACE);
                        i -= WHITESPACE.length();
                    }
                    else
                    {
                        buf.append(WHITESPACE.substring(0, i));
                        i = 0;
                    }
                }

                prev = nl + 1;
            }

            buf.append(str.substring(prev));
            log.println(buf);
            history.append(buf.toString());

            // Flushing after every entry means no buffered output is lost if the process ends
            // abruptly.
            log.flush();
        }
    }

    /**
     * Returns a stack trace for the given exception.  This ensures a valid trace
     * even in the face of an out of memory condition.
     *
     * @param  t    the exception to trace
     * @return a stack trace for the given exception
     */
    public static String getStackTrace(final Throwable t)
    {
        // Returns the printed trace, or the short failure text from the two-argument overload when
        // printing failed.
        StringWriter    writer = null;
        PrintWriter     printer = null;

        try
        {
            writer = new StringWriter(2048);
            printer = new PrintWriter(writer);

            final String    err = getStackTrace(t, printer);

            if (err != null)
            {
                try
                {
                    printer.flush();    // just to be sure...
                }
                catch (Throwable thr)
                {
                }

                try
                {
                    writer.flush();     // just to be sure...
                }
                catch (Throwable thr)
                {
                }

                return err;
            }
            else
            {
                printer.flush();    // just to be sure...

                return writer.toString();
            }
        }
        catch (OutOfMemoryError oome)
        {
            // Fixed strings build nothing large, so a useful text can still be returned while
            // memory is exhausted.
            if (t instanceof OutOfMemoryError) return "Out-of-memory";
            return "Out-of-memory: processing " + t;
        }
        catch (Throwable thr)
        {
            return "Exception (" + thr + ") encountered while processing: " + t;
        }
    }

    /**
     * Returns a stack trace with nested exceptions for the given exception.
     * This code ensures a valid trace even in the face of an out of memory
     * condition.
     *
     * @param  t      the exception to trace
     * @param  print  the print writer which receives the trace
     * @return null if printing went okay; otherwise a short description of
     *         the failure
     */
    public static String getStackTrace(final Throwable t, final PrintWriter print)
    {
        // Prints "Exception Trace - " and the trace, then one "Target Exception Trace - " block
        // for each wrapped exception found by getWrappedException, until it returns null.
        try
        {
            print.print("Exception Trace - ");

            try
            {
                // A failure while printing one trace is noted in the output, and the wrapped
                // causes are still printed.
                t.printStackTrace(print);
            }
            catch (Throwable thr)
            {
                print.println("Exception (" + thr + ") encountered while tracing " + t);
            }

            for (Throwable wrapped = getWrappedException(t); wrapped != null; wrapped = getWrappedException(wrapped))
            {
                print.print("Target Exception Trace - ");

                try
                {
                    wrapped.printStackTrace(print);
                }
                catch (Throwable thr)
                {
                    print.println("Exception (" + thr + ") encountered tracing wrapped exception " + wrapped);
                }
            }

            return null;    // yay!  everything printed!
        }
        catch (OutOfMemoryError oome)
        {
            if (t instanceof OutOfMemoryError) return "Out-of-memory(PrintWriter)";
            return "Out-of-memory: printing " + t;
        }
        catch (Throwable thr)
        {
            return "Exception (" + thr + ") encountered while printing: " + t;
        }
    }

    /**
     * If the given exception was caused by another exception, this method
     * returns that other exception.
     *
     * @param  exc   the potentially wrapped exception
     * @return the wrapped exception, if any; otherwise <code>null</code>
     */
    public static Throwable getWrappedException(final Throwable exc)
    {
        //
        // Use Throwable.getCause, looked up by reflection, if available
        //
        if (!getCauseReflected14)
        {
            // Set before the lookup, so a failed lookup is not tried again on later calls.
            getCauseReflected14 = true;

            try
            {
                getCauseMethod = (throwableClass != null ? throwableClass : (throwableClass = classForName("java.lang.Throwable"))).getMethod("getCause", EMPTY_SIG);
            }
            catch (Throwable thr)
            {
                getCauseMethod = null;
            }
        }

        // When getCause is available, its result, null included, is returned; the type-specific
        // lookups below run only when the getCause lookup failed or the call threw.
        if (getCauseMethod != null)
        {
            try
            {
                return (Throwable) getCauseMethod.invoke(exc, EMPTY_ARGLIST);
            }
            catch (Throwable thr)
            {
            }
        }

        //
        // Otherwise look up the type-specific accessors by reflection
        //
        if (!getCauseReflected12)
        {
            // Lookups for accessors of specific wrapper types, done once; a class or method that
            // cannot be found leaves its handles null, which disables that branch.
            getCauseReflected12 = true;

            //
            // Fetch getException method from ClassNotFoundException
            //
            try
            {
                getExClassNotFoundMethod = (classNotFoundExceptionClass != null ? classNotFoundExceptionClass : (classNotFoundExceptionClass = classForName("java.lang.ClassNotFoundException"))).getMethod("getException", EMPTY_SIG);
            }
            catch (Throwable thr)
            {
                getExClassNotFoundMethod = null;
            }

            //
            // Fetch getUndeclaredThrowable method UndeclaredThrowableException
            //
            try
            {
                final Class undThrCls = Class.forName("java.lang.reflect.UndeclaredThrowableException");
                undclThrowableExClass = undThrCls;
                getUndclThrowableMethod = undThrCls.getMethod("getUndeclaredThrowable", EMPTY_SIG);
            }
            catch (Throwable thr)
            {
                undclThrowableExClass = null;
                getUndclThrowableMethod = null;
            }

            //
            // Fetch getUndeclaredThrowable method of PrivilegedActionException
            //
            try
            {
                final Class prvActionExCls = Class.forName("java.security.PrivilegedActionException");
                privActionExClass = prvActionExCls;
                getExPrivActionExMethod = prvActionExCls.getMethod("getUndeclaredThrowable", EMPTY_SIG);
            }
            catch (Throwable thr)
            {
                privActionExClass = null;
                getExPrivActionExMethod = null;
            }

            //
            // Fetch getIOException method of PrinterIOException
            //
            try
            {
                final Class printerIOExCls = Class.forName("java.awt.print.PrinterIOException");
                printerIOExClass = printerIOExCls;
                getIOExceptionMethod = printerIOExCls.getMethod("getIOException", EMPTY_SIG);
            }
            catch (Throwable thr)
            {
                printerIOExClass = null;
                getIOExceptionMethod = null;
            }
        }

        //
        // Look for the known exception types that wrap another exception:
        //
        if (exc instanceof java.lang.reflect.InvocationTargetException)
        {
            return ((java.lang.reflect.InvocationTargetException) exc).getTargetException();
        }
        else if (exc instanceof ExceptionInInitializerError)
        {
            return ((ExceptionInInitializerError) exc).getException();
        }
        else if (exc instanceof ClassNotFoundException)
        {
            if (getExClassNotFoundMethod != null)
            {
                try
                {
                    return (Throwable) getExClassNotFoundMethod.invoke(exc, EMPTY_ARGLIST);
                }
                catch (Throwable thr)
                {
                }
            }
        }
        else if (exc instanceof java.io.WriteAbortedException)
        {
            // WriteAbortedException and RemoteException keep their cause in a public field named
            // detail.
            return ((java.io.WriteAbortedException) exc).detail;
        }
        else if (exc instanceof java.rmi.RemoteException)
        {
            return ((java.rmi.RemoteException) exc).detail;
        }
        else if ((undclThrowableExClass != null) && undclThrowableExClass.isInstance(exc))
        {
            if (getUndclThrowableMethod != null)
            {
                try
                {
                    return (Throwable) getUndclThrowableMethod.invoke(exc, EMPTY_ARGLIST);
                }
                catch (Throwable thr)
                {
                }
            }
        }
        else if ((privActionExClass != null) && privActionExClass.isInstance(exc))
        {
            if (getExPrivActionExMethod != null)
            {
                try
                {
                    return (Throwable) getExPrivActionExMethod.invoke(exc, EMPTY_ARGLIST);
                }
                catch (Throwable thr)
                {
                }
            }
        }
        else if ((printerIOExClass != null) && printerIOExClass.isInstance(exc))
        {
            if (getIOExceptionMethod != null)
            {
                try
                {
                    return (Throwable) getIOExceptionMethod.invoke(exc, EMPTY_ARGLIST);
                }
                catch (Throwable thr)
                {
                }
            }
        }

        return null;    // not wrapping anything as far as we know...
    }

    /**
     * Estimates the entry size as text length plus prefix+1 per line. For example, "a\nb" with a
     * 19-character prefix gives 3 + 2 × 20 = 43; if the file length plus 43 reaches maxlen, the
     * file is renamed and reopened.
     */
    private static void rotateLogs(final String text, final int prefix)
    {
        if (file == null)
        {
            return;
        }

        if (maxlen <= 0)
        {
            return;
        }

        int len = text.length();
        int      count = 1;
        int      index = text.indexOf('\n');

        while (index >= 0)
        {
            count++;
            index = text.indexOf("\n", index + 1);
        }

        len += count * (prefix + 1);

        // Below the limit nothing happens; rotation therefore only occurs when the limit would be
        // reached.
        if ((file.length() + len) < maxlen)
        {
            return;
        }

        // The stream is closed before renaming, so the renamed file holds all output written so
        // far.
        log.close();

        rename(file, fileSuffix);

        try
        {
            final FileOutputStream stream = new FileOutputStream(file.getCanonicalPath(), true);

            log = new PrintStream(stream);
        }
        catch (Exception ex)
        {
            // If reopening fails, output goes to System.err and rotation stays off until
            // setLogFile is called again.
            System.err.println("Unable to reopen log file after rotation.\n  " + ex.getMessage());
            log = System.err;
            maxlen = -1;
            file = null;

            return;
        }
    }

    /**
     * Inserts a time stamp in front of the suffix: with suffix "log", "debug.log" becomes
     * "debug.<yyyy-MM-dd_HH.mm.ss>.log" in the same directory.
     */
    private static void rename(final File logfile, String suffix)
    {
        final String      name = logfile.getName();

        String  logName;

        if (suffix != null)
        {
            final String    sufix = "." + suffix;

            if (name.endsWith(sufix))
            {
                logName = name.substring(0, name.length() - sufix.length());
            }
            else
            {
                logName = name;
                // When the name does not end in the suffix, the stamp is added to the whole name
                // and no suffix follows it.
                suffix = null;
            }
        }
        else
        {
            logName = name;
        }

        final DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
        final String next = fmt.format(new Date());

        String  nameNext;

        if (suffix != null)
        {
            nameNext = logName + "." + next + "." + suffix;
        }
        else
        {
            nameNext = logName + "." + next;
        }

        final File logNext = new File(logfile.getParent(), nameNext);

        // A failed rename is only reported on System.err.
        if (!logfile.renameTo(logNext))
        {
            System.err.println("rename failed");
        }
    }

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError, so the lazy
     * Class-cache expressions can use it inside field initializers and conditionals.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //----------------------------------------------------------------------------
    // Reflection support for unwrapping nested exceptions
    //----------------------------------------------------------------------------

    private static boolean getCauseReflected14 = false;
    /**
     * One-time reflection caches for getWrappedException, filled on its first call.
     */
    private static java.lang.reflect.Method getCauseMethod = null;
    private static boolean getCauseReflected12 = false;
    private static java.lang.reflect.Method getExClassNotFoundMethod = null;
    private static Class undclThrowableExClass = null;
    private static java.lang.reflect.Method getUndclThrowableMethod = null;
    private static Class privActionExClass = null;
    private static java.lang.reflect.Method getExPrivActionExMethod = null;
    private static Class printerIOExClass = null;
    private static java.lang.reflect.Method getIOExceptionMethod = null;
    /**
     * Shared empty arrays for looking up and invoking methods that take no parameters.
     */
    private static final Class EMPTY_SIG[] = {};
    private static final Object EMPTY_ARGLIST[] = {};

    /**
     * Class caches filled lazily by the conditional expressions that call classForName.
     */
    static Class stringClass;
    static Class throwableClass;
    static Class mapClass;
    static Class extraGroupClass;
    static Class debugClass;
    static Class classNotFoundExceptionClass;

    //----------------------------------------------------------------------------
    // Classes
    //----------------------------------------------------------------------------

    static class LockInfo
    {
        public Object   obj;
        public int      id;
        public int      ref;
    }

    //----------------------------------------------------------------------------
    // Inner classes
    //----------------------------------------------------------------------------

    static class HistoryBuffer
    {
        /**
         * Ring of the latest lines: pos is the index of the newest entry, and len counts stored
         * entries up to buf.length.
         */
        private String[]    buf = null;
        private int pos = -1;
        private int len = 0;

        HistoryBuffer(final int maxLen)
        {
            // A zero-length ring would make the modulo in append divide by zero, so the
            // constructor rejects it.
            if (maxLen <= 0)
            {
                throw new IllegalArgumentException("History length must be positive: " + maxLen);
            }

            buf = new String[maxLen];
        }

        int getLength()
        {
            return len;
        }

        /**
         * Null and empty strings are ignored. Once the ring is full, each append overwrites the
         * oldest slot; with capacity 50 and pos 49, the next line goes to slot 0.
         */
        void append(final String s)
        {
            if (s == null)
            {
                return;
            }

            if (s.length() < 1)
            {
                return;
            }

            if (len == 0)
            {
                pos = 0;
            }
            else
            {
                pos = ((pos + 1) % buf.length);
            }

            buf[pos] = s;

            if (len < buf.length)
            {
                len++;
            }
        }

        /**
         * Returns the last count entries, oldest first. For example, with capacity 50, 50 entries
         * and pos 3, count 5 gives start -1 + 50 = 49 and reads slots 49, 0, 1, 2, 3.
         */
        String[] getRecent(int count)
        {
            final ArrayList result = new ArrayList(count);

            if (count > len)
            {
                count = len;
            }

            int start = ((pos - count) + 1);

            if (start < 0)
            {
                start += buf.length;
            }

            for (int ix = 0; ix < count; ix++)
            {
                final String s = buf[(start + ix) % buf.length];

                if (s != null)
                {
                    result.add(s);
                }
            }

            return (String[]) result.toArray(new String[result.size()]);
        }
    }

    /**
     * Wraps a Runnable for the Swing queue so its exceptions are reported instead of being passed
     * on.
     */
    static class SwingDebugWrapper
            implements Runnable
    {
        Runnable r;
        long timestamp;

        public SwingDebugWrapper(final Runnable r)
        {
            this.r = r;
            // Taken when the task is queued, so toString's age covers both waiting and running.
            this.timestamp = System.currentTimeMillis();

            if (UtilDebug.SWING_INVOKE.show())
            {
                message(this, "<init>", "Queuing: " + this);
            }
        }

        public void run()
        {
            try
            {
                if (UtilDebug.SWING_INVOKE.show())
                {
                    message(this, "run", "Starting: " + this);
                }

                r.run();
            }
            catch (Throwable t)
            {
                // The Runnable, not the wrapper, is given as the source, so the report names the
                // task's class.
                exception(r, "run", t, true);
            }
            finally
            {
                if (UtilDebug.SWING_INVOKE.show())
                {
                    message(this, "run", "Finished: " + this);
                }
            }
        }

        public String toString()
        {
            // Age in milliseconds since queuing, followed by the task's class name and identity
            // hash.
            return "age=" + (System.currentTimeMillis() - timestamp) + " " + r.getClass().getName() + "@" + System.identityHashCode(r);
        }
    }

    /** The type used to hold listeners for the exception report service. */
    static public interface ExceptionListener extends EventListener
    {
        /**
         * Runs on the thread that reports the exception; properties added to
         * e.getExtraProperties() go along with the post to ExTRA.
         */
        void exceptionReported(final ExceptionEvent e);
    }

    public static class ExTRAGroup extends ThreadGroupLocal
    {
        public ExTRAGroup(final String name)
        {
            super(name);
        }

        public ExTRAGroup(final ThreadGroup parent, final String name)
        {
            super(parent, name);
        }

        /**
         * ThreadDeath is ignored; every other uncaught exception is reported with a full trace
         * under the name "Debug$ExTRAGroup".
         */
        public void uncaughtException(final Thread t, final Throwable e)
        {
            if (e instanceof ThreadDeath) return;
            exception((extraGroupClass != null ? extraGroupClass : (extraGroupClass = classForName("com.dormelio.util.Debug$ExTRAGroup"))),
                      "uncaughtException", e, true);
        }
    }

    /**
     * Event passed to exception listeners; the exception is both its source and its payload.
     */
    public static class ExceptionEvent extends java.util.EventObject
    {
        private String     catcher;
        private Throwable  exception;
        private Properties extraProps;

        public ExceptionEvent(final String where, final Throwable exc, final Properties props)
        {
            super(exc);
            catcher    = where;
            exception  = exc;
            extraProps = props;
        }

        public String getCatcher()
        {
            return catcher;
        }

        public Throwable getException()
        {
            return exception;
        }

        public Properties getExtraProperties()
        {
            // The same Properties object is passed to every listener in one report and then
            // returned to logException.
            return extraProps;
        }

        public String toString()
        {
            // Reads catcher, which is null when the report had no method name.
            return catcher + " caught " + exception.getClass().getName() + ": " + exception.getMessage();
        }
    }
}
