/*
 * Keeps the next-free link time in 2^-20 millisecond counts and advances it by each transfer's
 * duration with a compare-and-set retry.
 */
package com.dormelio.jinx;

import com.dormelio.util.AtomicLong;

public final class XmitClock64 extends XmitClock {
	// Clock counts per second: 2^20 counts per millisecond.
	private static final long COUNTS_PER_SECOND = 1000L << 20;

	private AtomicLong ns = AtomicLong.getInstance(0l);

	protected XmitClock64(long bps) {
		super(bps);
	}

	@Override
	public long getAvailability() {
		return ns.get() >> 20;
	}

	@Override
	public long schedule(long now, int nBytes) {
		long duration = nBytes * COUNTS_PER_SECOND / speed;
		now <<= 20;
		long then = ns.get();
		long base = Math.max(now, then) + duration;

		while (!ns.compareAndSet(then, base)) {
			then = ns.get();
			base = Math.max(now, then) + duration;
		}
		// Returns the free time before this transfer, which is earlier than now if the link was
		// idle.
		return then >> 20;
	}
}
