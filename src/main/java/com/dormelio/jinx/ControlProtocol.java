/*
 * Defines the command codes, property type tags and scopes used on the "control" channel,
 * registers that channel at construction, and turns control messages into readable text for
 * logging. messageToString reads each command's arguments from a data stream in a fixed
 * per-command layout. For property commands it wraps the stream in a filtered ObjectInputStream
 * and reads values through decodePropertyValue. encodePropertyValue and decodePropertyValue form a
 * pair: a one-byte type tag comes before each value, so the reader must follow the same tag table
 * the writer used.
 */
package com.dormelio.jinx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This is the control protocol definition and parser for the control
 * channel.
 */

public class ControlProtocol extends JinxProtocolAdapter
{
	// Control commands
	public static final byte REQUEST_CHANNEL = 1;
	public static final byte DEFINE_CHANNEL = 2;
	public static final byte RELEASE_CHANNEL = 3;
	public static final byte ABORT_CHANNEL = 4;
	public static final byte WATCH_CHANNELS = 5;
	public static final byte NEW_CHANNEL = 6;
	public static final byte CHANNEL_UP = 7;
	public static final byte WATCH_CHANNEL = 8;
	public static final byte JOIN_CHANNEL = 9;
	public static final byte LEAVE_CHANNEL = 10;
	public static final byte GET_PROTOCOL = 11;
	public static final byte CHANNEL_PROTOCOL = 12;

	/**
	 * Command codes fall in separate ranges: channel commands from 1, member commands from 17,
	 * property commands from 33 and group commands from 49.
	 */
	public static final byte ADD_MEMBER = 17;
	public static final byte REMOVE_MEMBER = 18;

	public static final byte DEFINE_PROPERTIES = 33;
	public static final byte SET_PROPERTIES = 34;

	public static final byte CREATE_GROUP = 49;
	public static final byte DELETE_GROUP = 50;
	public static final byte JOIN_GROUP = 51;
	public static final byte RENAME_GROUP = 52;

	// Control channel
	public static final String CHANNEL = "control";
	public static final byte PRIORITY = 1;

	// Property type values
	public static final byte OBJECT_PROP = 0;
	/**
	 * Each type tag is written by encodePropertyValue in front of its value and chooses the read
	 * in decodePropertyValue. OBJECT_PROP is the fallback for any other Serializable, sent with
	 * Java serialization.
	 */
	public static final byte BOOLEAN_PROP = 1;
	public static final byte BYTE_PROP = 2;
	public static final byte SHORT_PROP = 3;
	public static final byte INTEGER_PROP = 4;
	public static final byte LONG_PROP = 5;
	public static final byte FLOAT_PROP = 6;
	public static final byte DOUBLE_PROP = 7;
	public static final byte CHAR_PROP = 8;
	public static final byte STRING_PROP = 9;

	/**
	 * Property messages come from the network, so their object values are read only as the
	 * classes that properties hold: the java.lang types, primitive arrays and this program's own.
	 */
	public static final ObjectInputFilter PROPERTY_FILTER =
		ObjectInputFilter.Config.createFilter("java.lang.*;com.dormelio.**;!*");

	// Property scope values
	public static final byte CLIENT_SCOPE = 0;
	/**
	 * In SET_PROPERTIES entries, client and group scopes are followed by an address and global
	 * scope is not.
	 */
	public static final byte GLOBAL_SCOPE = 1;
	public static final byte GROUP_SCOPE = 2;


	/**
	 * Registration happens in the constructor, so every instance has the control channel defined
	 * at PRIORITY before use.
	 */
	public ControlProtocol()
	{
		// Define a control channel
		defineChannel(CHANNEL, PRIORITY);
	}

	/**
	 * This operation produces a printable string description of
	 * the specified control command byte value.
	 */

	public String commandToString(byte cmd)
	{
		switch (cmd)
		{
			case REQUEST_CHANNEL:  return "RequestChannel";
			case DEFINE_CHANNEL:   return "DefineChannel";
			case RELEASE_CHANNEL:  return "ReleaseChannel";
			case ABORT_CHANNEL:    return "AbortChannel";
			case WATCH_CHANNELS:   return "WatchChannels";
			case NEW_CHANNEL:      return "NewChannel";
			case CHANNEL_UP:       return "ChannelUp";
			case WATCH_CHANNEL:    return "WatchChannel";
			case JOIN_CHANNEL:     return "JoinChannel";
			case LEAVE_CHANNEL:    return "LeaveChannel";
			case GET_PROTOCOL:     return "GetProtocol";
			case CHANNEL_PROTOCOL: return "ChannelProtocol";
			case ADD_MEMBER:       return "AddMember";
			case REMOVE_MEMBER:    return "RemoveMember";
			case DEFINE_PROPERTIES:return "DefineProperties";
			case SET_PROPERTIES:   return "SetProperties";
			case CREATE_GROUP:     return "CreateGroup";
			case DELETE_GROUP:     return "DeleteGroup";
			case JOIN_GROUP:       return "JoinGroup";
			case RENAME_GROUP:     return "RenameGroup";
		}
		// Codes outside the table still produce text that embeds the raw value, so logging never
		// fails on an unknown command.
		return "[ unknown control command - " + cmd + " ]";
	}

