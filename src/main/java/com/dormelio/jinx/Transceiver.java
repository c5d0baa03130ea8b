package com.dormelio.jinx;

import java.util.TooManyListenersException;

/**
 *	Common interface provided by transceiver objects for all of their interactions.
 */

public interface Transceiver extends PacketListener {
	////////////////////////////////////////////////////////////////////////////////
	//	Constants
	////////////////////////////////////////////////////////////////////////////////
	
	/**	Indicates the connection has been established. */
	
	public static final byte ESTABLISHED = 1;
	
	/** Indicates the transceiver is enabled. */
	
	public static final byte ENABLED = 2;
	
	/**	Our understanding is we are not connected. */
	
	public static final byte DISCONNECTED = 3;
	
	////////////////////////////////////////////////////////////////////////////////
	//	Listener methods
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Adds a PacketListener to the transceiver.
	 *
	 *	@param		lst					the listener to add
	 *
	 *	@exception TooManyListenersException if no more listeners are allowed
	 */
	
	public void addPacketListener(PacketListener lst) throws TooManyListenersException;
	
	/**
	 *	Removes a PacketListener from the transceiver.
	 *
	 *	@param	lst							the listener to remove
	 */
	
	public void removePacketListener(PacketListener lst);
	
	/**
	 *	Adds a TransceiverListener to the transceiver.
	 *
	 *	@param	lst							the listener to add
	 */
	
	public void addTransceiverListener(TransceiverListener lst);
	
	/**
	 *	Removes a TransceiverListener from the transceiver.
	 *
	 *	@param	lst							the listener to remove
	 */
	
	public void removeTransceiverListener(TransceiverListener lst);
	
	////////////////////////////////////////////////////////////////////////////////
	//	State methods
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Disconnects the transceiver.
	 *
	 *	@param	why						Code identifying the reason for the disconnect.
	 */
	
	public void disconnect(byte why);
	
	/**
	 *	Our local address.
	 *
	 *	@return                   The address assigned to this node.
	 */
	
	public short getAddress();
	
	/**
	 *	Get our current group.
	 *
	 *	@return						Current group ID.
	 */
	
	public short getGroup();
	
	/**
	 *	Set our current group.
	 *
	 *	@param	grp						New group ID.
	 */
	
	public void setGroup(short grp);
	
	/**
	 *	Get our local name.
	 *
	 *	@return 			The name for this node.
	 */
	
	public String getName();
	
	/**
	 *	Status of the Transceiver's connection.
	 *
	 *	@return							a byte either ESTABLISHED, ENABLED or DISCONNECTED
	 */
	
	public byte getState();
	
	/**
	 *	Tests whether the transceiver is enabled.
	 *
	 *	@return 			boolean true if the transceiver is enabled
	 */
	
	public boolean isEnabled();
	
	/**
	 *	Tests whether the transceiver represents a network transceiver.
	 *
	 *	@return 			true if the transceiver is a network transceiver
	 */
	
	public boolean isNetwork();
	
	/**
	 *	Enables this object.
	 */
	
	public void enable();
	
	////////////////////////////////////////////////////////////////////////////////
	//	Transmission
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Gets the current maximum transmit speed.
	 *
	 *	@return							Peak transmit speed for this transceiver
	 */
	
	public int getMaxXmitSpeed();
	
	/**
	 *	Tests whether this transceiver is timed out.
	 *
	 *	@return							true if the transceiver is timed out
	 */
	
	public boolean isTimedOut();
	
	////////////////////////////////////////////////////////////////////////////////
	//	Statistics
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Returns the statistics for this Transceiver.
	 *
	 *	@return							this Transceiver's statistics object
	 */
	
	public ClientStats getStatistics();
}
