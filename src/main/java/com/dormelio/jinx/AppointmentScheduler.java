/*
 * Runs one daemon thread that fires appointments from a wheel of 8192 slots, each covering
 * resolution milliseconds. Callers push appointments lock-free onto a slot's chain, or onto a
 * future stack when the due slot lies past the horizon. The thread advances slot by slot as the
 * clock moves, hands each chain to a worker pool, and periodically moves future appointments into
 * the wheel. Two TimeBase objects alternate so the wheel's origin moves forward each lap.
 */
package com.dormelio.jinx;

import com.dormelio.util.AtomicRef;
import com.dormelio.util.AtomicRefArray;
import com.dormelio.util.TimerResolution;
import com.dormelio.util.WorkerPool;

public class AppointmentScheduler
	extends Thread
{
	private static AppointmentScheduler scheduler = new AppointmentScheduler();

	private static final int TIMELINE_SIZE = 8192;

	/**
	 * Only slots up to 6143 steps ahead of now are open, so an open offset taken modulo 8192 never
	 * lands on a slot that has not been drained yet.
	 */
	private static final int TIMELINE_HORIZON = (3 * TIMELINE_SIZE / 4);

	private static final long FUTURE_INTERVAL = (TIMELINE_SIZE / 2);

	private class TimeBase
	{
		private volatile long timebase;
		private volatile int now;
		private volatile int horizon;

		public void reset(long clk)
		{
			timebase = clk;
			now = 0;
			horizon = TIMELINE_HORIZON - 1;
		}

		/**
		 * Opens the slot at the new horizon and detaches the chain at now, returning END_MARKER
		 * for an empty slot. The horizon slot must already be null, or this throws.
		 */
		public Appointment inc()
		{
			++horizon;
			int horizonWrapped = horizon % TIMELINE_SIZE;
			if (timeline.getAndSet(horizonWrapped, END_MARKER) != null)
			{
				throw new RuntimeException("AppointmentScheduler timeline not null at horizon.");
			}
			return (Appointment)timeline.getAndSet(now++, null);
		}

		public boolean atEnd()
		{
			return now == TIMELINE_SIZE;
		}

		public long currentTime()
		{
			return timebase + now * resolution;
		}

		/**
		 * With resolution 10, timebase 1000, now 5 and horizon 6148, clock 1125 gives delta 12 and
		 * slot 12. Clock 1040 gives 4, which is past, so -1. Any delta above 6148 gives
		 * TIMELINE_SIZE, which sends the appointment to the future list.
		 */
		public int getInterval(long clock)
		{
			// interval is schedule time interval relative to timebase
			long delta = (clock - timebase) / resolution;
			// interval is in the past? 
			if (delta <= now) return -1;
			// interval is past TIMELINE_HORIZON
			if (delta > horizon) return TIMELINE_SIZE;
			// interval is inside timeline
			return (int)(delta % TIMELINE_SIZE);
		}
	}

	/**
	 * Ends every slot chain and marks an open, empty slot; a null slot is not open.
	 */
	private Appointment END_MARKER;

	private long resolution;
	private AtomicRefArray timeline;
	private AtomicRef future;
	private volatile long futureRescheduleTime;
	private volatile TimeBase timebase;
	private TimeBase[] timeBasePool;
	private int timeBaseIdx;
	private WorkerPool workerPool;
	private ChainedWorkQueue workQueue;

	private static volatile boolean done;

	protected AppointmentScheduler()
	{
		super("Appointment Scheduler");

		START: {
			END_MARKER = new Appointment();
			resolution = TimerResolution.get();
			future = AtomicRef.getInstance(null);
			futureRescheduleTime = -1;
			timeBasePool = new TimeBase[2];
			timeBaseIdx = 0;
	
			setPriority(NORM_PRIORITY + 1);

			Appointment[] init = new Appointment[TIMELINE_SIZE];
			for (int i = 0; i < TIMELINE_SIZE; ++i)
			{
				if (i < TIMELINE_HORIZON)
				{
					init[i] = END_MARKER;
				}
				else
				{
					init[i] = null;
				}
			}
			timeline = AtomicRefArray.getInstance(init);

			// verify the initial contents of the timeline
			for (int i = 0; i < TIMELINE_SIZE; ++i)
			{
				Object r = timeline.get(i);
				Object x;
				if (i < TIMELINE_HORIZON)
				{
					x = (Object)END_MARKER;
				}
				else
				{
					x = (Object)null;
				}
				if (r != x)
				{
					System.err.println(i + ": expected " + x + " got " + r);
				}
			}

			timeBasePool[0] = new TimeBase();
			timeBasePool[1] = new TimeBase();
			timebase = timeBasePool[0];
	
			workQueue = new ChainedWorkQueue();
			workQueue.setEndMarker(END_MARKER);
	
			workerPool = new WorkerPool("AppointmentWorker",
				workQueue,
				JinxTuning.IOSchedulerDispatchPoolSize.getIntValue());
	
			setDaemon(true);
			start();
		}
	}

	/**
	 * Returns the due time, or 0 when it has passed or its slot is not open, and in that case the
	 * appointment goes straight back to the pool.
	 */
	public long schedule(Runnable r, long time)
	{
		Appointment a = Appointment.getInstance(r, time);
		long at = schedule(a);
		if (at == 0)
		{
			a.dispose();
		}
		return at;
	}

	public void run()
	{
		long now = System.currentTimeMillis();
		long last = now;

		timeBasePool[timeBaseIdx].reset(now);
		timebase = timeBasePool[timeBaseIdx];

		while (!done)
		{
			now = System.currentTimeMillis();
			// Waits for the millisecond clock to change, then advances one slot per resolution
			// step until the wheel's time catches up.
			while (last == now)
			{
				try
				{
					Thread.sleep(resolution);
				}
				catch (InterruptedException ix)
				{
				}
				now = System.currentTimeMillis();
			}

			while (timebase.currentTime() < now)
			{
				Appointment a = timebase.inc();
				if (a != END_MARKER)
				{
					workQueue.schedule(a);
				}
				// After the last slot the spare TimeBase is reset to the end of this lap before
				// being published through the volatile field, so schedule() sees either the old
				// base or the fully reset one.
				if (timebase.atEnd())
				{
					timeBaseIdx = (timeBaseIdx + 1) & 1;
					timeBasePool[timeBaseIdx].reset(timebase.currentTime());
					timebase = timeBasePool[timeBaseIdx];
				}

				last = now;
			}

			long t = futureRescheduleTime;
			if (t > 0 && now > t)
			{
				reschedule();
			}
		}

		workerPool.shutdown();
	}

	private long schedule(Appointment a)
	{
		int interval = timebase.getInterval(a.getSchedule());
		// already happened? fail fast and hard
		if (interval < 0)
		{
			return 0;
		}
		else if (interval == TIMELINE_SIZE)
		{
			// The appointment is always pushed onto the future list. A reschedule deadline is set
			// only when none is pending.
			{
	
				Appointment next;
				// Lock-free push: retries until the head is unchanged between the read and the
				// compare-and-set.
				do
				{
					next = (Appointment)future.get();
					a.setNext(next);
				}
				while (!future.compareAndSet(next, a));
			}
			if (futureRescheduleTime < 0)
			{
				long now = System.currentTimeMillis();
				futureRescheduleTime = now + FUTURE_INTERVAL;
			}
		}
		else
		{
			Appointment next;
			do
			{
				next = (Appointment)timeline.get(interval);
				if (next == null)
				{
					// slot is beyond the horizon, fail fast + hard
					return 0;
				}
				a.setNext(next);
			}
			while (!timeline.compareAndSet(interval, next, a));
		}
		return a.getSchedule();
	}

	private void reschedule()
	{
		futureRescheduleTime = -1L;
		// Takes the whole future stack at once. Entries still too far ahead go back onto it with a
		// new deadline, and any that schedule refuses are run right here on the scheduler thread.
		Appointment head = (Appointment)future.getAndSet(null);
		while (head != null)
		{
			Appointment next = (Appointment)head.getNext();
			if (schedule(head) == 0)
			{
				head.run();
			}
			head = next;
		}
	}

	public static AppointmentScheduler getInstance()
	{
		return scheduler;
	}

	public static void shutdown()
	{
		done = true;
	}
}
