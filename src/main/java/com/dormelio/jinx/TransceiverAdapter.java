package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TooManyListenersException;

/**
 *	Provides a base implementation for JinX transceiver objects. It provides
 *	some of the public api for Transceiver objects and defers the protocol
 *	specific functionality to derived classes.
 */

public abstract class TransceiverAdapter implements Transceiver {
	////////////////////////////////////////////////////////////////////////////////
	//	Member variables
	////////////////////////////////////////////////////////////////////////////////
	
	/**	Our address. */
	
	private short address = -32767;
	
	/**	Our group association. */
	
	private short group = 0;
	
	/**	Our current name. */
	
	private String name = null;
	
	/**	Local client conference name. */
	
	private String conf = null;
	
	/**	The single packet listener. */
	
	private PacketListener pListener = null;
	
	/**
	 *	Transceiver listeners. The list is replaced by a modified copy on each
	 *	change so that it can be iterated without locking.
	 */
	
	private ArrayList tListener = new ArrayList();
	
	/** Changes synchronized on this object. */
	
	private Object listenerLock = new Object();
	
	/** Connection state for the transceiver. */
	
	private volatile byte state = DISCONNECTED;
	
	/**	Our license. */
	
	private Object license = null;
	
	/**	Associated client statistics object. */
	
	protected ClientStats stats = new ClientStats();
	
	/** Synchronizes static statistics operations. */
	
	private static Object statsLock = new Object();
	
	/**	List of all enabled and not yet disconnected network transceivers. */
	
	private static HashSet transceivers = new HashSet();
	
	/**	Our cumulative statistics. */
	
	private static ClientStats cumulativeStats = new ClientStats();
	
	////////////////////////////////////////////////////////////////////////////////
	//	Local control methods
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Stores the address assigned to this client.
	 *
	 *	@param	addr					The local client's address
	 */
	
	public void setAddress(short addr) {
		address = addr;
	}
	
	/**
	 *	Returns the address assigned to this client.
	 *
	 *	@return								The local client's address
	 */
	
	public short getAddress() {
		return address;
	}
	
	/**
	 *	Sets the license for this transceiver.
	 *
	 *	@param	lic						License for this transceiver.
	 */
	
	public void setLicense(Object lic) {
		license = lic;
	}
	
	/**
	 *	Accesses the transceiver's license.
	 *
	 *	@return								the transceiver's license
	 */
	
	public Object getLicense() {
		return license;
	}
	
	/**
	 *	Sets the group ID for this client.
	 *
	 *	@param	grp						Group ID to register
	 */
	
	public void setGroup(short grp) {
		group = grp;
	}
	
	/**
	 *	Gets our group ID.
	 *
	 *	@return								Group ID currently set.
	 */
	
	public short getGroup() {
		return group;
	}
	
	/**
	 *	Sets our local name.
	 *
	 *	@param	who							The name for this node
	 */
	
	public void setName(String who) {
		name = who;
	}
	
	/**
	 *	Gets our local name.
	 *
	 *	@return								The name for this node
	 */
	
	public String getName() {
		return name;
	}
	
	/**
	 *	Sets the local client's conference name.
	 *
	 *	@param	nm  				Conference name
	 */
	
	public void setConferenceName(String nm) {
		conf = nm;
	}
	
	/**
	 *	Returns the local client's conference name.
	 *
	 *	@return  						Conference name if one is set
	 */
	
