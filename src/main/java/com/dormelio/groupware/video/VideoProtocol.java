package com.dormelio.groupware.video;

import com.dormelio.jinx.JinxProtocolAdapter;

/**
 * The Jinx protocol definition for video: the video channel, its commands and
 * the shared properties the video bean listens to.
 */
public class VideoProtocol extends JinxProtocolAdapter
{
    /** Jinx channel for video. */
    public static final String CHANNEL = "video";

    /** Priority of the video channel. */
    public static final byte PRIORITY = 2;

    /** Command code for Floor Request. */
    public static final byte FLOOR_REQUEST = 0x01;

    /** Command code for Floor Release. */
    public static final byte FLOOR_RELEASE = 0x02;

    /** Command code for Floor Grant: filmer address (2 bytes) and filmer index. */
    public static final byte FLOOR_GRANT = 0x03;

    /** Command code for Floor Revoke: filmer address (2 bytes). */
    public static final byte FLOOR_REVOKE = 0x04;

    /** Maximum quality wanted by a viewer: coarse color. */
    public static final byte QUALITY_CC = 0x05;

    /** Maximum quality wanted by a viewer: coarse gray. */
    public static final byte QUALITY_CG = 0x06;

    /** Maximum quality wanted by a viewer: fine color. */
    public static final byte QUALITY_FC = 0x07;

    /** Maximum quality wanted by a viewer: fine gray. */
    public static final byte QUALITY_FG = 0x08;

    /** Maximum quality wanted by a viewer: medium color. */
    public static final byte QUALITY_MC = 0x09;

    /** Maximum quality wanted by a viewer: medium gray. */
    public static final byte QUALITY_MG = 0x0a;

    /** The service asks a client to report its maximum frame rate and quality. */
    public static final byte SETTINGS_REQUEST = 0x0b;

    /** The client shows video again. */
    public static final byte RESUME = 0x0c;

    /** The client no longer shows video. */
    public static final byte SUSPEND = 0x0d;

    /** Video status of a client (address, 2 bytes): no delay. */
    public static final byte STATUS_NONE = 0x0e;

    /** Video status of a client (address, 2 bytes): short delay. */
    public static final byte STATUS_DELAYED = 0x0f;

    /** Video status of a client (address, 2 bytes): long delay. */
    public static final byte STATUS_STALLED = 0x10;

    /** Video status of a client (address, 2 bytes): not responding. */
    public static final byte STATUS_NOT_RESPONDING = 0x11;

    /** Acknowledges a video data message that asked for it. */
    public static final byte VIDEO_DATA_ACK = 0x12;

    /** Maximum frame rate of a client (1 byte). */
    public static final byte FRAME_RATE = 0x13;

    /** Show the given filmer (address, 2 bytes) in the main view. */
    public static final byte MAIN_VIEW = 0x14;

    /** Show the given filmer (address, 2 bytes) in the main view of all followers. */
    public static final byte FOLLOW_ME_VIEW = 0x15;

    /** Follow-me is on; from the service, follow-me was turned off by another client. */
    public static final byte FOLLOW_ME = 0x16;

    /**
     * Video data: continuation, end, start and lone fragments of a frame
     * encoding. Each filmer index owns eight codes from 0x40; bit 0x04 asks for
     * a {@link #VIDEO_DATA_ACK}.
     */
    public static final byte DATA_CONTINUE = 0x40;

    public static final byte DATA_END = 0x41;

    public static final byte DATA_START = 0x42;

    public static final byte DATA_LONE = 0x43;

    public static final byte DATA_ACK_REQUESTED = 0x04;

    /** Per-client property: the client may film. */
    public static final String FLOOR_PROPERTY = "videoFloor";

    /** Per-client property: the video status shown for the client. */
    public static final String STATUS_PROPERTY = "videoStatus";

    /** Number of filmers shown at once. */
    public static final String MAX_TALKERS_PROPERTY = "videoMaxTalkers";

    /** Upper bound of {@link #MAX_TALKERS_PROPERTY}. */
    public static final String MAX_FILMERS_LIMIT_PROPERTY = "videoMaxFilmersLimit";

    /** Watchdog period of the floor requests, in milliseconds. */
    public static final String WATCHDOG_DELAY_PROPERTY = "videoWatchdogDelay";

    /** Turns on the state machine trace of all clients. */
    public static final String STATE_MACHINE_PROPERTY = "videoStateMachine";

    private static final String[] CMDS = {
        "FLOOR_REQUEST",
        "FLOOR_RELEASE",
        "FLOOR_GRANT",
        "FLOOR_REVOKE",
        "QUALITY_CC",
        "QUALITY_CG",
        "QUALITY_FC",
        "QUALITY_FG",
        "QUALITY_MC",
        "QUALITY_MG",
        "SETTINGS_REQUEST",
        "RESUME",
        "SUSPEND",
        "STATUS_NONE",
        "STATUS_DELAYED",
        "STATUS_STALLED",
        "STATUS_NOT_RESPONDING",
        "VIDEO_DATA_ACK",
        "FRAME_RATE",
        "MAIN_VIEW",
        "FOLLOW_ME_VIEW",
        "FOLLOW_ME",
    };

    private static final String[] DATA = {
        "DATA_CONTINUE", "DATA_END", "DATA_START", "DATA_LONE",
    };

    /**
     * Constructs the protocol, defining the video channel and its properties.
     *
     * @param moderated whether participants may film only once the floor
     *        property allows them; otherwise it allows everybody by default
     */
    public VideoProtocol(boolean moderated)
    {
        defineChannel(CHANNEL, PRIORITY);

        defineProperty(FLOOR_PROPERTY, (byte) 0, moderated ? Boolean.FALSE : Boolean.TRUE);
        defineProperty(STATUS_PROPERTY, (byte) 0, new Integer(0));
        defineProperty(MAX_TALKERS_PROPERTY, (byte) 1, new Integer(1));
        defineProperty(MAX_FILMERS_LIMIT_PROPERTY, (byte) 1, new Integer(6));
        defineProperty(WATCHDOG_DELAY_PROPERTY, (byte) 1, new Integer(5000));
        defineProperty(STATE_MACHINE_PROPERTY, (byte) 1, Boolean.FALSE);
    }

    /**
     * Names a video command, e.g. "FLOOR_GRANT" or "DATA_END[2]+ACK" for the
     * end fragment of filmer 2 that asks for an acknowledgement.
     *
     * @param cmd the command code
     * @return the name of the command
     */
    public static String commandName(byte cmd)
    {
        int c = cmd & 0xff;

        if (c >= 1 && c <= CMDS.length) {
            return CMDS[c - 1];
        }

        if (c >= 0x40 && c < 0x40 + 8 * 9) {
            return DATA[c & 0x03] + "[" + ((c - 0x40) >> 3) + "]"
                    + ((c & DATA_ACK_REQUESTED) != 0 ? "+ACK" : "");
        }

        return "[ invalid video protocol command - " + c + " ]";
    }

    public String commandToString(byte cmd)
    {
        return commandName(cmd);
    }
}