	/**
	 * This operation produces a printable string description of the
	 * message according to this protocol definition.
	 */

	public String messageToString(byte cmd, DataInputStream str)
	{
		// Reads the argument bytes of cmd from str and appends them to the command's name; codes
		// with no case below yield just the name.
		String desc = commandToString(cmd);

		// Any read failure, such as a truncated packet, is caught below and appended as text, so
		// whatever was decoded before it is kept.
		try
		{
			switch (cmd)
			{
				case REQUEST_CHANNEL:
				case ABORT_CHANNEL:
				{
					String name = str.readUTF();
					desc += " - " + name;
					break;
				}

				case DEFINE_CHANNEL:
				{
					String name = str.readUTF();
					byte id = str.readByte();
					desc += " - " + name + "=" + id;
					break;
				}

				case RELEASE_CHANNEL:
				{
					byte id = str.readByte();
					desc += " - " + id;
					break;
				}

				case WATCH_CHANNELS:
				{
					boolean enable = str.readBoolean();
					desc += " - " + enable;
					break;
				}

				case NEW_CHANNEL:
				{
					// The count is a single signed byte; values from 128 up read as negative, and
					// the loop below then reads no names.
					int count = str.readByte();
					desc += " - " + count + " channels:";
					while (count-- > 0)
					{
						String name = str.readUTF();
						desc += "\n  " + name;
					}
					break;
				}

				case CHANNEL_UP:
				{
					byte id = str.readByte();
					desc += " - " + id;
					break;
				}

				case WATCH_CHANNEL:
				{
					byte id = str.readByte();
					boolean enable = str.readBoolean();
					desc += " - " + id + "=" + enable;
					break;
				}

				case JOIN_CHANNEL:
				case LEAVE_CHANNEL:
				{
					byte id = str.readByte();
					// Example: id 3, count 2 and addresses 7 and 9 give " - 2 members on channel
					// 3: 7, 9 "; the last address is followed by a space rather than a comma.
					int count = str.readShort();
					desc += " - " + count + " members on channel " + id + ": ";
					while (count-- > 0)
					{
						short addr = str.readShort();
						if (count == 0)
							desc += addr + " ";  // end it
						else
							desc += addr + ", ";
					}
					break;
				}

				case GET_PROTOCOL:
				{
					String name = str.readUTF();
					desc += " - " + name;
					break;
				}

				case CHANNEL_PROTOCOL:
				{
					String name = str.readUTF();
					String proto = str.readUTF();
					desc += " - protocol[" + name + "] = " + proto;
					break;
				}

				case ADD_MEMBER:
				{
					int count = str.readInt();
					while (count-- > 0)
					{
						String name = str.readUTF();
						String disp = str.readUTF();
						short addr = str.readShort();
						short grp = str.readShort();
						desc += "\n   " + disp + "[" + name + "]=" + addr + "(" + grp + ")";
					}
					break;
				}

				case REMOVE_MEMBER:
				{
					short addr = str.readShort();
					desc += " - " + addr;
					break;
				}

				case DEFINE_PROPERTIES:
				{
					// ObjectInputStream consumes a serialization header from str when it is
					// constructed. The filter is set before any value is read, so object-typed
					// property values are checked.
					ObjectInputStream ostr = new ObjectInputStream(str);
					ostr.setObjectInputFilter(PROPERTY_FILTER);
					short prop = ostr.readShort();
					// Entries run until a property id of zero or less, which ends the list.
					while (prop > 0)
					{
						String name = ostr.readUTF();
						byte scope = ostr.readByte();
						Object obj = decodePropertyValue(ostr);
						switch (scope)
						{
							case CLIENT_SCOPE:
								desc += "\n   client(" + prop + "): " + name + "=" + obj;
								break;
							case GLOBAL_SCOPE:
								desc += "\n   global(" + prop + "): " + name + "=" + obj;
								break;
							case GROUP_SCOPE:
								desc += "\n   group(" + prop + "): " + name + "=" + obj;
								break;
							default:
								desc += "\n   INVALID SCOPE(" + prop + "): " + name;
								break;
						}
						prop = ostr.readShort();
					}
					break;
				}

				case SET_PROPERTIES:
				{
					ObjectInputStream ostr = new ObjectInputStream(str);
					ostr.setObjectInputFilter(PROPERTY_FILTER);
					short prop = ostr.readShort();
					while (prop > 0)
					{
						byte scope = ostr.readByte();
						// Global entries carry no address, so -32767 stays as a placeholder that
						// is never printed for them.
						short addr = -32767;
						if (scope != GLOBAL_SCOPE)
							addr = ostr.readShort();
						Object obj = decodePropertyValue(ostr);
						switch (scope)
						{
							case CLIENT_SCOPE:
								desc += "\n   client(" + prop + "," + addr + ")=" + obj;
								break;
							case GLOBAL_SCOPE:
								desc += "\n   global(" + prop + "=" + obj;
								break;
							case GROUP_SCOPE:
								desc += "\n   group(" + prop + "," + addr + ")=" + obj;
								break;
							default:
								desc += "\n   INVALID SCOPE - " + scope + ": " + prop;
								break;
						}
						prop = ostr.readShort();
					}
					break;
				}

				case CREATE_GROUP:
				{
					// Each group entry is an id, a name and a flag telling whether the group is
					// temporary.
					int count = str.readShort();
					for (int i = 0; i < count; i++)
					{
						short grp = str.readShort();
						String name = str.readUTF();
						boolean temp = str.readBoolean();
						desc += "\n   " + name + "(" + grp + "," + (temp ? "temp)" : "permanent)");
					}
					break;
				}

				case DELETE_GROUP:
				{
					int count = str.readShort();
					for (int i = 0; i < count; i++)
					{
						short grp = str.readShort();
						desc += "\n    " + grp;
					}
					break;
				}

				case JOIN_GROUP:
				{
					// Example: group 2 with count 3 and addresses 4, 5, 6 gives "  adding 4,5,6 to
					// group 2"; the first address gets no leading comma.
					short grp = str.readShort();
					int count = str.readShort();
					desc += "  adding ";
					for (int i = 0; i < count; i++)
					{
						short addr = str.readShort();
						if (i == 0)
							desc += addr;
						else
							desc += "," + addr;
					}
					desc += " to group " + grp;
					break;
				}

				case RENAME_GROUP:
				{
					short grp = str.readShort();
					String name = str.readUTF();
					desc += " - " + grp +  " renamed to '" + name + "'";
					break;
				}
			}
		}
		catch (Exception ex)
		{
			desc += "  [ exception " + ex + " while decoding packet ]";
		}

		return desc;
	}

