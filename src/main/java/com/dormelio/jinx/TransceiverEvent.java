package com.dormelio.jinx;

import java.util.EventObject;

/**
 *	A transceiver state change event. It indicates that the transceiver was
 *	established, enabled or disconnected, and provides the reason for the event.
 */

public class TransceiverEvent extends EventObject {
	////////////////////////////////////////////////////////////////////////////////
	//	Constants
	////////////////////////////////////////////////////////////////////////////////
	
	/** Indicates the connection has been established. */
	
	public static final byte ESTABLISHED = 1;
	
	/** Indicates the transceiver is enabled. */
	
	public static final byte ENABLED = 2;
	
	/** Our understanding is we are not connected. */
	
	public static final byte DISCONNECTED = 3;
	
	/** No reason given. */
	
	public static final byte REASON_NONE = 0;
	
	/** There was an explicit command. */
	
	public static final byte REASON_COMMAND = 1;
	
	/** The connection was broken by the remote end. */
	
	public static final byte REASON_REMOTE = 2;
	
	/** There was an error that triggered the state change. */
	
	public static final byte REASON_ERROR = 3;
	
	/** The connection timed out. */
	
	public static final byte REASON_WATCHDOG = 4;
	
	/**	Names of the reason codes, indexed by code. */
	
	public static final String REASONS[] = {
		"none",
		"command",
		"remote",
		"error",
		"watchdog"
	};
	
	////////////////////////////////////////////////////////////////////////////////
	//	Member variables
	////////////////////////////////////////////////////////////////////////////////
	
	private Transceiver transceiver = null;  // our transceiver
	/**
	 * Both constructors overwrite all four fields, so these defaults are never observed.
	 */
	private byte action = ESTABLISHED;  // action taken
	private byte previous = DISCONNECTED; // our prior state (before action)
	private byte reason = REASON_NONE; 	// reason for action
	
	////////////////////////////////////////////////////////////////////////////////
	//	Constructor
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *	Constructor with no reason given.
	 *
	 *	@param	src						the event source
	 *	@param	who						our transceiver
	 *	@param	what					the enumerator-encoded action taken
	 *	@param	prev					the previous state of the transceiver
	 */
	
	public TransceiverEvent(Object src, Transceiver who, byte what, byte prev) {
		// Equivalent to passing REASON_NONE (0).
		this(src, who, what, prev, REASON_NONE);
	}
	
	/**
	 *	Constructor with a reason.
	 *
	 *	@param	src						the event source
	 *	@param	who						our transceiver
	 *	@param	what					the enumerator-encoded action taken
	 *	@param	prev					the previous state of the transceiver
	 *	@param	why						the reason for the event
	 */
	
	public TransceiverEvent(Object src, Transceiver who, byte what, byte prev, byte why) {
		// EventObject rejects a null source with IllegalArgumentException.
		super(src);
		action = what;
		previous = prev;
		reason = why;
		// The source and the transceiver may differ. TransceiverAdapter passes itself as both.
		transceiver = who;
	}
	
	/**
	 *	Returns the transceiver for which we are reporting an event.
	 *
	 *	@return					Transceiver that reported the event.
	 */
	
	public Transceiver getTransceiver() {
		return transceiver;
	}
	
	/**
	 *	Get the action that represents how our state has changed.
	 *
	 *	@return					the action
	 */
	
	public byte getAction() {
		return action;
	}
	
	/**
	 *	Get the transceiver's previous state. This is the state prior to action.
	 *
	 *	@return							previous transceiver state
	 */
	
	public byte getPreviousState() {
		return previous;
	}
	
	/**
	 *	Get the reason for this event.
	 *
	 *	@return							Reason code for this transceiver event.
	 */
	
	public byte getReason() {
		// Codes 0 to 4 index REASONS. Any other value has no name there.
		return reason;
	}
	
	/**
	 *	Returns a string representation.
	 *
	 *	@return					a string representation of this event
	 */
	
	public String toString() {
		String str = getClass().getName() + " - ";
		// The action values match Transceiver's state constants (1, 2, 3). Anything else prints
		// "???".
		switch (action) {
		case ESTABLISHED:
			str += "Established ";
			break;
		case ENABLED:
			str += "Enabled ";
			break;
		case DISCONNECTED:
			str += "Disconnect ";
			break;
		default:
			str += "??? ";
			break;
		}
		// The transceiver must be non-null here. A null name prints as "null".
		str += transceiver.getName() + "(" + transceiver.getAddress() + ")";
		return str;
	}
}
