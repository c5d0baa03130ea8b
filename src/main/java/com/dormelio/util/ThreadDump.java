package com.dormelio.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Thread dump facility. Provides a way to dump stack traces for threads in a
 * Java VM, where the VM supports it.
 * <p>
 * If a thread dump can not be obtained, the dump contains no threads; if the
 * stack of a single thread can not be obtained, that thread is printed
 * without frames.
 * </p>
 */

public class ThreadDump
{
	/**
	 * Volatile so the unlocked check in initialize sees a flag set by another thread.
	 */
	private static volatile boolean	 initialized	 = false;
	/**
	 * Thread.getAllStackTraces and Thread.getStackTrace are reached by reflection so the class
	 * still loads on a VM lacking them; null means that call is unavailable.
	 */
	private static Method			 dumpAll		 = null;
	private static Method			 dumpThread		 = null;
	private static Object			 initLock		 = new Object();
	/**
	 * Shared empty signature and argument arrays for both no-argument calls.
	 */
	private static Class[]			 sig			 = new Class[0];
	private static Object[]			 args			 = new Object[0];

	/**
	 * Disallow instances.
	 */
	private ThreadDump()
	{
	}

	/**
	 * Determine if thread dump facilities are available.
	 * 
	 * @return true if thread dump facilities are available, false for no thread
	 *         dump facilities are available.
	 */
	public static boolean isAvailable()
	{
		initialize();
		// Availability depends only on the whole-VM dump; single-thread frames use dumpThread
		// separately.
		return dumpAll != null;
	}

	/**
	 * Print a thread dump for the current virtual machine.
	 */

	public static void print()
	{
		// A Printer with no target writes to the debug log.
		printDump(new Printer(), null);
	}

	/**
	 * Print a thread dump for the current virtual machine, for threads in the
	 * given thread group.
	 * 
	 * @param group the root group of threads; only threads contained by this
	 *            group (perhaps through subgroups) will be included.
	 */

	public static void print(ThreadGroup group)
	{
		printDump(new Printer(), new GroupFilter(group));
	}

	/**
	 * Print a thread dump for the current virtual machine, using the given
	 * filter.
	 * 
	 * @param filter indicates which threads to print
	 * 
	 * @see #isAvailable()
	 */

	public static void print(ThreadDumpFilter filter)
	{
		printDump(new Printer(), filter);
	}

	/**
	 * Print a stack dump for the given thread.
	 * 
	 * @param t the thread to dump.
	 * 
	 * @see #isAvailable()
	 */

	public static void print(Thread t)
	{
		printThread(new Printer(), t);
	}

	/**
	 * Print a thread dump for the current virtual machine to the given stream.
	 * 
	 * @param stream the destination stream.
	 */

	public static void print(PrintStream stream)
	{
		printDump(new Printer(stream), null);
	}

	/**
	 * Print a thread dump for the current virtual machine, for threads in the
	 * given thread group, to the given stream.
	 * 
	 * @param stream the destination stream.
	 * @param group the root group of threads; only threads contained by this
	 *            group (perhaps through subgroups) will be included.
	 * 
	 * @see #isAvailable()
	 */

	public static void print(PrintStream stream, ThreadGroup group)
	{
		printDump(new Printer(stream), new GroupFilter(group));
	}

	/**
	 * Print a thread dump for the current virtual machine, using the given
	 * filter.
	 * 
	 * @param stream the destination stream.
	 * @param filter indicates which threads to print
	 * 
	 * @see #isAvailable()
	 */

	public static void print(PrintStream stream, ThreadDumpFilter filter)
	{
		printDump(new Printer(stream), filter);
	}

	/**
	 * Print a stack dump for the given thread.
	 * 
	 * @param stream the destination stream.
	 * @param t the thread to dump.
	 * 
	 * @see #isAvailable()
	 */

	public static void print(PrintStream stream, Thread t)
	{
		printThread(new Printer(stream), t);
	}

	/**
	 * Print a thread dump for the current virtual machine to the given writer.
	 * 
	 * @param wrt the destination writer.
	 */

	public static void print(PrintWriter wrt)
	{
		printDump(new Printer(wrt), null);
	}

	/**
	 * Print a thread dump for the current virtual machine, for threads in the
	 * given thread group, to the given writer.
	 * 
	 * @param wrt the destination writer.
	 * @param group the root group of threads; only threads contained by this
	 *            group (perhaps through subgroups) will be included.
	 * 
	 * @see #isAvailable()
	 */

	public static void print(PrintWriter wrt, ThreadGroup group)
	{
		printDump(new Printer(wrt), new GroupFilter(group));
	}

