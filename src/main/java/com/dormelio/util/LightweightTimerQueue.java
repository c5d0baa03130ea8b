package com.dormelio.util;

/**
 * Abstracts a collection of lightweight timers which use a single worker
 * thread instead of separate threads for each timer instance.  Timers are
 * canceled by referencing them by a "LightweigtTimer" handle.
 */
public class LightweightTimerQueue	implements Runnable {

	/**
	 * Size increment for heap buffer.
	 */
	static public final int SIZE_INCREMENT = 16;

	/**
	 * Worker thread for task queue execution.
	 */
	private Thread thread = null;

	/**
	 * Heap synchronization.
	 */
	private Object heapLock = new Object();

	/**
	 * Heap entries.
	 */
	private LightweightTimer[] heap = null;

	/**
	 * Heap size.
	 */
	private int heapSize = 0;

	/**
	 * Dump task queue (debugging only).
	 */
	private boolean dumpQueue = false;

	/**
	 * Work queue for execution of worker threads.
	 */
	private CircularWorkQueue wQueue = null;

	/**
	 * Worker thread pool.
	 */
	private WorkerPool wPool = null;

	/**
	 * True while running, false on shutdown.
	 */
	private boolean running = true;

	/**
	 * Create a new lightweight timer queue.  The queue's execution thread is
	 * placed in the <i>Thread.NORM_PRIORITY + 1</i> runtime priority.
	 */
	public LightweightTimerQueue() {
		this(16, 256, 4, "LightweightTimer", null);
	}

	/**
	 * Create a new lightweight timer queue.  The queue's execution thread is
	 * placed in the <i>Thread.NORM_PRIORITY + 1</i> runtime priority.
	 *
	 * @param   grp Worker pool thread group.
	 */
	public LightweightTimerQueue(ThreadGroup grp) {
		this(16, 256, 4, "LightweightTimer", grp);
	}

	/**
	 * Create a new lightweight timer queue.  The queue's execution thread is
	 * placed in the <i>Thread.NORM_PRIORITY + 1</i> runtime priority.
	 *
	 * @param   initial         Initial capacity of the timer heap.
	 * @param   wqSize          Initial worker queue size in number of
	 *      objects.
	 * @param   wpSize          Worker pool size.
	 * @param   wpName          Worker pool name (for thread debugging).
	 * @param   grp     Worker pool thread group.
	 */
	public LightweightTimerQueue(int initial, int wqSize, int wpSize,
			String wpName, ThreadGroup grp) {
		thread = new WorkerThread(this, wpName + "Queue",
				Thread.NORM_PRIORITY + 1);
		heap = new LightweightTimer[initial];
		wQueue = new CircularWorkQueue(wqSize);
		wPool = new WorkerPool(wpName + "Worker", wQueue, wpSize, grp);
		// Daemon, so the timer thread does not keep the JVM alive.
		thread.setDaemon(true);
		// Started last, after the heap and pool exist.
		thread.start();
	}

	/**
	 * Dump the task queue for debugging purposes.
	 */
	public void dump() {
		synchronized (heapLock) {
			dumpQueue = true;
			heapLock.notify();
		}
	}

	/**
	 * Gets the next task to execute.  Waits until a task is ready to be
	 * executed.  May return null on shutdown.
	 *
	 * @return  The next "LightweightTimer" to execute.
	 */
	private LightweightTimer getNextTask() {
		LightweightTimer task = null;

		Debug.lockEnter(this, "getNextTask", "heapLock", heapLock);
		synchronized (heapLock) {
			while (running) {
				if (dumpQueue) {
					for (int i = 0; i < heapSize; i++) {
						Debug.message(this, "run", heap[i].toString());
					}
					dumpQueue = false;
				}
				if (heapSize == 0) {
					try {
						heapLock.wait();
					} catch (InterruptedException ex) {
					}
					continue;
				}
				long now = System.currentTimeMillis();
				task = heap[0];
				long delay = task.runAt - now;
				if (delay > 0) {
					// Reset so a shutdown during this wait makes the method return null.
					task = null;
					try {
						// Re-checks after waking, since a new head, a cancel, dump or shutdown may
						// notify early.
						heapLock.wait(delay);
					} catch (InterruptedException ex) {
					}
					continue;
				}
				if (heapSize > 1) {
					heap[0] = heap[--heapSize];
					heap[0].heapIndex = 0;
					heapPushDown(0);
				} else {
					heapSize = 0;
				}
				// Clears the slot vacated by the move above, or slot 0 when the heap held one
				// entry.
				heap[heapSize] = null; // Gabage collect
				// -1 marks the timer as not queued, so cancelTask and scheduleTask leave the heap
				// alone for it.
				task.heapIndex = -1;
				break;
			}
		}
		Debug.lockLeave(this, "getNextTask", "heapLock", heapLock);

		return task;
	}

