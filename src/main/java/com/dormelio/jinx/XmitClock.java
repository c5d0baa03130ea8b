/*
 * Stores a bits-per-second limit as bytes per second, and picks a clock subclass from the local
 * flag and a debug flag.
 */
package com.dormelio.jinx;

public abstract class XmitClock {
	protected long speed;
	
	protected XmitClock(long bps) {
		speed = bps / Byte.SIZE;
	}
	
	public void setLimit(long bps) {
		speed = bps / Byte.SIZE;
	}
	
	public long getLimit() {
		// Division in setLimit truncates, so setLimit(12) stores 1 byte per second and this
		// returns 8.
		return speed * Byte.SIZE;
	}
	
	public abstract long getAvailability();
	
	public long schedule(int nBytes) {
		return schedule(System.currentTimeMillis(), nBytes);
	}
	
	public abstract long schedule(long now, int nBytes);
	
	public static XmitClock getInstance(long bps, boolean local) {
		if (local) {
			return new LocalXmitClock(bps);
		} else if (DebugFlags.NO_ATOMIC_LONG.isEnabled()) {
			return new XmitClock32(bps);
		} else {
			return new XmitClock64(bps);
		}
	}
}