	/**
	 * Print a thread dump for the current virtual machine, using the given
	 * filter.
	 * 
	 * @param wrt the destination writer.
	 * @param filter indicates which threads to print
	 * 
	 * @see #isAvailable()
	 */

	public static void print(PrintWriter wrt, ThreadDumpFilter filter)
	{
		printDump(new Printer(wrt), filter);
	}

	/**
	 * Print a stack dump for the given thread.
	 * 
	 * @param wrt the destination writer.
	 * @param t the thread to dump.
	 * 
	 * @see #isAvailable()
	 */

	public static void print(PrintWriter wrt, Thread t)
	{
		printThread(new Printer(wrt), t);
	}

	/**
	 * Print a thread dump for the current virtual machine to the given file.
	 * 
	 * @param f the destination file.
	 * 
	 * @exception IOException if there is trouble with the file.
	 * 
	 * @see #isAvailable()
	 */

	public static void print(File f) throws IOException
	{
		PrintWriter pw = new PrintWriter(new FileWriter(f));

		print(pw);
		// Closing flushes the buffered file writer; print itself only writes.
		pw.close();
	}

	/**
	 * Print a thread dump for the current virtual machine, for threads in the
	 * given thread group, to the given file.
	 * 
	 * @param f the destination file.
	 * @param group the root group of threads; only threads contained by this
	 *            group (perhaps through subgroups) will be included.
	 * 
	 * @exception IOException if there is trouble with the file.
	 * 
	 * @see #isAvailable()
	 */

	public static void print(File f, ThreadGroup group) throws IOException
	{
		PrintWriter pw = new PrintWriter(new FileWriter(f));

		print(pw, group);
		pw.close();
	}

	/**
	 * Print a thread dump for the current virtual machine, using the given
	 * filter.
	 * 
	 * @param f the destination file.
	 * @param filter indicates which threads to print
	 * 
	 * @exception IOException if there is trouble with the file.
	 * 
	 * @see #isAvailable()
	 */

	public static void print(File f, ThreadDumpFilter filter) throws IOException
	{
		PrintWriter pw = new PrintWriter(new FileWriter(f));

		print(pw, filter);
		pw.close();
	}

	/**
	 * Print a stack dump for the given thread.
	 * 
	 * @param f the destination file.
	 * @param t the thread to dump.
	 * 
	 * @exception IOException if there is trouble with the file.
	 * 
	 * @see #isAvailable()
	 */

	public static void print(File f, Thread t) throws IOException
	{
		PrintWriter pw = new PrintWriter(new FileWriter(f));

		print(pw, t);
		pw.close();
	}

	/**
	 * Print a thread dump for the current virtual machine.
	 * 
	 * @param p the printer to display the results.
	 * @param filter indicates which threads to print, or null for all threads.
	 * 
	 * @see com.dormelio.util.ThreadDump.ThreadDumpFilter
	 */

	private static void printDump(Printer p, ThreadDumpFilter filter)
	{
		// An empty map still prints header and footer, giving a dump with no threads.
		Map map = getDump();

		// The filter's description is appended to the header to record which threads were
		// selected.
		p.println("----- Thread Dump" + (filter == null ? "" : " " + filter));
		for (Iterator i = map.keySet().iterator(); i.hasNext();) {
			Thread t = (Thread) i.next();
			// Each value is an array of stack frames, used only through their toString.
			Object[] o = (Object[]) map.get(t);

			// A null filter includes every thread.
			if (filter == null || filter.include(t))
				printThread(p, t, o);
		}
		p.println("----- End Thread Dump");
	}

	/**
	 * Print a stack dump for the given thread.
	 * 
	 * @param p the printer to display the thread.
	 * @param t the thread to dump.
	 */

	private static void printThread(Printer p, Thread t)
	{
		// Takes frames for just this thread instead of a whole-VM dump.
		Object[] frames = getFrames(t);

		printThread(p, t, frames);
	}

	/**
	 * Print frames for the specific thread.
	 * 
	 * @param p the destination writer.
	 * @param t the thread under consideration.
	 * @param dump the stack frames for the thread.
	 */

	private static void printThread(Printer p, Thread t, Object[] dump)
	{
		// Thread line first, then each frame indented four spaces; an empty frame array prints
		// just the thread line.
		p.println(t.toString() + "  " + ThreadUtils.getThreadInfo(t));
		for (int frm = 0; frm < dump.length; frm++)
			p.println("    " + dump[frm]);
	}

	/**
	 * Set up initialization.
	 */