	/**
	 * Encodes a property value such that it can be properly reconstructed
	 * during deserialization on the remote host.
	 */

	public static void encodePropertyValue(ObjectOutputStream str, Serializable value)
		throws IOException
	{
		// The wrapper types and String get a compact tag-plus-primitive form; anything else falls
		// through to full Java serialization under OBJECT_PROP. Example: Integer 5 is written as
		// tag 4 followed by the four bytes of 5.
		if (value instanceof Boolean)
		{
			str.writeByte(BOOLEAN_PROP);
			str.writeBoolean(((Boolean)value).booleanValue());
		}
		else if (value instanceof Byte)
		{
			str.writeByte(BYTE_PROP);
			str.writeByte(((Byte)value).byteValue());
		}
		else if (value instanceof Short)
		{
			str.writeByte(SHORT_PROP);
			str.writeShort(((Short)value).shortValue());
		}
		else if (value instanceof Integer)
		{
			str.writeByte(INTEGER_PROP);
			str.writeInt(((Integer)value).intValue());
		}
		else if (value instanceof Long)
		{
			str.writeByte(LONG_PROP);
			str.writeLong(((Long)value).longValue());
		}
		else if (value instanceof Float)
		{
			str.writeByte(FLOAT_PROP);
			str.writeFloat(((Float)value).floatValue());
		}
		else if (value instanceof Double)
		{
			str.writeByte(DOUBLE_PROP);
			str.writeDouble(((Double)value).doubleValue());
		}
		else if (value instanceof Character)
		{
			str.writeByte(CHAR_PROP);
			str.writeChar(((Character)value).charValue());
		}
		else if (value instanceof String)
		{
			str.writeByte(STRING_PROP);
			str.writeUTF((String)value);
		}
		else
		{
			// The receiving side can only rebuild this value if its class is available there and,
			// when the stream is filtered with PROPERTY_FILTER, accepted by that filter.
			str.writeByte(OBJECT_PROP);
			str.writeObject(value);
		}
	}

	/**
	 * Decodes a property object after deserialization.
	 */

	public static Serializable decodePropertyValue(ObjectInputStream str) throws Exception
	{
		// Reads the tag first and then exactly the bytes that encodePropertyValue wrote for it,
		// returning boxed values for the primitive tags.
		byte kind = str.readByte();

		switch (kind)
		{
			// Object values go through readObject, so any filter the caller set on str applies
			// here.
			case OBJECT_PROP:  return (Serializable)str.readObject();
			case BOOLEAN_PROP: return str.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
			case BYTE_PROP:    return new Byte(str.readByte());
			case SHORT_PROP:   return new Short(str.readShort());
			case INTEGER_PROP: return new Integer(str.readInt());
			case LONG_PROP:    return new Long(str.readLong());
			case FLOAT_PROP:   return new Float(str.readFloat());
			case DOUBLE_PROP:  return new Double(str.readDouble());
			case CHAR_PROP:    return new Character(str.readChar());
			case STRING_PROP:  return str.readUTF();
		}

		// A tag outside 0 to 9 means the stream is out of step with the encoder; it is reported as
		// a JinxException rather than guessed at.
		throw new JinxException("Invalid property value coding.");
	}
}
