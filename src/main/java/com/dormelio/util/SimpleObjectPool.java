package com.dormelio.util;

import java.util.Iterator;

 /*
  * Reusable object pool.
  * Manages reuse of objects of a specific class via an allocate/free
  * mechanism that keeps a chain of previously used but now free objects.
  * The object pool schedules a scavenger timer which periodically purges
  * free objects that have gone unused. If the pool runs dry, objects are
  * created via newInstance so there is no limit imposed on the number of
  * simultaneous objects that the pool can handle.
  */
public class SimpleObjectPool
	extends ObjectPool
{

	public SimpleObjectPool(Class clazz)
	{
		this(clazz, UtilTuning.ObjectPoolScavengeInterval.getIntValue());
	}

	/**
	 * Pool constructor - Specifies the class of the pooled objects and the scavenging interval.
	 */
	public SimpleObjectPool(Class clazz, long scavengeInterval)
	{
		if (pooledObjectClass == null)
		{
			pooledObjectClass =
				SimpleObjectPool.classForName("com.dormelio.util.PooledObject");
		}

		if (!pooledObjectClass.isAssignableFrom(clazz))
		{
			throw new IllegalArgumentException("Class " + clazz.getName() +
				" does not implement " + "PooledObject.");
		}

		head = ChainHead.getInstance();
		interval = scavengeInterval;
		type = checkClass(clazz);
	}

	public SimpleObjectPool(Class clazz, long scavengeInterval, int headLength)
	{
		head = ChainHead.getInstance(headLength);
		interval = scavengeInterval;
		type = checkClass(clazz);
	}

	/**
	 * Allocate a pooled object; if a free one exists, reuse it - if not, create a new one.
	 */
	public PooledObject alloc()
	{
		PooledObject po = null;

		active = true;
		po = (PooledObject)head.remove();
		if (po == null)
		{
			try
			{
				po = (PooledObject)type.newInstance();
				po.poPool = this;
			} catch (Throwable t)
			{
				Debug.exception(this, "alloc", t, true, " while allocating " + type.getName());
				// Callers get null rather than an exception when a new instance cannot be created.
				return null;
			}
		}

		if (!scavengeScheduled)
		{
			scavengeScheduled = true;
			scavenger.scheduleIn(interval);
		}

		synchronized (po)
		{
			// A newly created object gets past this only if it starts out marked disposed.
			if (!po.poDisposed)
			{
				throw new RuntimeException("Allocate of undisposed object!!!");
			}

			po.poNext = null;
			po.poDisposed = false;
			po.poGeneration++;
			// Reuse clears the stale mark so the scavenger keeps this object.
			po.poStale = false;
			po.poInit();
		}

		return po;
	}

	/**
	 * Return a pooled object for reuse later.
	 */
	public void free(PooledObject po)
	{
		active = true;

		synchronized (po)
		{
			if (po.poDisposed)
			{
				throw new RuntimeException("Dispose of already disposed object!!!");
			}
			// Marked before insertion so a second free of the same object throws instead of
			// chaining it twice.
			po.poDisposed = true;
		}

		head.insert(po);

		if (!scavengeScheduled)
		{
			scavengeScheduled = true;
			scavenger.scheduleIn(interval);
		}
	}

	/**
	 * The chain of objects that are open for reuse
	 */
	private ChainHead head = null;

	/**
	 * The class of the pooled objects
	 */
	private Class type = null;

	/**
	 * Scavenging interval
	 */
	private long interval;

	/**
	 * Collision counter
	 */
	public int collisions = 0;

	/**
	 * Flag indicating possible recent activity in this pool
	 */
	private volatile boolean active = false;

	/**
	 * Flag indicating that there is a scheduled scavenging task
	 */
	private volatile boolean scavengeScheduled = false;

	/**
	 * The scavenger object
	 */
	private LightweightTimer scavenger = new LightweightTimer(new Runnable()
	{
		public void run()
		{
			if (scavenge())
			{
				scavenger.scheduleIn(interval);
			}
			else
			{
				// Lets the next alloc or free restart the timer.
				scavengeScheduled = false;
			}
		}
	});

	/*
	 * Scavenge the pool's object chain; an object not reused since the previous scavenge
	 * cycle is removed together with all objects that follow it in the chain.
	 */
	boolean scavenge()
	{
		// Returns true if there was activity or any object was newly marked; false only when the
		// pool sat idle and every remaining object was already stale.
		boolean rc = active;
		int nScavenged = 0;

		if (UtilDebug.OBJECT_POOL.show())
		{
			Debug.message(this, "scavenge", "Scavenging " + type.getName() + " in pool " + this + "...");
		}

		synchronized (head)
		{
			for (Iterator i = head.beginScavenge(); i.hasNext(); )
			{
				PooledObject po = (PooledObject)i.next();
				// A stale object has gone a whole cycle without reuse, so it and every object
				// after it in the chain are dropped.
				if (po.poStale)
				{
					i.remove();
					++nScavenged;
					while (i.hasNext())
					{
						i.next();
						i.remove();
						++nScavenged;
					}
				}
				else
				{
					// First sighting only marks the object; it is removed on the next pass unless
					// alloc clears the mark first.
					po.poStale = true;
					rc = true;
				}
			}
			head.endScavenge();
		}

		// Cleared here so the next cycle sees only activity that happens after this pass.
		active = false;

		if (UtilDebug.OBJECT_POOL.show())
		{
			Debug.message(this, "scavenge", "Scavenge complete - " + nScavenged +
				" items removed, " + (rc ? "rescheduling" : "idle"));
		}

		return rc;
	}

	static Class pooledObjectClass = null;
	static Class classForName(String name)
	{
		Class result = null;
		try
		{
			result = Class.forName(name);
		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
		return result;
	}
}
