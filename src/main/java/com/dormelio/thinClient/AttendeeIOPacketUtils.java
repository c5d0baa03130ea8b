package com.dormelio.thinClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * The packets of the thin-client protocol. On the wire each packet is a 2-byte big-endian length
 * that counts itself, then the payload; the payload starts with the command byte, followed by its
 * fields in the order of the encoder's arguments (strings as modified UTF-8 with a 2-byte length,
 * numbers big-endian). The encoders return whole packets, length first, ready for the socket; the
 * decoders take a payload with the length already stripped.
 */
public class AttendeeIOPacketUtils
{
    /**
     * Feed names by feed type: 0 image, 1 audio, 2 text, 3 user text.
     */
    public static final String[] FEED_NAMES = { "image", "audio", "text", "user text" };

    // Commands from a thin client to the service.
    public static final byte SUBSCRIBE = 2;
    public static final byte UNSUBSCRIBE = 3;
    public static final byte ACK = 5;
    public static final byte TEXT_INPUT = 7;
    public static final byte BANDWIDTH = 12;
    public static final byte REPAINT = 13;
    public static final byte USER_SUBSCRIBE = 15;
    public static final byte ACTIVITY_ACK = 18;
    public static final byte MONITOR_MODE = 19;
    public static final byte RECEIVE_MODE = 20;

    // Commands from the service to a thin client. REPAINT answers a client's REPAINT at the end
    // of a frame.
    public static final byte ADD_FEED = 30;
    public static final byte REMOVE_FEED = 31;
    public static final byte ADD_MODULE = 32;
    public static final byte ADD_PARTICIPANT = 33;
    public static final byte REMOVE_PARTICIPANT = 34;
    public static final byte CREATE_GROUP = 35;
    public static final byte DELETE_GROUP = 36;
    public static final byte RENAME_GROUP = 37;
    public static final byte SESSION_NAME = 38;
    public static final byte SESSION_RECORD = 39;
    public static final byte TITLE_DATA = 40;
    public static final byte TEXT_DATA = 41;
    public static final byte AUDIO_DATA = 42;
    public static final byte AUDIO_CONTROL = 43;
    public static final byte IMAGE_DATA = 44;
    public static final byte DUPLICATE_TILES = 45;
    public static final byte SET_IMAGE_SIZE = 46;
    public static final byte FEED_ACTIVITY = 47;
    public static final byte VISIBLE_SETTING = 48;
    public static final byte CONDITION_FEED = 49;
    public static final byte REQUEST_ACK = 50;
    public static final byte INDEX_MARK = 51;

    private AttendeeIOPacketUtils()
    {
    }

    /**
     * Builds a packet: the fields are written after a place for the length, which finish fills.
     */
    private static class Packet
    {
        private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private DataOutputStream out = new DataOutputStream(bytes);

        Packet(byte command)
        {
            putShort(0);
            putByte(command);
        }

        Packet putUTF(String value)
        {
            try
            {
                out.writeUTF(value);
            }
            catch (IOException ioe)
            {
                throw new IllegalArgumentException(ioe.toString());
            }
            return (this);
        }

        Packet putByte(int value)
        {
            bytes.write(value);
            return (this);
        }

        Packet putBoolean(boolean value)
        {
            return (putByte(value ? 1 : 0));
        }

        Packet putShort(int value)
        {
            return (putByte(value >> 8).putByte(value));
        }

        Packet putInt(int value)
        {
            return (putShort(value >> 16).putShort(value));
        }

        Packet putLong(long value)
        {
            return (putInt((int)(value >> 32)).putInt((int)value));
        }

        Packet putBytes(byte[] value)
        {
            bytes.write(value, 0, value.length);
            return (this);
        }

        byte[] finish()
        {
            byte[] packet = bytes.toByteArray();

            if (packet.length > Short.MAX_VALUE)
            {
                throw new IllegalArgumentException("Packet too long: " + packet.length);
            }
            packet[0] = (byte)(packet.length >> 8);
            packet[1] = (byte)packet.length;

            return (packet);
        }
    }

    // ---- encoders of the service's packets -------------------------------------------------

