package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TooManyListenersException;

/**
 * This is a class used to function as a connector to a remote host
 * such as that provided by the Transceiver classes.
 */

public abstract class Connector implements MessageListener
{
	// Message listeners
	private HashMap mListener = new HashMap();

	// Connection listeners
	private ArrayList cListener = new ArrayList();
	private Object connectionLock = new Object();


	/**
	 * Gets the name of the remote host at this connection.
	 */

	public abstract String getName();

	/**
	 * Gets the transceiver's address.
	 */

	public abstract short getAddress();

	/**
	 * Gets the transceiver's secondary address, or group id.
	 */

	public abstract short getGroupID();

	/**
	 * Sets the transceiver's secondary address, or group id.
	 */

	public abstract void setGroupID(short id);

	/**
	 * Disconnects this remote connection.
	 */

	public abstract void disconnect();

	/**
	 * Returns the millisecond time since connection was established.
	 */

	public abstract long getConnectedMillis();

	/**
	 * Gets whether or not the connection has been enabled for sending
	 * and receiving messages.
	 */

	public abstract boolean isEnabled();

	/**
	 * Gets the lock object used for serialized access to the message
	 * handlers (listeners).
	 */

	public Object getMessageLock() { return mListener; }

	/**
	 * Returns the maximum transmission bandwidth. If no limit has been
	 * determined, a value of -1 is returned.
	 */

	public int getMaxXmitSpeed() { return -1; }

	/**
	 * Adds the specified message listener for the given channel.
	 */

	public void addMessageListener(byte channel, MessageListener lst)
		throws TooManyListenersException
	{
		Byte key = new Byte(channel);

		Debug.lockEnter(this, "addMessagelistener", "messageLock", mListener);
		synchronized (mListener)
		{
			if (mListener.containsKey(key))
				throw new TooManyListenersException("Only one message " +
					"listener per channel for a Connector.");
			mListener.put(key, lst);
		}
		Debug.lockLeave(this, "addMessagelistener", "messageLock", mListener);
	}

	/**
	 * Removes the specified message listener for the given channel.
	 */

	public void removeMessageListener(byte channel, MessageListener lst)
	{
		Byte key = new Byte(channel);

		Debug.lockEnter(this, "removeMessagelistener", "messageLock", mListener);
		synchronized (mListener)
		{
			if (mListener.containsKey(key))
				mListener.remove(key);
		}
		Debug.lockLeave(this, "removeMessagelistener", "messageLock", mListener);
	}

	/**
	 * Sends the message event to the correct listener within a
	 * try/catch block so it can't crash.
	 */

	protected void fireOnMessage(MessageEvent message)
	{
		Byte key = Bytes.get(message.getChannel());

		if (DebugFlags.MESSAGES.show())
			Debug.message("Recv chnl=" + key + ", from=" +
				message.getSourceAddress() + ", size=" +
				message.getContent().getSize() + ", cmd=" +
				message.getCommand());

		Debug.lockEnter(this, "fireOnMessage", "messageLock", mListener);
		synchronized (mListener)
		{
			MessageListener lst = (MessageListener)mListener.get(key);
			if (lst != null)
			{
				try
				{
					lst.onMessage(message);
				}
				catch (Throwable t)
				{
					Debug.exception(this, "fireOnMessage", t, true,
						"sending " + message.toString());
				}
			}
			message.dispose();
		}
		Debug.lockLeave(this, "fireOnMessage", "messageLock", mListener);
	}

	/**
	 * Fires a transmission status event to message listeners.
	 */

	protected void fireOnTranmitStatus(TransmitStatusEvent event)
	{
		Byte key = new Byte(event.getChannel());

		Debug.lockEnter(this, "fireOnTransmitStatus", "messageLock", mListener);
		synchronized (mListener)
		{
			MessageListener lst = (MessageListener)mListener.get(key);
			if (lst != null)
			{
				try { lst.onTransmitStatus(event); }
				catch (Exception ex) { Debug.exception(this, "fireOnTransmitStatus", ex, true); }
			}
		}
		Debug.lockLeave(this, "fireOnTransmitStatus", "messageLock", mListener);
	}

	/**
	 * This method is called to handle an incoming message.
	 */

	public abstract void onMessage(MessageEvent message);


	// Connection listener methods


	public void addConnectionListener(ConnectionListener lst)
	{
		Debug.lockEnter(this, "addConnectionListener", "connectionLock", connectionLock);
		synchronized (connectionLock)
		{
			if (!cListener.contains(lst))
			{
				ArrayList copy = (ArrayList)cListener.clone();

				copy.add(lst);
				cListener = copy;
			}
		}
		Debug.lockLeave(this, "addConnectionListener", "connectionLock", connectionLock);
	}

	public void removeConnectionListener(ConnectionListener lst)
	{
		Debug.lockEnter(this, "removeConnectionListener", "connectionLock", connectionLock);
		synchronized (connectionLock)
		{
			if (cListener.contains(lst))
			{
				ArrayList copy = (ArrayList)cListener.clone();

				copy.remove(lst);
				cListener = copy;
			}
		}
		Debug.lockLeave(this, "removeConnectionListener", "connectionLock", connectionLock);
	}

	public void fireConnectionStatusChanged(short addr, String name,
		byte action, byte prev, byte reason, Transceiver tx)
	{
		ConnectionEvent e = new ConnectionEvent(this, addr, name, action, prev, reason, tx);
		Iterator i = cListener.iterator();

		while (i.hasNext())
		{
			ConnectionListener l = (ConnectionListener)i.next();

			try
			{
				l.connectionStatusChanged(e);
			}
			catch (Exception ex)
			{
				Debug.exception(this, "fireConnectionStatusChanged", ex, true);
			}
		}
	}
}
