package com.dormelio.groupware.audio;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * The Jinx protocol definition for overall audio control.
 */
public class AudioProtocol extends JinxProtocolAdapter {
    /** Jinx channel for overall audio. */
    public static final String CHANNEL = "audio";

    /** A priority suitable for overall audio messages. */
    public static final byte PRIORITY = 0;

    // Audio commands.

    /** Command code for Change Audio Mode. */
    public static final byte CHANGE_AUDIO_MODE = 0x08;

    /** Command code for Floor Request. */
    public static final byte FLOOR_REQUEST = 0x01;

    /** Command code for Floor Release. */
    public static final byte FLOOR_RELEASE = 0x02;

    /** Command code for Floor Grant. */
    public static final byte FLOOR_GRANT = 0x03;

    /** Command code for Floor revoke. */
    public static final byte FLOOR_REVOKE = 0x04;

    /** Command code for ECELP compressed audio samples. */
    public static final byte ECELP_DATA = 0x41;

    /** Command code for raw, sampled audio. */
    public static final byte AUDIO_DATA = 0x40;

    /** Highest level of status notified - Large backlog. */
    public static final byte LARGE_BACKLOG = 4;

    /** Higher level of status notified - Medium backlog. */
    public static final byte MEDIUM_BACKLOG = 2;

    /** Lowest level of status notified - No backlogs. */
    public static final byte NO_BACKLOG = 0;

    /** Failure to acknowledge audio status received. */
    public static final byte NOT_RESPONDING = 3;

    /** Lower level of status notified - Small backlog. */
    public static final byte SMALL_BACKLOG = 1;

    /** Command code for Audio status acknowledgement. */
    public static final byte STATUS_ACK = 0x06;

    /** Command code for Audio status requested. */
    public static final byte STATUS_REQ = 0x07;

    /** Command code for Audio status changed. */
    public static final byte STATUS_CHANGED = 0x05;

    /** Command code for Volume Ack. */
    public static final byte VOL_ACK = 0x10;

    /** Command code for Volume Decrement. */
    public static final byte VOL_DEC = 0x12;

    /** Command code for Volume Increment. */
    public static final byte VOL_INC = 0x11;

    /** Audio mode: telephone. */
    public static final byte CHANGE_TO_TELEPHONE = 0x02;

    /** Audio mode: VoIP. */
    public static final byte CHANGE_TO_VOIP = 0x01;

    /**
     * Property for the audio floor.
     */
    public static final String FLOOR_PROPERTY = "audioFloor";

    /**
     * Property for whether audio is active.
     */
    public static final String ACTIVE_PROPERTY = "audioActive";

    /**
     * Property designating the maximum number of talkers allowed in VOIP mode.
     */
    public static final String MAX_VOIP_TALKERS_PROPERTY = "audioMaxVOIPTalkers";

    /**
     * Property designating the limit on the maximum number of talkers allowed in VOIP mode.
     */
    public static final String MAX_VOIP_TALKERS_LIMIT_PROPERTY = "audioMaxVOIPTalkersLimit";

    /**
     * Property for whether the speaker is muted while talking.
     */
    public static final String MUTE_WHEN_TALKING_PROPERTY = "audioMuteWhenTalking";

    /**
     * Property for the red audio status.
     */
    public static final String STATUS_RED_PROPERTY = "audioRedStatus";

    /**
     * Property for the yellow audio status.
     */
    public static final String STATUS_YELLOW_PROPERTY = "audioYellowStatus";

    /**
     * Property for audio testers.
     */
    public static final String TESTER_TALK_PROPERTY = "audioTesters";

    /**
     * Constructs the protocol with the floor property defaulting to false.
     */
    public AudioProtocol() {
        // Delegates with false, so the floor property starts out false.
        this(false);
    }

    /**
     * Constructs the protocol, defining the audio channel and its properties.
     * 
     * @param tester default value of the floor property.
     */
    public AudioProtocol(boolean tester) {
        defineChannel(CHANNEL, PRIORITY);

        // The floor property's default follows the tester argument. All other defaults below are
        // fixed.
        defineProperty(FLOOR_PROPERTY, PRIORITY, tester ? Boolean.TRUE : Boolean.FALSE);
        defineProperty(ACTIVE_PROPERTY, PRIORITY, Boolean.FALSE);

        // These two properties and the tester property use priority 1, not PRIORITY (0). The
        // defaults 1 and 6 equal AudioConstants.DEFAULT_MAX_VOIP_TALKERS and
        // DEFAULT_MAX_VOIP_TALKERS_LIMIT, so keep them in step.
        defineProperty(MAX_VOIP_TALKERS_PROPERTY, (byte) 1, new Integer(1));
        defineProperty(MAX_VOIP_TALKERS_LIMIT_PROPERTY, (byte) 1, new Integer(6));
        defineProperty(MUTE_WHEN_TALKING_PROPERTY, PRIORITY, Boolean.FALSE);
        defineProperty(TESTER_TALK_PROPERTY, (byte) 1, Boolean.FALSE);
    }

