package com.dormelio.jinx;

import com.dormelio.util.AtomicInt;

public class XmitClock32 extends XmitClock {
	/*
	 * The clock is split into a seconds value and a sub-second value counted in
	 * units of 16 nanoseconds. Both carry a 6-bit tag in their top bits (bits
	 * 58-63 of secs, bits 26-31 of nano); the tags match when the two values
	 * are consistent with each other.
	 */

	private static final long NANOS_PER_SECOND = 1000000000L;

	private static final long SECS_VALUE_MASK = 0x03FFFFFFFFFFFFFFL;

	private static final long SECS_TAG_MASK = 0xFC00000000000000L;

	private static final int NANO_VALUE_MASK = 0x03FFFFFF;

	private static final int NANO_TAG_MASK = 0xFC000000;

	private static final int TAG_INC = 0x04000000;

	/**
	 * There are 62,500,000 units of 16 ns in one second, so there are 62,500 units per
	 * millisecond.
	 */
	private static final int MAX_NANO = (int)(NANOS_PER_SECOND >> 4);

	private volatile long secs = 0;

	private AtomicInt nano = AtomicInt.getInstance(0);

	protected XmitClock32(long bps) {
		super(bps);
	}

	@Override
	public long getAvailability() {
		// Retry until the tags of both halves match, yielding on every
		// second retry with the same tag.
		long s = secs;
		int n = nano.get();

		long sv;
		int nv;

		int prev = 0xffFFffFF;
		int n_retries = 0;
		int n_yields = 0;

		// Shifting the seconds tag right by 32 moves bits 58-63 onto bits 26-31, where the nano
		// tag sits.
		for (int tag = (n & NANO_TAG_MASK); ((s & SECS_TAG_MASK) >> 32) != tag; tag = (n & NANO_TAG_MASK)) {
			n_retries++;
			if (prev == tag) {
				n_yields++;
				Thread.yield();
				prev = 0xffFFffFF;
			} else {
				prev = tag;
			}
			s = secs;
			n = nano.get();
		}
		sv = s & SECS_VALUE_MASK;
		nv = n & NANO_VALUE_MASK;
		// For example, sv = 5 and nv = 125,000 give 5000 + 2 = 5002 ms.
		return sv * 1000 + nv / (MAX_NANO / 1000);
	}

	@Override
	public long schedule(long now, int nBytes) {
		// For example, 1500 bytes at 125,000 bytes per second gives 12,000,000 ns.
		long nanos = nBytes * NANOS_PER_SECOND / speed;
		return push(now, nanos);
	}

	public long push(long now, long duration) {
		// Adding 8 before shifting rounds to the nearest 16 ns unit: 12,000,000 ns becomes 750,000
		// units.
		int delta = (int)((duration + Byte.SIZE) >> 4);

		int n_retries = 0;
		int n_yields = 0;

		long ns = now / 1000;
		// For example, now = 5250 ms splits into ns = 5 and nn = 250 * 62,500 = 15,625,000.
		int nn = (int)(now % 1000 * (MAX_NANO / 1000));

		if (delta == 0) {
			delta = 1;
		}

		for (;;) {
			long s = secs;
			int n = nano.get();

			long sv = s & SECS_VALUE_MASK;
			int nv = n & NANO_VALUE_MASK;
			int tag = n & NANO_TAG_MASK;

			int ntag = tag;
			int prev = 0xffFFffFF;

			long base_s;
			int base_n;
			boolean inc = false;

			// The transmission starts at whichever is later, the current time or the end of
			// already scheduled data.
			if (ns > sv) {
				base_s = ns;
				base_n = nn;
			} else if (ns < sv) {
				base_s = sv;
				base_n = nv;
			} else if (nn > nv) {
				base_s = ns;
				base_n = nn;
			} else {
				base_s = sv;
				base_n = nv;
			}
			base_n += delta;
			if (base_n > MAX_NANO) {
				// Carry the whole seconds into the seconds value; a new tag marks the change.
				ntag = tag + TAG_INC;
				inc = true;
				base_s += base_n / MAX_NANO;
				base_n = base_n % MAX_NANO;
			} else if (base_s != sv) {
				ntag = tag + TAG_INC;
				inc = true;
			}
			long base_ms = base_s * 1000 + base_n / (MAX_NANO / 1000);
			base_n |= ntag;
			base_s |= ((long)ntag) << 32;

			// The two halves are inconsistent; start over.

			if (((s & SECS_TAG_MASK) >> 32) != tag) {
				n_retries++;

				if (prev == tag) {
					n_yields++;
					Thread.yield();
					prev = 0xffFFffFF;
					continue;
				}
				prev = tag;
				continue;
			}

			boolean trying = true;
			while (trying) {
				// The nano swap is the commit point. Seconds are written afterwards and only when
				// they changed; until then the tags differ, so readers retry.
				if (nano.compareAndSet(n, base_n)) {
					// Success!
					if (inc) {
						secs = base_s;
					}
					return base_ms;
				}

				// Another thread changed nano; retry with its value if the tag
				// is unchanged and no carry is needed.
				inc = false;
				n = nano.get();
				n_retries++;
				// The quick retry keeps base_s and is allowed only while no carry into seconds is
				// needed.
				if ((n & NANO_TAG_MASK) == (base_n & NANO_TAG_MASK) && ((n & NANO_VALUE_MASK) + delta) < MAX_NANO) {
					base_n = n + delta;
					base_ms = (base_s & SECS_VALUE_MASK) * 1000 + (base_n & NANO_VALUE_MASK) / (MAX_NANO / 1000);
				} else {
					// Otherwise start over from the outer loop.
					trying = false;
				}
			}
		}
	}
}