    public static byte[] encodeAddFeed(String feedName, byte feedType, short feedIndex, short moduleIndex, byte[] icon,
        byte userStatus, byte receiveStatus)
    {
        return (new Packet(ADD_FEED).putUTF(feedName).putByte(feedType).putShort(feedIndex).putShort(moduleIndex).putByte(userStatus).putByte(receiveStatus).putBytes(icon).finish());
    }

    public static byte[] encodeRemoveFeed(String feedName, byte feedType, short feedIndex, byte userStatus,
        byte receiveStatus)
    {
        return (new Packet(REMOVE_FEED).putUTF(feedName).putByte(feedType).putShort(feedIndex).putByte(userStatus).putByte(receiveStatus).finish());
    }

    public static byte[] encodeAddModule(String moduleName, short moduleIndex)
    {
        return (new Packet(ADD_MODULE).putUTF(moduleName).putShort(moduleIndex).finish());
    }

    public static byte[] encodeAddParticipant(String name, short address, short groupID, String displayName, long time)
    {
        return (new Packet(ADD_PARTICIPANT).putUTF(name).putShort(address).putShort(groupID).putUTF(displayName).putLong(time).finish());
    }

    public static byte[] encodeRemoveParticipant(short address, long time)
    {
        return (new Packet(REMOVE_PARTICIPANT).putShort(address).putLong(time).finish());
    }

    public static byte[] encodeCreateGroup(String groupName, short groupID, long time)
    {
        return (new Packet(CREATE_GROUP).putUTF(groupName).putShort(groupID).putLong(time).finish());
    }

    public static byte[] encodeDeleteGroup(short groupID, long time)
    {
        return (new Packet(DELETE_GROUP).putShort(groupID).putLong(time).finish());
    }

    public static byte[] encodeRenameGroup(String groupName, short groupID, String previousName, short previousID,
        long time)
    {
        return (new Packet(RENAME_GROUP).putUTF(groupName).putShort(groupID).putUTF(previousName).putShort(previousID).putLong(time).finish());
    }

    public static byte[] encodeSessionName(String sessionName, long time)
    {
        return (new Packet(SESSION_NAME).putUTF(sessionName).putLong(time).finish());
    }

    public static byte[] encodeSessionRecord(byte controlType, long time)
    {
        return (new Packet(SESSION_RECORD).putByte(controlType).putLong(time).finish());
    }

    public static byte[] encodeTitleData(String title, short feedIndex, long time)
    {
        return (new Packet(TITLE_DATA).putShort(feedIndex).putLong(time).putUTF(title).finish());
    }

    public static byte[] encodeTextData(String text, short feedIndex, long time, short author)
    {
        return (new Packet(TEXT_DATA).putShort(feedIndex).putLong(time).putShort(author).putUTF(text).finish());
    }

    /**
     * Coded audio travels as AUDIO_DATA with the audio bytes last; a grant or release as
     * AUDIO_CONTROL with a boolean.
     */
    public static byte[] encodeAudioEvent(AudioEvent event, short feedIndex)
    {
        Packet p = new Packet(event.isControl() ? AUDIO_CONTROL : AUDIO_DATA).putShort(feedIndex)
            .putShort(event.getSourceAddress()).putLong(event.getEventTime());

        if (event.isControl())
        {
            return (p.putBoolean(event.isGrant()).finish());
        }
        return (p.putBytes(event.getCodedAudio()).finish());
    }

    public static byte[] encodeImageData(byte[] compressedTile, Integer tileNumber, short feedIndex, long time)
    {
        return (new Packet(IMAGE_DATA).putShort(feedIndex).putInt(tileNumber.intValue()).putLong(time).putBytes(compressedTile).finish());
    }

    /**
     * Tells that the tiles numbered in duplicates hold the same pixels as tileNumber.
     */
    public static byte[] encodeDuplicateTileDefinition(short feedIndex, Integer tileNumber, Vector duplicates, long time)
    {
        Packet p = new Packet(DUPLICATE_TILES).putShort(feedIndex).putInt(tileNumber.intValue()).putLong(time)
            .putShort(duplicates.size());

        for (int i = 0; i < duplicates.size(); i++)
        {
            p.putInt(((Integer)duplicates.get(i)).intValue());
        }
        return (p.finish());
    }

