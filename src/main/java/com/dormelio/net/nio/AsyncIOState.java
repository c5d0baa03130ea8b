/*
 * Wraps one selectable channel for the shared AsyncIOManager, registering it on construction and
 * forwarding interest-op, unregister and run calls to that manager.
 */
package com.dormelio.net.nio;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

public class AsyncIOState {

	/**
	 * Field initializers run before the constructor body, so mgr is already set when register is
	 * called.
	 */
	private AsyncIOManager mgr = AsyncIOManager.getInstance();
	private SelectionKey key;
	private long timeout;

	public AsyncIOState (SelectableChannel chnl) throws IOException {
		mgr.register(chnl, this);
	}

	public void unregister () { mgr.unregister(this); }

	public void addOp (int mask) { mgr.addOp(this, mask); }
	public void removeOp (int mask) { mgr.removeOp(this, mask); }

	void setKey (SelectionKey key) { this.key = key; }
	SelectionKey getKey () { return key; }

	public void setTimeout (long to) { timeout = to; }
	public long getTimeout ()        { return timeout; }

	public void run (Runnable r) { mgr.run(r); }

	/**
	 * Each event getter returns null here; a subclass overrides one to supply that event's task.
	 */
	public Runnable getConnectProc () { return null; }
	public Runnable getAcceptProc ()  { return null; }
	public Runnable getReadProc ()    { return null; }
	public Runnable getWriteProc ()   { return null; }
	public Runnable getTimeoutProc () { return null; }
}
