package com.dormelio.groupware.appshare.module;

import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
 * The Jinx protocol of application sharing: one channel that carries the
 * shared screen from the host to the viewers and the controller's input back
 * to the host, and the session and participant properties the module reads.
 * <p>
 * Message payloads (big-endian):
 * <pre>
 *   CANVAS          int x, y, width, height; short colour; int history;
 *                   short remote starter; byte hosting state
 *   TILES           tile encoding (see AppShareTileDefn)
 *   CURSOR_MOVE     int x, y
 *   CURSOR_DEFINE   byte index; short width, height, hotspot x, hotspot y;
 *                   int ARGB pixels
 *   CURSOR_CHANGE   byte index
 *   HOST_STOP       -
 *   HOST_PAUSE      boolean paused
 *   CONTROL_*       - (sent to the client concerned)
 *   KEY             boolean down; char unicode; int key code
 *   BUTTON          byte button; boolean down
 *   MOUSE           int x, y
 *   WHEEL           int rotation
 *   REMOTE_START    int mode; int argument
 *   REMOTE_STOP     -
 *   REFRESH         -
 *   AREA            int x, y, width, height (the shared area moved; the
 *                   tile history stays)
 * </pre>
 */
public class AppShareProtocol extends JinxProtocolAdapter {

    /** The application sharing channel. */
    public static final String CHANNEL = "appShare";

    /**
     * Priority of the channel: messages sent with the offset NORMAL_DATA go
     * out at transmit priority 2, EXPEDITED_DATA (input, control) at 1 and
     * NON_URGENT_DATA (tiles) at 3, behind audio.
     */
    public static final byte PRIORITY = Channel.URGENT_DATA;

    /** Session property: application sharing is enabled. */
    public static final String ENABLED_PROPERTY = "AppShare.enabled";

    /** Participant property: the participant may host and control. */
    public static final String ACCESS_PROPERTY = "AppShare.access";

    /** Participant property: the participant is hosting. */
    public static final String HOST_PROPERTY = "AppShare.host";

    /** Participant property: the participant controls the host. */
    public static final String CONTROL_PROPERTY = "AppShare.control";

    public static final byte CANVAS = 1;
    public static final byte TILES = 2;
    public static final byte CURSOR_MOVE = 3;
    public static final byte CURSOR_DEFINE = 4;
    public static final byte CURSOR_CHANGE = 5;
    public static final byte HOST_STOP = 6;
    public static final byte HOST_PAUSE = 7;
    public static final byte CONTROL_GIVE = 8;
    public static final byte CONTROL_TAKE = 9;
    public static final byte CONTROL_REQUEST = 10;
    public static final byte CONTROL_RELEASE = 11;
    public static final byte KEY = 12;
    public static final byte BUTTON = 13;
    public static final byte MOUSE = 14;
    public static final byte WHEEL = 15;
    public static final byte REMOTE_START = 16;
    public static final byte REMOTE_STOP = 17;
    public static final byte REFRESH = 18;
    public static final byte AREA = 19;

    private static final String[] NAMES = {
        "?", "Canvas", "Tiles", "Cursor Move", "Cursor Define",
        "Cursor Change", "Host Stop", "Host Pause", "Control Give",
        "Control Take", "Control Request", "Control Release", "Key",
        "Button", "Mouse", "Wheel", "Remote Start", "Remote Stop", "Refresh",
        "Area"
    };

    /**
     * Defines the channel and the properties.
     */
    public AppShareProtocol() {
        defineChannel(CHANNEL, PRIORITY);
        defineProperty(ENABLED_PROPERTY, AbstractPropertyStore.GLOBAL_SCOPE,
                       Boolean.TRUE);
        defineProperty(ACCESS_PROPERTY, AbstractPropertyStore.CLIENT_SCOPE,
                       Boolean.TRUE);
        defineProperty(HOST_PROPERTY, AbstractPropertyStore.CLIENT_SCOPE,
                       Boolean.FALSE);
        defineProperty(CONTROL_PROPERTY, AbstractPropertyStore.CLIENT_SCOPE,
                       Boolean.FALSE);
    }

    /**
     * Returns a short name for a command.
     *
     * @param command the command byte
     * @return the name
     */
    public static String commandName(byte command) {
        if (command > 0 && command < NAMES.length) {
            return NAMES[command];
        }

        return "[ Unknown app sharing command - " + command + " ]";
    }

    public String commandToString(byte command) {
        return commandName(command);
    }

    public String messageToString(byte command, DataInputStream data) {
        String str = commandToString(command);

        try {
            switch (command) {
            case CANVAS:
            case AREA:
                str += " " + data.readInt() + "," + data.readInt() + " " +
                    data.readInt() + "x" + data.readInt();
                break;

            case CURSOR_MOVE:
            case MOUSE:
                str += " " + data.readInt() + "," + data.readInt();
                break;

            case TILES:
                str += " - " + data.available() + " bytes";
                break;

            default:
                break;
            }
        }
        catch (Exception ex) {
            str += " - [ Exception while decoding message - " + ex + " ]";
        }

        return str;
    }
}
