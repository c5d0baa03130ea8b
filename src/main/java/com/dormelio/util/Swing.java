package com.dormelio.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utilities related to the Swing user interface library.
 */

public class Swing
{
	/**
	 * SwingUtilities and its methods are reached by reflection so this class loads without Swing;
	 * they stay null when the lookup fails.
	 */
	private static Class    swingUtils		  = null;
	private static Method   isEventThread	  = null;
	private static Method   invokeLater		  = null;
	private static Method   invokeAndWait	  = null;
	private static boolean  initialized		  = false;
	private static Object[] nullArgs		  = new Object[0];
	/**
	 * When false, isAvailable reports false even with Swing present, so every task runs on the
	 * calling thread.
	 */
	private static boolean  useSwing		  = true;

	/**
	 * Disallow instances.
	 */
	private Swing()
	{
	}

	/**
	 * Determine if Swing support is available.
	 * 
	 * @return true if Swing facilities are available.
	 */

	public static boolean isAvailable()
	{
		// Checked before init so a disabled Swing never triggers the reflective lookup.
		if (!useSwing)
			return false;

		init();
		return swingUtils != null;
	}

	/**
	 * Determine if the current thread is the Swing event dispatcher thread.
	 * <p>
	 * If Swing is not available, the result is false.
	 * </p>
	 * 
	 * @return true if the caller is on the event dispatcher thread.
	 */

	public static boolean isEventThread()
	{
		if (!isAvailable())
			return false;

		try {
			// Any failure of the reflective call counts as not being on the event thread.
			return ((Boolean) isEventThread.invoke(null, nullArgs)).booleanValue();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Queue the given runnable on the event dispatching thread, returning
	 * immediately.
	 * 
	 * @param r the runnable to queue. It will be executed later on the dispatch
	 *            thread.
	 */

	public static void invokeLater(Runnable r)
	{
		Object[] args = { r };

		// With no dispatch thread the task runs synchronously, before this method returns.
		if (!isAvailable())
			r.run(); // Run the task NOW
		else
			try {
				// Run the task later...
				invokeLater.invoke(null, args);
			} catch (InvocationTargetException itx) {
				// Failures are logged and swallowed, so callers never see an exception from
				// queueing.
				Throwable cause = itx.getTargetException();

				if (cause != null)
					Debug.exception(swingClass == null
						? (swingClass = Swing.loadClass("com.dormelio.util.Swing"))
						: swingClass, "invokeAndWait", cause, false, "Processing: " + r);
				else
					// cause was null, log original somehow...
					Debug.exception(swingClass == null
						? (swingClass = Swing.loadClass("com.dormelio.util.Swing"))
						: swingClass, "invokeAndWait", itx, false, "Processing: " + r);
			} catch (Throwable t) {
				Debug.exception(swingClass == null
					? (swingClass = Swing.loadClass("com.dormelio.util.Swing"))
					: swingClass, "invokeAndWait", t, false, "Processing: " + r);
			}
	}

	/**
	 * Run the given task on the event dispatching thread, waiting for
	 * completion.
	 * <p>
	 * If the calling thread is the event dispatching thread, the task is run
	 * immediately.
	 * </p>
	 * 
	 * @param r the runnable to queue and wait on.
	 * 
	 * @throws InterruptedException if the waiting thread is interrupted.
	 */

	public static void invokeAndWait(Runnable r) throws InterruptedException
	{
		// SwingUtilities.invokeAndWait refuses to run on the event thread itself, so callers
		// already there run the task inline.
		if (!isAvailable() || isEventThread())
			r.run(); // Run the task NOW
		else {
			Object[] args = { r };

			try {
				// Run the task later...
				invokeAndWait.invoke(null, args);
			} catch (InvocationTargetException itx) {
				Throwable cause = itx.getTargetException();

				// Only an interrupt while waiting reaches the caller; every other failure is
				// logged and swallowed.
				if (cause instanceof InterruptedException)
					throw (InterruptedException) cause; // Propagate
				else if (cause != null)
					Debug.exception(swingClass == null
						? (swingClass = Swing.loadClass("com.dormelio.util.Swing"))
						: swingClass, "invokeAndWait", cause, false, "Processing: " + r);
				else
					// cause was null, log original somehow...
					Debug.exception(swingClass == null
						? (swingClass = Swing.loadClass("com.dormelio.util.Swing"))
						: swingClass, "invokeAndWait", itx, false, "Processing: " + r);
			} catch (Throwable t) {
				Debug.exception(swingClass == null
					? (swingClass = Swing.loadClass("com.dormelio.util.Swing"))
					: swingClass, "invokeAndWait", t, false, "Processing: " + r);
			}
		}
	}

	/**
	 * Queue the given runnable on the event dispatching thread, run it
	 * immediately if we're already there
	 * 
	 * @param r the runnable to queue. It will be executed later on the dispatch
	 *            thread if we're not there already, otherwise it will be run
	 *            immediately.
	 */
	public static void invokeOnEventThread(Runnable r)
	{
		// Unlike invokeLater, a caller already on the event thread runs the task inline instead of
		// queueing it behind pending events.
		if (!isAvailable() || isEventThread())
			r.run(); // Run the task NOW
		else {
			Object[] args = { r };

			try {
				// Run the task later...
				invokeLater.invoke(null, args);
			} catch (InvocationTargetException itx) {
				Throwable cause = itx.getTargetException();

				if (cause != null)
					Debug.exception(swingClass == null
						? (swingClass = Swing.loadClass("com.dormelio.util.Swing"))
						: swingClass, "invokeAndWait", cause, false, "Processing: " + r);
				else
					// cause was null, log original somehow...
					Debug.exception(swingClass == null
						? (swingClass = Swing.loadClass("com.dormelio.util.Swing"))
						: swingClass, "invokeAndWait", itx, false, "Processing: " + r);
			} catch (Throwable t) {
				Debug.exception(swingClass == null
					? (swingClass = Swing.loadClass("com.dormelio.util.Swing"))
					: swingClass, "invokeAndWait", t, false, "Processing: " + r);
			}
		}
	}

	/**
	 * Perform one-time initialization.
	 */

	private static void init()
	{
		// A failed lookup is swallowed and never retried, since initialized is set either way.
		if (!initialized) {
			try {
				Class[] invokeSig = { runnableClass == null ? (runnableClass = Swing
					.loadClass("java.lang.Runnable")) : runnableClass };
				Class[] isEventSig = {};

				swingUtils = Class.forName("javax.swing.SwingUtilities");
				invokeLater = swingUtils.getMethod("invokeLater", invokeSig);
				invokeAndWait = swingUtils.getMethod("invokeAndWait", invokeSig);
				isEventThread = swingUtils.getMethod("isEventDispatchThread", isEventSig);
			} catch (Throwable t) {
			}
			initialized = true;
		}
	}

	/**
	 * Set whether Swing usage is allowed. If you want to ensure that nothing in
	 * this VM uses Swing, even if it is available, call
	 * Swing.setUseSwing(false).
	 * 
	 * @param swing whether to use swing, if its available
	 */
	public static void setUseSwing(boolean swing)
	{
		useSwing = swing;
	}

	/**
	 * Class objects cached on first use through loadClass.
	 */
	static Class swingClass;
	static Class runnableClass;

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
			// Turns the checked exception into an unchecked error so callers need no try block.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
