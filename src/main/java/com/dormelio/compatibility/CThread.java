package com.dormelio.compatibility;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

/**
 * Thread that defaults to the trapping thread group from {@link Debug}
 * and to a <code>CThread-Unnamed-<i>n</i></code> name, and warns when
 * started above normal priority inherited unchanged from its creator.
 *
 * @see java.lang.Thread
 */
public class CThread extends Thread
{
	public static final boolean SUPPORTS_STACK_SIZE = Platform.checkJavaVersion("1.4+");
	/**
	 * A one-element array used as a counter mutated under the CThread.class lock.
	 */
	private static final int[] serialNumber = { 0 };

	/**
	 * Captured at construction from the creating thread, whose priority a new Thread normally
	 * inherits. start() compares against it.
	 */
	protected int defaultPriority = Thread.currentThread().getPriority();

	public CThread()
	{
		super(getDefaultGroup(), getDefaultName());
	}

	public CThread(Runnable target)
	{
		super(getDefaultGroup(), target, getDefaultName());
	}

	public CThread(Runnable target, String name)
	{
		super(getDefaultGroup(), target, name);
	}

	public CThread(String name)
	{
		super(getDefaultGroup(), name);
	}

	public CThread(ThreadGroup grp, Runnable target)
	{
		super(grp, target, getDefaultName());
	}

	public CThread(ThreadGroup grp, Runnable target, String name)
	{
		super(grp, target, name);
	}

	public CThread(ThreadGroup grp, String name)
	{
		super(grp, name);
	}

	public CThread(ThreadGroup grp, Runnable target, String name, long stackSize)
	{
		super(grp, target, name, stackSize);
	}

    /**
     * Starts the thread, warning if it runs above normal priority that
     * was inherited unchanged from the creating thread.
     */
	public void start()
	{
		// Warns only for a priority above NORM_PRIORITY that was never changed from the creator's
		// priority. An explicit setPriority to the same value still warns.
		if (getPriority() > Thread.NORM_PRIORITY &&
			    getPriority() == defaultPriority)
			Debug.message(this, "start", "Warning: starting thread at above-normal default priority: " + this);
		super.start();
	}

    /**
     * Thread group used when none is given.
     * @return a trapping thread group.
     */
	private static ThreadGroup getDefaultGroup()
	{
		return Debug.getTrappingGroup();
	}

    /**
     * Compose a thread-safe default name for this Thread.
     * @return <code>CThread-Unnamed-<i>[serialNumber]</i></code>
     */
	private static String getDefaultName()
	{
		int n = 0;
		// Synchronized so that concurrent constructors get distinct numbers. The first default
		// name is CThread-Unnamed-1.
		synchronized (CThread.class)
		{ if (serialNumber != null) n = ++serialNumber[0]; }
		// If the counter wraps past Integer.MAX_VALUE to a negative, the name shows ??? instead of
		// a number.
		return "CThread-Unnamed-" + (n <= 0 ? "???" : n + "");
	}
}
