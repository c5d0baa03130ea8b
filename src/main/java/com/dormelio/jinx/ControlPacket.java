/*
 * Holds a control operation code with zero to two int arguments and writes them as one transceiver
 * packet. The packet is a ten-byte header, with the group and target fields set to -1, followed by
 * each argument as four bytes; size reports the byte count that getBuffer writes.
 */
package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This represents a transceiver control packet.
 */

public class ControlPacket
{
	byte op = 0;
	int[] args = null;

	public ControlPacket(byte op)
	{
		this.op = op;
		this.args = new int[0];
	}

	public ControlPacket(byte op, int arg)
	{
		this.op = op;
		this.args = new int[1];
		this.args[0] = arg;
	}

	public ControlPacket(byte op, int arg1, int arg2)
	{
		this.op = op;
		this.args = new int[2];
		this.args[0] = arg1;
		this.args[1] = arg2;
	}

	public byte getOp() { return op; }

	public int getArg(int idx) { return args[idx]; }

	/**
	 * Ten header bytes (three shorts, two bytes, one length short) plus four per argument, so a
	 * two-argument packet gives 10 + 8 = 18.
	 */
	public int size() { return 10 + (args.length*4); }

	public ProtocolBuffer getBuffer(short from)
	{
		// Create a typical Jinx transceiver packet
		ProtocolBuffer buf = ProtocolBuffer.getInstance();
		DataOutputStream dataStream = buf.addPayload();

		try
		{
			dataStream.writeShort(from);              // addr
			dataStream.writeShort(-1);                // group
			dataStream.writeShort(-1);                // to
			dataStream.writeByte(0);                  // pri
			dataStream.writeByte(op);                 // op
			// The length counts only the argument bytes, not the header, so a one-argument packet
			// writes 4 here.
			dataStream.writeShort(args.length*4);     // datalen
			for (int i = 0; i < args.length; i++)
				dataStream.writeInt(args[i]);
			dataStream.close();
		}
		catch (IOException ex)
		{
			// A write failure is logged and the caller gets null instead of a partly filled
			// buffer.
			Debug.exception(this, "makeControlPacket", ex, true);
			return null;
		}

		return buf;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("Control Packet ");
		buf.append(op);
		buf.append("(");
		for (int i = 0; i < args.length; i++)
		{
			if (i > 0)
				buf.append(",");
			buf.append(args[i]);
		}
		buf.append(")");
		return buf.toString();
	}
}
