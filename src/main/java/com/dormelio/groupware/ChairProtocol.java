package com.dormelio.groupware;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
 * Protocol Adapter for standard chair functions.
 */
public class ChairProtocol extends JinxProtocolAdapter
{
	/** Client disconnect command */
	public static final byte REMOVE_PARTICIPANT = 1;
	
	/**
	 * Read-write array of shorts, containing addresses of avatars who
	 * are members of the chair list.
	 */
	public static final String PROPERTY = "chair";

	/** Read-write list of shorts containing addresses of the original
	 * chairs. */
	public static final String CHAIR_OF_RECORD = "chairOfRecord";

	/** Read-write boolean that indicates whether or not the chair should
	 * allow more chairs to be added.
	 */
	public static final String LOCKED_PROPERTY = "chair.locked";

	/**
	 * Channel used for chair requests.
	 */
	public static final String CHANNEL = "chair";
	/**
	 * Priority passed to defineChannel for the chair channel.
	 */
	public static final byte PRIORITY = 2;

	private static final String[] CMDS = {
			"RemoveParticipant",
	};

	public ChairProtocol()
	{
		defineChannel(CHANNEL, PRIORITY);
		// Both chair lists default to empty arrays, and the list starts unlocked.
		defineProperty(PROPERTY, (byte) 1, new short []{});
		defineProperty(CHAIR_OF_RECORD, (byte) 1, new short []{});
		defineProperty(LOCKED_PROPERTY, (byte) 1, Boolean.FALSE);
	}

	public String commandToString(byte cmd)
	{
		try {
			// Commands are numbered from 1, so cmd 1 maps to CMDS[0]. Zero or any out-of-range
			// value lands in the catch and gives the invalid-command text.
			return CMDS[cmd-1];
		} catch (Exception ex) {
			return new StringBuffer()
					.append("[ invalid chair protocol command - ")
					.append(cmd)
					.append(" ]")
					.toString();
		}
	}

	public String messageToString(byte cmd, DataInputStream str)
	{
		String desc = commandToString(cmd);
		switch (cmd) {
		case REMOVE_PARTICIPANT:
			// The RemoveParticipant payload is one short address. If it cannot be read, "[missing
			// address]" is appended instead.
			try {
				desc = new StringBuffer()
						.append(desc)
						.append("(")
						.append(str.readShort())
						.append(")")
						.toString();
			} catch (Exception ex) {
				desc = new StringBuffer()
						.append(desc)
						.append("[missing address]")
						.toString();
			}
			break;
		}
		return desc;
	}

	/**
	 * Get the Chair(s). If the connection is null the chair list is empty.
	 */
	public static Chair getChair(Connection connection)
	{
		return new Chair(connection, PROPERTY);
	}

	/**
	 * Get the Chair(s). If the client list is null the chair list is empty.
	 */
	public static Chair getChair(ClientList clients)
	{
		// A null client list gives a null connection and therefore an empty chair list.
		Connection connection = null;
		if (clients != null)
			connection = clients.getConnection();
		return new Chair(connection, PROPERTY);
	}

	/**
	 * Get the Chair(s) of record. If the connection is null the chair list
	 * is empty.
	 */
	public static Chair getChairOfRecord(Connection connection)
	{
		return new Chair(connection, CHAIR_OF_RECORD);
	}

	/**
	 * Get the Chair(s) of record. If the client list is null the chair list
	 * is empty.
	 */
	public static Chair getChairOfRecord(ClientList clients)
	{
		Connection connection = null;
		if (clients != null)
			connection = clients.getConnection();
		return new Chair(connection, CHAIR_OF_RECORD);
	}
}
