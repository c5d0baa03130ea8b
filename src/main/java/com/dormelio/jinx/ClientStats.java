/*
 * Tracks one client's connection time and its byte and packet counts, and folds children's counts
 * into a parent total. connect starts the clock and disconnect freezes it once. getElapsedTime
 * reports either the frozen value or the running time. accumulate adds only what each child has
 * gained since the previous call.
 */
package com.dormelio.jinx;

import java.util.HashMap;

/**
 * An object for managing client transmission statistics.
 */
public class ClientStats
{
	/**
	 * A value of -1 means no session is running (connectedTime) or the time has not been frozen
	 * yet (elapsed).
	 */
	private long connectedTime = -1;
	private long elapsed = -1;
	private long bytesOut = 0;
	private long bytesIn = 0;
	private long packetsOut = 0;
	private long packetsIn = 0;
	private long prevElapsed = 0;
	private long prevBytesOut = 0;
	private long prevBytesIn = 0;
	private long prevPacketsOut = 0;
	private long prevPacketsIn = 0;

	public void connect() {
		synchronized ( this ) {
			// Once elapsed is set, the clock never restarts, so an object times one session only.
			if ( ( elapsed < 0 ) && ( connectedTime < 0 ) )
				connectedTime = System.currentTimeMillis();
		}
	}

	public void disconnect() {
		synchronized ( this ) {
			if ( ( elapsed < 0 ) && connectedTime >= 0 ) {
				elapsed = System.currentTimeMillis() - connectedTime;
				connectedTime = -1;
			}
		}
	}

	/**
	 * The elapsed connection time in milliseconds.
	 */
	public long getElapsedTime() {
		synchronized ( this ) {
			if ( elapsed >= 0 )
				return elapsed;
			if ( connectedTime < 0 )
				return 0;
			return System.currentTimeMillis() - connectedTime;
		}
	}

	/**
	 * Each call counts as one packet, whatever its byte size.
	 */
	void read( int bytes ) {
		bytesIn += bytes;
		packetsIn ++;
	}

	void write( int bytes ) {
		bytesOut += bytes;
		packetsOut ++;
	}

	public long getBytesOut() { return bytesOut; }

	public long getBytesIn() { return bytesIn; }

	public long getPacketsOut() { return packetsOut; }

	public long getPacketsIn() { return packetsIn; }

	/**
	 * Accumulate the stats of the given child stats object into this one.
	 */
	public void accumulate( ClientStats child ) {
	    long t = child.getElapsedTime();
	    long bo = child.bytesOut;
	    long bi = child.bytesIn;
	    long po = child.packetsOut;
	    long pi = child.packetsIn;

	    // Only the change since the last snapshot is added. For example, a child at 500 bytes adds
	    // 500 on the first call; at 800 bytes it then adds 300.
	    elapsed += t - child.prevElapsed;
		bytesIn += bi - child.prevBytesIn;
		bytesOut += bo - child.prevBytesOut;
		packetsIn += pi - child.prevPacketsIn;
		packetsOut += po - child.prevPacketsOut;

		// Saving these snapshots makes sure repeated calls add each increment only once.
		child.prevElapsed = t;
		child.prevBytesIn = bi;
		child.prevBytesOut = bo;
		child.prevPacketsIn = pi;
		child.prevPacketsOut = po;
	}

	/**
	 * A string listing the client statistics.
	 */
	public String toString() {
		long elapsed = getElapsedTime() / 1000;
		long kbIn = getBytesIn() / 1024;
		long kbOut = getBytesOut() / 1024;

		// For example, 3725 seconds gives h=1, m=2, s=5, printed as "1:02:05". With no hours it
		// prints just "02:05".
		int h = (int) (elapsed / 3600);
		int m = (int) (elapsed / 60) % 60;
		int s = (int) (elapsed % 60);
		String time = ( h > 0 ? h + ":" : "" ) +
			      ( m / 10 ) + ( m % 10 ) + ":" +
			      ( s / 10 ) + ( s % 10 );

		return "elapsed " + time +
			"  sent " + kbOut + "kb in " + getPacketsOut() + " packets" +
			",  recv " + kbIn + "kb in " + getPacketsIn() + " packets";
	}

	public void toArgs( HashMap args ) {
		// Values are cut down to whole seconds and whole kilobytes, so 1500 bytes becomes "1".
		args.put( "elapsed", Long.toString( getElapsedTime() / 1000 ) );
		args.put( "kbIn", Long.toString( getBytesIn() / 1024 ) );
		args.put( "kbOut", Long.toString( getBytesOut() / 1024 ) );
		args.put( "pktIn", Long.toString( getPacketsIn() ) );
		args.put( "pktOut", Long.toString( getPacketsOut() ) );
	}
}