	private static void initialize()
	{
		// Once set, callers skip the lock entirely.
		if (initialized)
			return;

		synchronized (initLock) {
			// Rechecked under the lock because another thread may have finished while this one
			// waited.
			if (!initialized) {
				try {
					// Each method is looked up separately, so one missing does not disable the
					// other.
					dumpAll = (threadClass == null
						? (threadClass = loadClass("java.lang.Thread"))
						: threadClass).getMethod("getAllStackTraces", sig);
				} catch (Throwable ex) {
					dumpAll = null;
				}

				try {
					dumpThread = (threadClass == null
						? (threadClass = loadClass("java.lang.Thread"))
						: threadClass).getMethod("getStackTrace", sig);
				} catch (Throwable ex) {
					dumpThread = null;
				}
			}
		}
		// Written after both lookups, so a thread that reads true through the volatile flag also
		// sees both method fields.
		initialized = true;
	}

	/**
	 * Return a raw thread dump.
	 * 
	 * @return the dump.
	 */

	private static Map getDump()
	{
		initialize();

		// An empty map rather than null lets printDump loop without a check.
		if (dumpAll == null)
			return new HashMap(); // No thread dump available
		else
			try {
				// Any failure, such as a SecurityException from the VM, also yields an empty map.
				return (Map) dumpAll.invoke(null, args);
			} catch (Throwable t) {
				return new HashMap();
			}
	}

	/**
	 * Get the stack frames for the given thread.
	 * 
	 * @param t the thread to dump.
	 * 
	 * @return an array of StackTraceElement's for the specified thread, or an
	 *         array of length 0 if no frames are available.
	 */

	private static Object[] getFrames(Thread t)
	{
		initialize();

		if (dumpThread != null)
			try {
				// getStackTrace is an instance method, so it is invoked on t itself.
				return (Object[]) dumpThread.invoke(t, args);
			} catch (Throwable ex) {
			}
		// Also reached when the call fails, so the thread prints without frames.
		return new Object[0]; // No stack trace available
	}

	/**
	 * Instances of this interface can be used to include or exclude threads
	 * when thread dumps are printed. Implementors could write fairly
	 * sophisticated criteria for including/excluding threads.
	 */
	public interface ThreadDumpFilter
	{
		/**
		 * Determine whether a thread should be included in the dump.
		 * 
		 * @param t the thread to consider.
		 * 
		 * @return true if the thread should be included, false otherwise.
		 */

		public abstract boolean include(Thread t);
	}

	/**
	 * Thread-dump filter for thread groups. All threads contained by the given
	 * thread group are included.
	 */

	static class GroupFilter
			implements ThreadDumpFilter
	{
		ThreadGroup group = null;

		/**
		 * Create a new group filter to dump threads contained by the given
		 * group.
		 * 
		 * @param group the containing group.
		 */

		GroupFilter(ThreadGroup group)
		{
			super();
			this.group = group;
		}

		/**
		 * Determine whether a thread should be included in the dump.
		 * 
		 * @param t the thread to consider.
		 * 
		 * @return true if the thread should be included, false otherwise.
		 */

		public boolean include(Thread t)
		{
			// parentOf is true for the group itself as well as its ancestors, so threads directly
			// in the group are included too.
			return (group.parentOf(t.getThreadGroup()));
		}

		/**
		 * Return a descriptive string.
		 * 
		 * @return a string summary of this filter.
		 */

		public String toString()
		{
			// Without a group the filter is described by class name and identity hash.
			return (group == null
				? getClass().getName() + "#" + hashCode()
				: group.toString());
		}
	}

	/**
	 * Simple helper class to print strings using different printing APIs and
	 * objects uniformly.
	 */

	static class Printer
	{
		/**
		 * Each constructor sets at most one target; with neither set, output goes to the debug
		 * log.
		 */
		private PrintWriter  pw	 = null;
		private PrintStream  ps	 = null;

		/**
		 * Create a new Printer for the given PrintWriter.
		 * 
		 * @param pw the print target.
		 */

		public Printer(PrintWriter pw)
		{
			super();
			this.pw = pw;
		}

		/**
		 * Create a new Printer for the given PrintStream.
		 * 
		 * @param ps the print target.
		 */

		public Printer(PrintStream ps)
		{
			super();
			this.ps = ps;
		}

		/**
		 * Create a new Printer with no print target; output goes to the debug
		 * log.
		 */

		public Printer()
		{
			super();
		}

		/**
		 * Print a string, terminating with a new line.
		 * 
		 * @param s the string to print.
		 */

		public void println(String s)
		{
			if (ps != null)
				ps.println(s);
			else if (pw != null)
				pw.println(s);
			else
				Debug.message(s);
		}
	}

	static Class	threadClass;

	/**
	 * Load the given class name as the system class loader.
	 * 
	 * @param className the fully-qualified class name to load.
	 * 
	 * @return the class.
	 * 
	 * @exception NoClassDefFoundError if the class could not be found.
	 */

	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