    /**
     * Returns a short name for a command. Values above 64 are sampled audio data.
     * 
     * @param command the first byte of protocol data.
     * @return a readable version of the command byte.
     */
    public static String commandName(byte command) {
        // Only command codes are matched here. Mode bytes such as CHANGE_TO_VOIP (0x01) share
        // values with commands such as FLOOR_REQUEST, so they must go through decodeAudioMode
        // instead.
        switch (command) {
        case VOL_ACK:
            return "Volumn Ack";
        case VOL_INC:
            return "Volume Increment";
        case VOL_DEC:
            return "Volume Decrement";
        case STATUS_CHANGED:
            return "Audio Status Changed";
        case STATUS_ACK:
            return "Audio Status Acknowledgement";
        case STATUS_REQ:
            return "Audio Status Request";
        case FLOOR_REQUEST:
            return "Floor Request";
        case FLOOR_RELEASE:
            return "Floor Release";
        case FLOOR_GRANT:
            return "Floor Grant";
        case FLOOR_REVOKE:
            return "Floor Revoke";
        case CHANGE_AUDIO_MODE:
            return "Change Audio Mode";
        default: {
            // Bytes are signed, so 0x80 to 0xFF are negative and reach the unknown branch.
            // AUDIO_DATA itself (64) is not above 64 and also reaches it. Only 65 to 127 are
            // reported as audio.
            if (command > AUDIO_DATA) {
                // Offset from AUDIO_DATA, from 1 to 63. For example, ECELP_DATA (0x41) gives
                // "Sampled Audio Data (1)".
                byte idx = (byte) (command - AUDIO_DATA);
                return "Sampled Audio Data (" + idx + ")";
            } else {
                return "[ Unknown audio command - " + command + " ]";
            }
        }
        }
    }

    /**
     * Returns a short name for a command.
     * 
     * @param command the command byte.
     * 
     * @return a readable version of the command byte used for debug.
     */
    public String commandToString(byte command) {
        return commandName(command);
    }

    /**
     * Utility method for readable debug messages regarding status codes.
     * 
     * @param status the audio status code.
     * 
     * @return a readable version of the status used for debug.
     */
    public static String decodeStatus(int status) {
        // Cases mirror the NO/SMALL/MEDIUM/NOT_RESPONDING/LARGE constants by value. An int outside
        // 0 to 4 yields "Invalid#n".
        switch (status) {
        case 0:
            return "NO_BACKLOG";
        case 1:
            return "SMALL_BACKLOG";
        case 2:
            return "MEDIUM_BACKLOG";
        case 3:
            return "NOT_RESPONDING";
        case 4:
            return "LARGE_BACKLOG";
        default:
            return "Invalid#" + status;
        }
    }

    /**
     * Utility method for readable debug messages regarding audio mode bytes.
     * 
     * @param audioMode the audio mode code.
     * 
     * @return a readable version of the audio mode used for debug.
     */
    public static String decodeAudioMode(byte audioMode) {
        switch (audioMode) {
        case CHANGE_TO_VOIP:
            return "VoIP";
        case CHANGE_TO_TELEPHONE:
            return "Telephone";
        default:
            // Masking stops sign extension, so (byte) -1 prints as "ff" rather than "ffffffff".
            return "Unknown mode 0x" + Integer.toHexString(audioMode & 0xff);
        }
    }

    /**
     * Returns the responder associated with the audio protocol, creating it on first use.
     * 
     * @return the audio responder.
     */
    public ProtocolResponder getResponder() {
        // Built on the first call and reused after that.
        if (responder == null)
            responder = new AudioResponder();

        return responder;
    }

    private AudioResponder responder = null;

    /**
     * Returns a readable version of the protocol message. Values above 64 are audio data.
     * 
     * @param command byte first byte of protocol data.
     * @param data rest of message data, all arguments.
     * @return a readable version of the message.
     */
    public String messageToString(byte command, DataInputStream data) {
        String str = commandToString(command);

        try {
            switch (command) {
            case CHANGE_AUDIO_MODE: {
                byte mode = data.readByte();
                str += " " + decodeAudioMode(mode);
                break;
            }
            case STATUS_CHANGED: {
                // Layout is a short talker count, then for each talker a short address and a byte
                // status. The reads must follow this order. A count of zero or less adds no
                // entries.
                short talkCnt = data.readShort();
                StringBuffer buf = new StringBuffer();
                buf.append(str + ": ");
                for (short i = 0; i < talkCnt; i++) {
                    buf.append("(" + data.readShort() + "=" + decodeStatus(data.readByte()) + ")");
                    // Separator goes only between entries, so none follows the last.
                    if (i < talkCnt - 1)
                        buf.append(", ");
                }

                str = buf.toString();

                break;
            }
            case FLOOR_GRANT:
            case FLOOR_REVOKE: // Same as grant ...
            {
                // Grant and revoke both carry a single short address.
                short src = data.readShort();
                str += " - " + src;
                break;
            }
            // These commands carry no arguments.
            case FLOOR_REQUEST:
            case FLOOR_RELEASE:
            case STATUS_REQ:
            case VOL_ACK:
            case VOL_INC:
            case VOL_DEC:
                break;
            default: {
                if (command > AUDIO_DATA) {
                    // Just show there's data.
                    str += " - " + data.available() + " bytes of compressed audio.";
                }
                break;
            }
            }
        } catch (Exception ex) {
            // Short or malformed data, such as an end-of-stream on a truncated message, is
            // appended to the text rather than thrown. The text decoded so far is kept, so
            // formatting for debug never fails.
            str += " - [ Exception while decoding message - " + ex + " ]";
        }

        return str;
    }
}
