package com.dormelio.jinx;

import java.util.EventObject;

/**
 * This is an event which is used to notify listeners when a
 * connection is established or disconnected.
 */

public class ConnectionEvent extends EventObject
{
	/** Established - a client has joined the session */
	public static final byte ESTABLISHED = 1;
	/** Enabled - an existing client has enabled messages */
	public static final byte ENABLED = 2;
	/** Disconnected - a client has left the session */
	public static final byte DISCONNECTED = 3;
	/** EndOfStream - just the end of a data stream (sharing) */
	public static final byte EOF = 4;

	/** No reason specified */
	public static final byte REASON_NONE = 0;
	/** Explicitly commanded to disconnect */
	public static final byte REASON_COMMAND = 1;
	/** Remote host disconnected/timed out/etc */
	public static final byte REASON_REMOTE = 2;
	/** Disconnected due to an error */
	public static final byte REASON_ERROR = 3;


	private short		address = -32767;
	private String		name = null;
	private byte		action = ESTABLISHED;
	private byte		previous = DISCONNECTED;
	private byte		reason = REASON_NONE;
	private Transceiver	transceiver = null;

	public ConnectionEvent(Object src, short addr, String nm,
		byte what, byte prev, byte why, Transceiver tx)
	{
		super(src);
		address = addr;
		name = nm;
		action = what;
		previous = prev;
		reason = why;
		transceiver = tx;
	}

	public short getAddress() { return address; }
	public String getName() { return name; }
	public byte getAction() { return action; }
	public byte getPreviousState() { return previous; }
	public byte getReason() { return reason; }
	public Transceiver getTransceiver() { return transceiver; }

	public String toString()
	{
		String str = getClass().getName() + " - ";

		switch (action)
		{
			case ESTABLISHED:       str += "Established "; break;
			case ENABLED:           str += "Enabled "; break;
			case DISCONNECTED:      str += "Disconnect "; break;
			default:                str += "??? "; break;
		}
		str += name + "(" + address + ")";
		return str;
	}

}