	/**
	 * Creates or modifies a scheduled task in the queue.
	 *
	 * @param   t       The timer reference.
	 * @param   at      First execution at the absolute time in
	 *      "System.currentTimeMillis()" time.
	 * @param   interval        The re-execution interval in milliseconds, or
	 *      zero if no re-execution is desired.
	 */
	void scheduleTask(LightweightTimer t, long at, long interval) {
		Debug.lockEnter(this, "scheduleTask", "heapLock", heapLock);
		synchronized (heapLock) {
			if (!running) {
				return;
			}
			// A rescheduled timer is removed first, so it is never in the heap twice.
			if (t.heapIndex >= 0) {
				cancelTask(t);
			}
			t.runAt = at;
			t.interval = interval;
			// Grows by SIZE_INCREMENT when full, for example 16 slots become 32.
			if (heap.length == heapSize) {
				LightweightTimer[] reheap = new
						LightweightTimer[heap.length + SIZE_INCREMENT];
				System.arraycopy(heap, 0, reheap, 0, heapSize);
				heap = reheap;
			}
			heap[heapSize] = t;
			t.heapIndex = heapSize;
			heapPushUp(heapSize);
			heapSize++;
			// The worker only needs waking when the head changes, because it sleeps until the
			// head's time.
			if (t.heapIndex == 0) {
				heapLock.notify();
			}
		}
		Debug.lockLeave(this, "scheduleTask", "heapLock", heapLock);
	}

	/**
	 * Cancels the specified timer.
	 *
	 * @param   t       The timer reference.
	 * @return  True if the timer was scheduled or repeating.
	 */
	boolean cancelTask(LightweightTimer t) {
		boolean cancelled = false;

		Debug.lockEnter(this, "cancelTask", "heapLock", heapLock);
		synchronized (heapLock) {
			if (t.heapIndex >= 0) {
				int last = --heapSize;
				int curr = t.heapIndex;
				if (last > curr) {
					heap[curr] = heap[last];
					heap[curr].heapIndex = curr;
					heapPushDown(curr);
					heapPushUp(curr);
					// The head was replaced, so the worker must recompute its wait.
					if (curr == 0) {
						heapLock.notify();
					}
				}
				heap[last] = null; // Gabage collect
				t.heapIndex = -1;
				t.runAt = -1;
				t.interval = 0;
				cancelled = true;
			} else if (t.interval > 0) {
				t.runAt = -1;
				t.interval = 0;
				cancelled = true;
			}
		}
		Debug.lockLeave(this, "cancelTask", "heapLock", heapLock);

		return cancelled;
	}

	/**
	 * Restores heap order by pushing the element at heap[i] down the
	 * heap.
	 *
	 * @param   i       Element position in heap.
	 */
	private void heapPushDown(int i) {
		// Children of i are at 2i+1 and 2i+2, for example 5 and 6 for i=2.
		int l = i + i + 1;
		int r = l + 1;
		int min = i;

		if (l < heapSize && heap[l].runAt < heap[min].runAt) {
			min = l;
		}
		if (r < heapSize && heap[r].runAt < heap[min].runAt) {
			min = r;
		}
		if (min != i) {
			LightweightTimer t = heap[i];

			heap[i] = heap[min];
			heap[min] = t;
			// heapIndex must always match the array position, because cancelTask relies on it.
			heap[i].heapIndex = i;
			heap[min].heapIndex = min;
			heapPushDown(min);
		}
	}

	/**
	 * Pushes heap[i] back up onto the heap building the heap.
	 *
	 * @param   i       Element position in heap.
	 */
	private void heapPushUp(int i) {
		if (i == 0) {
			return;
		}
		// For example, the parent of 5 and of 6 is 2. Equal runAt values are not swapped.
		int p = (i - 1) / 2;
		if (heap[p].runAt > heap[i].runAt) {
			LightweightTimer t = heap[p];

			heap[p] = heap[i];
			heap[i] = t;
			heap[p].heapIndex = p;
			heap[i].heapIndex = i;
			heapPushUp(p);
		}
	}

	/**
	 * Processes task queue execution.
	 */
	public void run() {
		while (!Thread.interrupted() && running) {
			LightweightTimer task = getNextTask();
			if (task != null) {
				execute(task);
				// Holding the lock here means a cancel made while the task ran is seen. That
				// cancel leaves interval at zero, so the task is not rescheduled.
				synchronized (heapLock) {
					long at = task.runAt;
					long delta = task.interval;
					if (delta > 0) {
						long now = System.currentTimeMillis();
						// Skip whole missed periods so a late run is not followed by a burst of
						// catch-up runs. For example, runAt 1000, interval 300 and now 1750 give
						// 1900.
						while (at <= now) {
							at += delta;
						}
						scheduleTask(task, at, delta);
					}
				}
			}
		}
		thread = null;
	}

	/**
	 * Execute the specified timer task in the context specified during
	 * creation.
	 *
	 * @param   timer           The task to execute.
	 */
	public void execute(LightweightTimer timer) {
		try {
			switch (timer.context) {
			case 0:
				wQueue.execute(timer, (short) 1);
				break;
			case 1:
				wQueue.execute(timer);
				break;
			case 2:
				// Swing event thread
				Debug.swingInvokeLater(timer);
				break;
			default:
				break;
			}
		} catch (Throwable t) {
			// Errors are reported here so they do not end the worker thread.
			Debug.proxyException(timer.forGroup, timer.forThread, this,
					"execute", t, true);
		}
	}

	/**
	 * Returns true while running, false on shutdown.
	 *
	 * @return  True while running, false on shutdown.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Shuts down and unwinds all timers, if running.
	 */
	public void shutdown() {
		synchronized (heapLock) {
			if (running) {
				running = false;
				for (int i = 0; i < heapSize; i++) {
					heap[i].runAt = -1;
					heap[i].interval = 0;
					heap[i].heapIndex = -1;
					heap[i] = null;	// Gabage collect
				}
				heapSize = 0;
				// Wakes the worker so getNextTask returns null and run() exits.
				heapLock.notify();
			}
		}
	}
}
