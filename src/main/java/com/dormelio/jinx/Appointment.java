/*
 * Wraps a Runnable and its due time as a pooled appointment, and keeps process-wide lateness
 * statistics. getInstance takes an object from the pool and counts it. run records how late it
 * fired, runs the task, then returns itself to the pool, so an instance must not be used after
 * run.
 */
package com.dormelio.jinx;

import com.dormelio.util.AtomicInt;
import com.dormelio.util.AtomicLong;
import com.dormelio.util.Debug;
import com.dormelio.util.ObjectPool;

public class Appointment
	extends PooledRunnable
{
	private static ObjectPool pool;
	static AtomicLong delta;
	static AtomicInt count;
	static volatile long min;
	static volatile long max;

	private Runnable r = null;
	private long t = -1L;

	public void poCleanup()
	{
		r = null;
		t = -1L;
	}

	private void init(Runnable r, long t)
	{
		this.r = r;
		this.t = t;
		count.getAndIncrement();
	}

	public long getSchedule()
	{
		return t;
	}

	public void run()
	{
		long now = System.currentTimeMillis();
		// d is positive when run late. Due at 1000 and run at 1012 gives d=12, which is added to
		// delta and raises max to 12 if max was lower; min only goes below its reset value 0 when
		// run early.
		long d = now - t;
		delta.getAndAdd(d);
		if (d > max)
			max = d;
		if (d < min)
			min = d;
		try
		{
			r.run();
		}
		catch (Throwable t)
		{
			Debug.exception(this, "run", t, true);
		}
		dispose();
	}

	public static Appointment getInstance(Runnable r, long t)
	{
		Appointment a = (Appointment)pool.alloc();
		a.init(r, t);
		return a;
	}

	public static long getDelta()
	{
		return delta.get();
	}

	public static int getCount()
	{
		return count.get();
	}

	public static long getMin()
	{
		return min;
	}

	public static long getMax()
	{
		return max;
	}

	public static void clearStats()
	{
		delta.set(0);
		count.set(0);
		min = 0;
		max = 0;
	}

	static
	{
		pool = ObjectPool.getInstance(Appointment.class);
		delta = AtomicLong.getInstance(0);
		count = AtomicInt.getInstance(0);
		min = 0;
		max = 0;
	}
}