    public static byte[] encodeSetImageSize(int width, int height, short feedIndex, long time)
    {
        return (new Packet(SET_IMAGE_SIZE).putShort(feedIndex).putInt(width).putInt(height).putLong(time).finish());
    }

    public static byte[] encodeFeedActivity(short feedIndex)
    {
        return (encodeFeedCommand(FEED_ACTIVITY, feedIndex));
    }

    public static byte[] encodeVisibleSetting(short feedIndex, boolean visible, long time)
    {
        return (new Packet(VISIBLE_SETTING).putShort(feedIndex).putBoolean(visible).putLong(time).finish());
    }

    public static byte[] encodeConditionFeed(short feedIndex, byte[] data)
    {
        return (new Packet(CONDITION_FEED).putShort(feedIndex).putBytes(data).finish());
    }

    public static byte[] encodeRequestAck(int ackNumber)
    {
        return (encodeIntCommand(REQUEST_ACK, ackNumber));
    }

    public static byte[] encodeRequestRepaint(short feedIndex, long time)
    {
        return (new Packet(REPAINT).putShort(feedIndex).putLong(time).finish());
    }

    public static byte[] encodeIndexMark(String moduleName, String kind, String detail, long time)
    {
        return (new Packet(INDEX_MARK).putUTF(moduleName).putUTF(kind).putUTF(detail).putLong(time).finish());
    }

    // ---- encoders of a thin client's packets -----------------------------------------------

    /**
     * Encodes SUBSCRIBE, USER_SUBSCRIBE or UNSUBSCRIBE of a feed by name.
     */
    public static byte[] encodeSubscription(byte command, String feedName)
    {
        return (new Packet(command).putUTF(feedName).finish());
    }

    /**
     * Encodes ACK (with an ack number) or BANDWIDTH (with bits per second).
     */
    public static byte[] encodeIntCommand(byte command, int value)
    {
        return (new Packet(command).putInt(value).finish());
    }

    /**
     * Encodes a command that names only a feed index: ACTIVITY_ACK, MONITOR_MODE, RECEIVE_MODE
     * and the service's FEED_ACTIVITY.
     */
    public static byte[] encodeFeedCommand(byte command, short feedIndex)
    {
        return (new Packet(command).putShort(feedIndex).finish());
    }

    // ---- decoders (payload, length stripped) -----------------------------------------------

    public static byte getPacketCommand(byte[] payload)
    {
        return (payload[0]);
    }

    /**
     * Reads the feed index of ACTIVITY_ACK, MONITOR_MODE, RECEIVE_MODE and FEED_ACTIVITY.
     */
    public static short getActivityFeedIndex(byte[] payload)
    {
        return (ByteBuffer.wrap(payload).getShort(1));
    }

    public static short getTextFeedIndex(byte[] payload)
    {
        return (ByteBuffer.wrap(payload).getShort(1));
    }

    public static short getRepaintFeedIndex(byte[] payload)
    {
        return (ByteBuffer.wrap(payload).getShort(1));
    }

    public static long getRepaintTime(byte[] payload)
    {
        return (ByteBuffer.wrap(payload).getLong(3));
    }

    public static int getBandwidth(byte[] payload)
    {
        return (ByteBuffer.wrap(payload).getInt(1));
    }

    /**
     * Reads the number of ACK and of the service's REQUEST_ACK.
     */
    public static int getAckNumber(byte[] payload)
    {
        return (ByteBuffer.wrap(payload).getInt(1));
    }

    /**
     * Reads the feed name of SUBSCRIBE, USER_SUBSCRIBE, UNSUBSCRIBE and the service's ADD_FEED.
     */
    public static String getFeedNameFromSubscription(byte[] payload)
    {
        return (readUTF(payload, 1));
    }

    /**
     * Reads the text of TEXT_INPUT: a feed index, then the text.
     */
    public static String getText(byte[] payload)
    {
        return (readUTF(payload, 3));
    }

    private static String readUTF(byte[] payload, int offset)
    {
        try
        {
            return (new DataInputStream(new ByteArrayInputStream(payload, offset, payload.length - offset)).readUTF());
        }
        catch (IOException ioe)
        {
            throw new IllegalArgumentException("Short packet: " + ioe);
        }
    }
}
