package com.dormelio.net.nio;

import com.dormelio.util.PooledObject;

import java.nio.channels.Selector;

/**
 * Pooled action that is chained into a list and executed on behalf of the
 * selector thread.  A caller may block in {@link #suspend} until the action
 * signals completion through {@link #resume}.
 */
public abstract class IOStateAction
	extends PooledObject
{

	private boolean done = false;

	/**
	 * Clears the flag so a reused pooled instance waits again.
	 */
	public void poCleanup () { done = false; }

	public IOStateAction getNext () { return (IOStateAction)poNext; }
	public void setNext (IOStateAction nxt) { poNext = nxt; }

	public abstract void execute ();

	protected void start (Selector selector) {
		selector.wakeup();
	}

	/**
	 * Wakes the selector, then blocks until resume; interrupts are swallowed and the wait
	 * continues.
	 */
	protected void suspend (Selector selector) {
		selector.wakeup();
		synchronized (this) {
			// Checking done first means a resume that already ran doesn't block.
			while (!done) {
				try {
					wait();
				}
				catch (InterruptedException ix) {}
			}
		}
	}

	protected void resume () {
		synchronized (this) {
			done = true;
			notifyAll();
		}
	}
}
