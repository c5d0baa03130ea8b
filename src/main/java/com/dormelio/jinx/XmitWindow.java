package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Tracks outgoing data transmission and acknowledgment. The window size adapts
 * to the acknowledgment rate, and an optional listener is notified when the
 * window opens or closes.
 */

public class XmitWindow {
	private int min;

	private int max;

	private long msec;

	private int size;

	private int sent;

	private long last = -1;

	/** Volatile so we always see any changes. */

	private volatile XmitWindowListener listener = null;

	/** Object context passed to notification. */

	private Object context = null;

	/** Debug trace flag. */

	private DebugFlag trace = null;

	/**
	 * Creates a transmit window. The initial size is (2 * min + max) / 3.
	 * 
	 * @param msec
	 *            Time interval in milliseconds used to compute the window size.
	 * @param min
	 *            Minimum window size.
	 * @param max
	 *            Maximum window size.
	 */

	public XmitWindow(long msec, int min, int max) {
		this.min = min;
		this.max = max;
		this.msec = msec;
		// For example, min = 1000 and max = 4000 give an initial size of 2000.
		this.size = (min + min + max) / 3;
		sent = 0;
	}

	/**
	 * Sets a listener to be notified when the window opens and closes.
	 * 
	 * @param lst
	 *            Listener to register.
	 * @param ctxt
	 *            An object that is supplied as context to the listener.
	 */

	public void setListener(XmitWindowListener lst, Object ctxt) {
		listener = lst;
		context = ctxt;
	}

	/**
	 * For debugging.
	 * 
	 * @param trace
	 *            Debug trace flag, if one is desired.
	 */

	public void setTraceFlag(DebugFlag trace) {
		this.trace = trace;
	}

	/**
	 * Records bytes sent and awaiting acknowledgment. The listener is notified
	 * whenever the window is closed after the send.
	 * 
	 * @param nBytes
	 *            Number of bytes sent.
	 * @return False if the window is closed, true if open.
	 */

	public boolean xmit(int nBytes) {
		if (trace != null && trace.show()) {
			Debug.message(this, "xmit", "Xmit " + nBytes + " (sent=" + (sent + nBytes) + ")");
		}

		boolean closed;
		synchronized (this) {
			sent += nBytes;
			if (last < 0)
				last = System.currentTimeMillis();
			// closed is computed after adding the bytes. The listener is told on every send while
			// the window is closed, not only when it closes.
			closed = (sent >= size);
		}

		if (closed)
			doNotify(closed);

		return !closed;
	}

	/**
	 * Records bytes acknowledged and adapts the window size to the rate of
	 * acknowledgment. The listener is notified if the window state changes.
	 * 
	 * @param nBytes
	 *            Number of bytes acknowledged.
	 * @return False if the window is closed, true if open.
	 */

	public boolean ack(int nBytes) {
		long now = System.currentTimeMillis();
		// At least 1 ms, so the division below never divides by zero. When last is -1, the
		// interval spans the whole clock, so computed falls to min.
		long interval = Math.max(1, now - last);
		// Read before the lock, so it reflects the state seen before this ack.
		boolean was = (sent >= size);

		if (trace != null && trace.show()) {
			Debug.message(this, "ack", "Ack  " + nBytes + " (sent=" + (sent - nBytes) + ")");
		}

		// New size is the average of the old size and the amount acknowledged
		// per msec interval, bounded by min and max.

		boolean closed;
		synchronized (this) {
			sent -= nBytes;
			// Acknowledging more than was sent clamps the count to zero and restarts the interval
			// timing.
			if (sent <= 0) {
				sent = 0;
				last = -1;
			} else
				last = now;

			// For example, msec = 1000, nBytes = 5000 and interval = 250 give 20,000. That is
			// clamped to max 4000, and a size of 2000 becomes 3000.
			int computed = (int)((msec * nBytes) / interval);
			computed = Math.min(Math.max(computed, min), max);
			size = (size + computed) / 2;

			closed = (sent >= size);
		}

		// Unlike xmit, the listener is told only when the open or closed state changes.
		if (was != closed)
			doNotify(closed);

		return (!closed);
	}

	/**
	 * Tests whether the window is open.
	 * 
	 * @return True if fewer bytes are outstanding than the window size.
	 */

	public boolean isOpen() {
		return (sent < size);
	}

	/**
	 * Returns the current window size.
	 * 
	 * @return Current window size.
	 */

	public int getWindowSize() {
		return size;
	}

	/**
	 * Returns the number of bytes awaiting acknowledgment.
	 * 
	 * @return The number of bytes currently awaiting acknowledgment.
	 */

	public int getSent() {
		return sent;
	}

	/**
	 * Clears the outstanding byte count and the last acknowledgment time.
	 */

	public void reset() {
		// The window size is kept, and no listener is notified.
		sent = 0;
		last = -1;
	}

	/**
	 * Executes notification.
	 * 
	 * @param closed
	 *            True if the window is closed
	 */

	private void doNotify(boolean closed) {
		Object ctx = context;
		// The field is read once, so the null check and the call use the same listener.
		XmitWindowListener lst = listener;

		{
			DebugFlag t = trace;
			if (t != null && t.show()) {
				Debug.message(this, "doNotify", "Xmit window " + (closed ? "closed" : "opened") + "(" + size + "," + ctx + ")");
			}
		}

		if (lst == null)
			return;

		if (closed)
			lst.xmitWindowClosed(this, ctx);
		else
			lst.xmitWindowOpened(this, ctx);
	}
}
