package com.dormelio.util;

import java.util.HashMap;

/**
 * A ThreadGroupLocal is a thread group that holds its own values for names
 * registered in the ThreadGroupLocal namespace, as opposed to per-thread
 * values.
 * <p>
 * Threads not within a ThreadGroupLocal group see the global default values.
 * </p>
 */

public class ThreadGroupLocal
		extends ThreadGroup
{
	/**
	 * Maps each name to a slot index; ids run 0 to n-1 in registration order, so the map size is
	 * the next id. globals holds the default per slot and grows with each registration.
	 */
	private static HashMap		  registeredNames	 = new HashMap();
	private static Object[]		  globals			 = new Object[0];

	/**
	 * Guards locals. Where both are held, registeredNames is taken before localsLock, as in init
	 * and set.
	 */
	private Object				  localsLock		 = new Object();

	// Array of "local group" information
	private Object[]			  locals			 = new Object[0];

	/**
	 * Create a new ThreadGroupLocal.
	 *
	 * @param name the name of the group.
	 */

	public ThreadGroupLocal(String name)
	{
		super(name);
		init();
	}

	/**
	 * Create a new ThreadGroupLocal.
	 *
	 * @param parent the group parent.
	 * @param name the name of the group.
	 */

	public ThreadGroupLocal(ThreadGroup parent, String name)
	{
		super(parent, name);
		init();
	}

	/**
	 * Wait up to the given time for the threads of this group to finish, drop
	 * the group's local values and try to destroy the group.
	 * 
	 * @param maxWait the maximum time to wait, in milliseconds.
	 * 
	 * @return the threads still active if the group could not be destroyed,
	 *         otherwise null.
	 */

	public java.lang.Thread[] dispose(long maxWait)
	{
		// One-element array: enumerate fills it with the first live thread, and its count tells
		// whether any remain.
		Thread[] threads = new Thread[1];
		int n = enumerate(threads);
		long now = System.currentTimeMillis();
		long deadline = now + maxWait;
		long wait;

		// With maxWait zero or less the loop never runs and n keeps the count from the first
		// enumerate.
		while ((wait = deadline - now) > 0
				&& (n = enumerate(threads)) > 0) {
			try {
				// Joins the first thread for the remaining time, then re-enumerates. With maxWait
				// 5000 and a first join returning after 2000 ms, the next join waits at most 3000.
				threads[0].join(wait);
			} catch (Throwable t) {
			}
			now = System.currentTimeMillis();
		}

		if (n > 0) {
			synchronized (this) {
				// The extra 4 slots leave room for threads started since activeCount; the copy
				// trims to what enumerate actually filled.
				n = activeCount();
				if (n > 0) {
					Thread[] t2 = new Thread[n + 4];
					n = enumerate(t2);
					threads = new Thread[n];
					System.arraycopy(t2, 0, threads, 0, n);
				} else
					threads = null;
			}
		} else
			threads = null;

		synchronized (localsLock) {
			// A null locals array makes get fall back to the defaults and set drop writes for this
			// group.
			locals = null;
		}

		// destroy throws IllegalThreadStateException while threads remain; the snapshot is then
		// returned, and null on success.
		if (!isDestroyed())
			try {
				destroy();
				threads = null;
			} catch (IllegalThreadStateException itsx) {
			} catch (Throwable t) {
				Debug.exception(this, "dispose", t, true);
			}

		return threads;
	}

	/**
	 * Initialize a new ThreadGroupLocal.
	 */

	private void init()
	{
		synchronized (registeredNames) {
			synchronized (localsLock) {
				// Sized to names registered so far; slots for later names are added by set when
				// first written.
				locals = new Object[registeredNames.size()];
			}
		}
	}

	/**
	 * Register a name into the ThreadGroupLocal namespace.
	 */

	public static int register(String name)
	{
		Integer id;

		synchronized (registeredNames) {
			id = (Integer) registeredNames.get(name);
			if (id == null) {
				// The old defaults are copied into a longer array so existing ids keep their
				// values; the new slot starts null.
				id = new Integer(registeredNames.size());
				registeredNames.put(name, id);
				Object[] newGlobals = new Object[registeredNames.size()];
				System.arraycopy(globals, 0, newGlobals, 0, globals.length);
				globals = newGlobals;
			}
		}

		return id.intValue();
	}

	/**
	 * Register a name into the ThreadGroupLocal namespace without re-using an
	 * existing one. Returns -1 if the name is already registered.
	 */

	public static int registerUnique(String name)
	{
		// Stays -1 when the name is already registered.
		Integer id = new Integer(-1);

		synchronized (registeredNames) {
			Integer existing = (Integer) registeredNames.get(name);

			if (existing == null) {
				id = new Integer(registeredNames.size());
				registeredNames.put(name, id);
				Object[] newGlobals = new Object[registeredNames.size()];
				System.arraycopy(globals, 0, newGlobals, 0, globals.length);
				globals = newGlobals;
			}
		}

		return id.intValue();
	}

	/**
	 * Get the ID for the given value from the ThreadGroupLocal namespace.
	 */

	public static int getID(String name)
	{
		synchronized (registeredNames) {
			Integer id = (Integer) registeredNames.get(name);
			if (id == null)
				return -1;
			else
				return id.intValue();
		}
	}

	/**
	 * Get the object value (from thread-group local) for the given name from
	 * the ThreadGroupLocal namespace. Will throw an exception if the name is no
	 * found.
	 */
	public static Object get(String name)
	{
		// Get the ID first
		int id = getID(name);
		if (id < 0)
			throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);
		return get(id);
	}

	/**
	 * Get the object value (from thread-group local) for the given ID from the
	 * ThreadGroupLocal namespace. Assumes that if there is a ThreadGroup
	 * instead of a ThreadGroupLocal as the current thread group, that the
	 * default value should be used.
	 */

	public static Object get(int id)
	{
		// Get the "local" object for the current thread group. If it's null,
		// then the value is the default value.
		ThreadGroup g = Thread.currentThread().getThreadGroup();

		return get(g, id);
	}

	/**
	 * Get the object value (from thread-group local) for the given group and ID
	 * from the ThreadGroupLocal namespace.
	 */

	public static Object get(ThreadGroup g, int id)
	{
		ThreadGroupLocal grp = null;

		try {
			grp = (ThreadGroupLocal) g;

			// Read once without the lock: locals is only ever replaced by a new array, so this
			// reference stays consistent.
			Object[] localRef = grp.locals;

			if (localRef == null)
				return (getDefault(id));
			else
				return localRef[id];
		} catch (ArrayIndexOutOfBoundsException oobx) {
			// The array is short when the name was registered after this group was created; a slot
			// never set reads as null here, not the default.
			synchronized (grp.localsLock) {
				if (id >= 0 && id < grp.locals.length)
					return grp.locals[id];
				else
					return null;
			}
		} catch (ClassCastException ccx) {
			// Threads outside a ThreadGroupLocal see the global default.
			return getDefault(id);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Set the object value for the given name into the current ThreadGroupLocal
	 * instance for the calling thread. Will throw an exception if the name is
	 * not found.
	 */
	public static void set(String name, Object value)
	{
		int id = getID(name);
		if (id < 0)
			throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);
		set(id, value);
	}

	/**
	 * Set the object value for the given ID into the current ThreadGroupLocal-
	 * field for the ThreadGroupLocal instance associated with the calling
	 * thread. Assumes that if there is no ThreadGroupLocal that this means the
	 * user wants to change the global value.
	 */

	public static void set(int id, Object value)
	{
		ThreadGroup g = Thread.currentThread().getThreadGroup();

		set(g, id, value);
	}

	/**
	 * Set the object value for the given ID into the given group's current
	 * ThreadGroupLocal.
	 */

	public static void set(ThreadGroup g, int id, Object value)
	{
		ThreadGroupLocal grp = null;

		try {
			grp = (ThreadGroupLocal) g;

			synchronized (grp.localsLock) {
				if (grp.locals != null)
					grp.locals[id] = value;
			}
		} catch (ClassCastException ccx) {
			// If we couldn't cast it to a ThreadGroupLocal, then it's not
			// a ThreadGroupLocal so do what the docs say and re-default it.
			setDefault(id, value);
		} catch (ArrayIndexOutOfBoundsException oobx) {
			// An OOB exception occurs when the length of the locals array
			// is shorter than the requested id. Rather than throw some
			// exception, let's just silently reallocate the array to have
			// an appropriate length. To do this, we have to do a fancy
			// dance to make sure that multiple threads don't get conflicting
			// values out of this.
			if (id < 0)
				throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + id);
			// registeredNames before localsLock, the same order as init, so the two cannot
			// deadlock. The array grows to the current name count, which exceeds id.
			synchronized (registeredNames) {
				if (id >= registeredNames.size())
					throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + id);
				synchronized (grp.localsLock) {
					Object[] newLocal = new Object[registeredNames.size()];
					System.arraycopy(grp.locals, 0, newLocal, 0, grp.locals.length);
					grp.locals = newLocal;
					grp.locals[id] = value;
				}
			}
		}
	}

	/**
	 * Get the default object (thread group independent) value for the given
	 * name. Will throw an exception if the name is not found.
	 */

	public static Object getDefault(String name)
	{
		int id = getID(name);
		if (id < 0)
			throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);
		return getDefault(id);
	}

	/**
	 * Get the default object (thread group independent) value for the given id.
	 * This ensures that on failure, the user gets an IllegalArgumentException.
	 */

	public static Object getDefault(int id)
	{
		try {
			// With 3 names registered, ids 0 to 2 are valid and 3 becomes an
			// IllegalArgumentException.
			return (globals[id]);
		} catch (ArrayIndexOutOfBoundsException oobx) {
			throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + id);
		}
	}

	/**
	 * Set the default object value for the given name. Will throw an exception
	 * if the name is not found.
	 */

	public static void setDefault(String name, Object value)
	{
		int id = getID(name);
		if (id < 0)
			throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);
		setDefault(id, value);
	}

	/**
	 * Set the default object value for the given id. This ensures that on
	 * failure, the user gets an IllegalArgumentException.
	 */

	public static void setDefault(int id, Object value)
	{
		synchronized (registeredNames) {
			try {
				globals[id] = value;
			} catch (ArrayIndexOutOfBoundsException oobx) {
				throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + id);
			}
		}
	}
}