	public String getConferenceName() {
		return conf;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	//	Transceiver State Methods
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Returns the current state of the transceiver.
	 *
	 *	@return 							Current state of this transceiver
	 */
	
	public byte getState() {
		return state;
	}
	
	/**
	 *	Sets a new state, and returns the old state. Network transceivers are added
	 *	to the static transceiver list when enabled and removed when disconnected.
	 *
	 *	@param	newState				New state for this transceiver
	 *
	 *	@return							Old state of transceiver
	 */
	
	protected byte setState(byte newState) {
		// The new state is stored before the side effects below run. Only ENABLED and DISCONNECTED
		// have side effects; ESTABLISHED and any other value just change the field.
		byte prev = state;
		state = newState;
		switch (state) {
		case ENABLED:
			if (isNetwork())
				txListAdd();
			// This runs on every call with ENABLED, even when the state was already ENABLED. The
			// set add above ignores the repeat.
			stats.connect();
			break;
		case DISCONNECTED:
			if (isNetwork())
				txListDel();
			stats.disconnect();
			break;
		}
		return prev;
	}
	
	/**
	 *	Adds this transceiver to the static cumulative statistics list.
	 */
	
	private void txListAdd() {
		// statsLock is static, so this one lock guards the shared set for every instance.
		synchronized (statsLock) {
			transceivers.add(this);
		}
	}
	
	/**
	 *	Removes this transceiver from the static cumulative statistics list.
	 */
	
	private void txListDel() {
		synchronized (statsLock) {
			transceivers.remove(this);
		}
	}
	
	/**
	 *	Tests whether the transceiver is enabled.
	 *
	 *	@return 							True if this transceiver is enabled.
	 */
	
	public boolean isEnabled() {
		// ESTABLISHED counts as connected but not as enabled.
		return getState() == ENABLED;
	}
	
	/**
	 *	Tests whether the transceiver is not disconnected.
	 *
	 *	@return 							True if this transceiver is not disconnected.
	 */
	
	public boolean isConnected() {
		return getState() != DISCONNECTED;
	}
	
	/**
	 *	Tests whether this is a network transceiver. The default is true.
	 *
	 *	@return 							True if the transceiver is a network transceiver.
	 */
	
	public boolean isNetwork() {
		// A subclass returning false stays out of the static list and so out of the cumulative
		// statistics.
		return true;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	//	Statistics
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Returns the statistics for this Transceiver. The returned object is not a
	 *	copy but the actual object used to gather the statistics.
	 *
	 *	@return							this Transceiver's statistics object
	 */
	
	public ClientStats getStatistics() {
		return stats;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	//	Listener methods
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Adds a PacketListener to the transceiver. Only one listener is allowed.
	 *
	 *	@param		lst					the listener to add
	 *
	 *	@exception TooManyListenersException if there is already a listener
	 */
	
	public void addPacketListener(PacketListener lst)
			throws TooManyListenersException {
		
		Debug.lockEnter(this, "addPacketListener", "listenerLock", listenerLock);
		synchronized (listenerLock) {
			// Only one listener may be registered at a time. Adding the same listener twice also
			// throws.
			if (pListener != null)
				throw new TooManyListenersException(getClass().getName() +
						": only 1 PacketListener allowed.");
			else
				pListener = lst;
		}
		Debug.lockLeave(this, "addPacketListener", "listenerLock", listenerLock);
	}
	
	/**
	 *	Removes a PacketListener from the transceiver.  If the listener is not
	 *	registered, this call is ignored.
	 *
	 *	@param	lst							the listener to remove
	 */
	
	public void removePacketListener(PacketListener lst) {
		Debug.lockEnter(this, "removePacketListener", "listenerLock",
				listenerLock);
		synchronized (listenerLock) {
			// This compares identity, so passing any other listener leaves the current one
			// registered.
			if (pListener == lst)
				pListener = null;
		}
		Debug.lockLeave(this, "removePacketListener", "listenerLock",
				listenerLock);
	}
	
	/**
	 *	Delivers the packet event to the listener, then disposes of the event.
	 */
	
	protected void fireOnPacket(PacketEvent event) {
		try {
			// The field is read once, so the null check and the call use the same reference.
			PacketListener l = pListener;
			if (l != null)
				l.onPacket(event);
			// The event is disposed even when no listener is set. If the listener throws, this
			// line is skipped and the throwable is logged instead.
			event.dispose();
		} catch (Throwable t) {
			Debug.exception(this, "fireOnPacket", t, true,
					"processing " + event.toString(true));
		}
	}
	
	/**
	 *	Delivers a TransmitStatus event to the listener.
	 */
	
	protected void fireTransmitComplete(TransmitStatusEvent event) {
		// Transmit status events are not disposed here. Only Exceptions are caught; Errors
		// propagate to the caller.
		try {
			PacketListener l = pListener;
			if (l != null)
				l.onTransmitStatus(event);
		} catch (Exception ex) {
			Debug.exception(this, "fireTransmitComplete", ex, true);
		}
	}
	
	/**
	 *	Adds a TransceiverListener to the transceiver.  If the listener is
	 *	already registered, it is not added again.
	 *
	 *	@param	lst							the listener to add
	 */
	
	public void addTransceiverListener(TransceiverListener lst) {
		Debug.lockEnter(this, "addTransceiverListener", "listenerLock",
				listenerLock);
		synchronized (listenerLock) {
			// Copy-on-write: a dispatch already iterating the old list is unaffected. contains
			// uses equals, so an equal listener is not added a second time.
			if (!tListener.contains(lst)) {
				@SuppressWarnings("unchecked")
				ArrayList copy = (ArrayList)tListener.clone();
				copy.add(lst);
				tListener = copy;
			}
		}
		Debug.lockLeave(this, "addTransceiverListener", "listenerLock",
				listenerLock);
	}
	
	/**
	 *	Removes a TransceiverListener from the transceiver.  If the listener is
	 *	not registered, this call is ignored.
	 *
	 *	@param	lst							the listener to remove
	 */
	
	public void removeTransceiverListener(TransceiverListener lst) {
		Debug.lockEnter(this, "removeTransceiverListener", "listenerLock",
				listenerLock);
		synchronized (listenerLock) {
			// The list is only replaced when the listener is actually present.
			if (tListener.contains(lst)) {
				@SuppressWarnings("unchecked")
				ArrayList copy = (ArrayList)tListener.clone();
				copy.remove(lst);
				tListener = copy;
			}
		}
		Debug.lockLeave(this, "removeTransceiverListener", "listenerLock",
				listenerLock);
	}
	
	/**
	 *	Fires a state change event. The state change event carries the action,
	 *	the previous state, and the reason for the change.
	 *
	 *	@param	action					the action that was taken
	 *	@param	prev						the previous transceiver state
	 *	@param	reason					the reason for the action
	 *
	 *	@throws JinxConnectionException if thrown by a listener
	 */
	
	protected void fireTransceiverStatusChanged(byte action, byte prev, byte reason)
			throws JinxConnectionException {
		
		// The snapshot list is read once without the lock. Listeners added during dispatch are not
		// called for this event.
		TransceiverEvent e = new TransceiverEvent(this, this, action, prev, reason);
		Iterator i = tListener.iterator();
		while (i.hasNext()) {
			TransceiverListener lst = (TransceiverListener)i.next();
			try {
				// The first JinxConnectionException stops delivery to the remaining listeners.
				lst.transceiverStatusChanged(e);
			} catch (JinxConnectionException jinxex) {
				
				//	Deliver connection errors to caller.
				
				throw jinxex;
			} catch (Exception ex) {
				
				//	Other exceptions do not interrupt dispatch to other listeners.
				
				Debug.exception(this, "fireTransceiverStatusChanged", ex, true);
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	//	Static methods that report cumulative statistics from all transceivers.
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Gets cumulative stats over all transceivers in the static list.
	 *
	 *	@return							the application's cumulative transmit and receive statistics
	 */
	
	public static ClientStats getCumulativeStats() {
		// Every call accumulates into the same static object and returns it, so all callers share
		// one instance.
		synchronized (statsLock) {
			Iterator i = transceivers.iterator();
			while (i.hasNext()) {
				Transceiver tx = (Transceiver)i.next();
				cumulativeStats.accumulate(tx.getStatistics());
			}
		}
		
		return cumulativeStats;
	}
	
	/**
	 *	Returns the current number of transceivers in the static transceiver list.
	 *
	 * 	@return       Number of transceivers in the static transceiver list
	 */
	
	public static int getTransceiverCount() {
		// This is read without statsLock.
		return transceivers.size();
	}
}
