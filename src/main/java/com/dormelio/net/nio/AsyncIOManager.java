package com.dormelio.net.nio;

import com.dormelio.util.Debug;
import com.dormelio.util.ObjectPool;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The selector thread under every {@link AsyncIOState}. Channels are
 * registered with one selector; when a channel is ready, the connect,
 * accept, read or write proc of its state is run on this thread, and the
 * timeout proc when a state with a timeout and pending operations has had no
 * activity for that long.
 * <p>
 * Changes to the registrations are {@link IOStateAction}s, chained and run
 * by the selector thread between two selects (or at once when asked for on
 * that thread).
 */
public class AsyncIOManager implements Runnable
{
	/** How often (ms) timeouts are checked while any state has one. */
	private static final long TIMEOUT_TICK = 250;

	private static AsyncIOManager instance = null;

	private Selector selector;
	private Thread thread;
	private Object actionLock = new Object();
	private IOStateAction head = null;
	private IOStateAction tail = null;
	/** Last activity (ms) of each state; used on the selector thread only. */
	private HashMap activity = new HashMap();

	private AsyncIOManager () throws IOException {
		selector = Selector.open();
		thread = new Thread(this, "AsyncIOManager");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Returns the manager, starting its thread on first use.
	 */
	public static synchronized AsyncIOManager getInstance () {
		if (instance == null) {
			try {
				instance = new AsyncIOManager();
			}
			catch (IOException iox) {
				throw new IllegalStateException("Cannot open a selector: " + iox);
			}
		}
		return instance;
	}

	/**
	 * Registers the channel, made non-blocking, for the state, with no
	 * operations yet.
	 */
	public void register (SelectableChannel chnl, AsyncIOState state) throws IOException {
		chnl.configureBlocking(false);
		RegisterAction a = (RegisterAction) alloc(RegisterAction.class);
		a.mgr = this;
		a.chnl = chnl;
		a.state = state;
		a.error = null;
		perform(a, true);
		IOException iox = a.error;
		a.dispose();
		if (iox != null) {
			throw iox;
		}
	}

	/**
	 * Cancels the registration of the state.
	 */
	public void unregister (AsyncIOState state) {
		OpAction a = (OpAction) alloc(OpAction.class);
		a.init(this, state, 0, OpAction.CANCEL);
		perform(a, false);
	}

	/**
	 * Adds operations (SelectionKey.OP_*) to those the state waits for.
	 */
	public void addOp (AsyncIOState state, int mask) {
		OpAction a = (OpAction) alloc(OpAction.class);
		a.init(this, state, mask, OpAction.ADD);
		perform(a, false);
	}

	/**
	 * Removes operations from those the state waits for.
	 */
	public void removeOp (AsyncIOState state, int mask) {
		OpAction a = (OpAction) alloc(OpAction.class);
		a.init(this, state, mask, OpAction.REMOVE);
		perform(a, false);
	}

	/**
	 * Runs r on the selector thread.
	 */
	public void run (Runnable r) {
		RunAction a = (RunAction) alloc(RunAction.class);
		a.r = r;
		perform(a, false);
	}

	private static IOStateAction alloc (Class cls) {
		return (IOStateAction) ObjectPool.getInstance(cls).alloc();
	}

	/**
	 * Runs the action on the selector thread; if wait, returns once it has run
	 * (the caller then disposes of it), otherwise it is disposed of after it ran.
	 */
	private void perform (IOStateAction a, boolean wait) {
		if (Thread.currentThread() == thread) {
			a.execute();
			if (!wait) {
				a.dispose();
			}
			return;
		}
		if (a instanceof Waited) {
			((Waited) a).setWaited(wait);
		}
		synchronized (actionLock) {
			a.setNext(null);
			if (tail == null) {
				head = a;
			}
			else {
				tail.setNext(a);
			}
			tail = a;
		}
		if (wait) {
			a.suspend(selector);
		}
		else {
			a.start(selector);
		}
	}

	private void runActions () {
		IOStateAction a;
		synchronized (actionLock) {
			a = head;
			head = null;
			tail = null;
		}
		while (a != null) {
			IOStateAction next = a.getNext();
			a.setNext(null);
			boolean waited = ((Waited) a).isWaited();
			try {
				a.execute();
			}
			catch (Throwable t) {
				Debug.exception(this, "runActions", t, true);
			}
			if (waited) {
				a.resume();
			}
			else {
				a.dispose();
			}
			a = next;
		}
	}

	private void touch (AsyncIOState state) {
		activity.put(state, new Long(System.currentTimeMillis()));
	}

	private void runProc (Runnable proc, String what) {
		if (proc == null) {
			return;
		}
		try {
			proc.run();
		}
		catch (Throwable t) {
			Debug.exception(this, what, t, true);
		}
	}

	/**
	 * Runs the timeout procs that are due; returns true if any state has a
	 * timeout.
	 */
	private boolean checkTimeouts () {
		boolean any = false;
		long now = System.currentTimeMillis();
		for (Iterator i = selector.keys().iterator(); i.hasNext();) {
			SelectionKey key = (SelectionKey) i.next();
			AsyncIOState state = (AsyncIOState) key.attachment();
			if (!key.isValid() || state == null || state.getTimeout() <= 0) {
				continue;
			}
			any = true;
			int ops;
			try {
				ops = key.interestOps();
			}
			catch (CancelledKeyException ckx) {
				continue;
			}
			Long last = (Long) activity.get(state);
			if (ops != 0 && last != null && now - last.longValue() >= state.getTimeout()) {
				touch(state);
				runProc(state.getTimeoutProc(), "timeout");
			}
		}
		return any;
	}

	public void run () {
		boolean timeouts = false;
		while (true) {
			try {
				selector.select(timeouts ? TIMEOUT_TICK : 0);
			}
			catch (IOException iox) {
				Debug.exception(this, "run", iox, true);
			}
			runActions();
			for (Iterator i = selector.selectedKeys().iterator(); i.hasNext();) {
				SelectionKey key = (SelectionKey) i.next();
				i.remove();
				AsyncIOState state = (AsyncIOState) key.attachment();
				try {
					int ready = key.readyOps();
					touch(state);
					if ((ready & SelectionKey.OP_CONNECT) != 0) {
						runProc(state.getConnectProc(), "connect");
					}
					if ((ready & SelectionKey.OP_ACCEPT) != 0 && key.isValid()) {
						runProc(state.getAcceptProc(), "accept");
					}
					if ((ready & SelectionKey.OP_READ) != 0 && key.isValid()) {
						runProc(state.getReadProc(), "read");
					}
					if ((ready & SelectionKey.OP_WRITE) != 0 && key.isValid()) {
						runProc(state.getWriteProc(), "write");
					}
				}
				catch (CancelledKeyException ckx) {
					// The state was unregistered by one of its procs.
				}
			}
			timeouts = checkTimeouts();
		}
	}

	/**
	 * The actions of this manager know whether their caller waits for them.
	 */
	interface Waited {
		void setWaited (boolean w);
		boolean isWaited ();
	}

	/**
	 * Registers a channel with the selector.
	 */
	public static class RegisterAction extends IOStateAction implements Waited {
		AsyncIOManager mgr;
		SelectableChannel chnl;
		AsyncIOState state;
		IOException error;
		private boolean waited;

		public void setWaited (boolean w) { waited = w; }
		public boolean isWaited () { return waited; }

		public void poCleanup () {
			super.poCleanup();
			mgr = null;
			chnl = null;
			state = null;
			error = null;
		}

		public void execute () {
			try {
				SelectionKey key = chnl.register(mgr.selector, 0, state);
				state.setKey(key);
				mgr.touch(state);
			}
			catch (IOException iox) {
				error = iox;
			}
		}
	}

	/**
	 * Adds or removes operations, or cancels a registration.
	 */
	public static class OpAction extends IOStateAction implements Waited {
		static final int ADD = 0;
		static final int REMOVE = 1;
		static final int CANCEL = 2;

		AsyncIOManager mgr;
		AsyncIOState state;
		int mask;
		int kind;
		private boolean waited;

		public void setWaited (boolean w) { waited = w; }
		public boolean isWaited () { return waited; }

		void init (AsyncIOManager m, AsyncIOState st, int msk, int k) {
			mgr = m;
			state = st;
			mask = msk;
			kind = k;
		}

		public void poCleanup () {
			super.poCleanup();
			mgr = null;
			state = null;
		}

		public void execute () {
			SelectionKey key = state.getKey();
			if (key == null) {
				return;
			}
			try {
				switch (kind) {
					case ADD:
						key.interestOps(key.interestOps() | mask);
						mgr.touch(state);
						break;
					case REMOVE:
						key.interestOps(key.interestOps() & ~mask);
						break;
					default:
						key.cancel();
						mgr.activity.remove(state);
						break;
				}
			}
			catch (CancelledKeyException ckx) {
				mgr.activity.remove(state);
			}
		}
	}

	/**
	 * Runs a task on the selector thread.
	 */
	public static class RunAction extends IOStateAction implements Waited {
		Runnable r;
		private boolean waited;

		public void setWaited (boolean w) { waited = w; }
		public boolean isWaited () { return waited; }

		public void poCleanup () {
			super.poCleanup();
			r = null;
		}

		public void execute () {
			r.run();
		}
	}
}
