/*
 * Handles the local client's side of the control exchange with the server. Outgoing requests are
 * written into a fresh ProtocolBuffer through its payload stream, the stream is closed, and the
 * buffer goes to fireOnMessage, which wraps it in a MessageEvent carrying this client's address
 * and group and fires it. Incoming control messages reach onMessage, which delegates to
 * defaultMessageHandler to decode each payload by command byte and update channels, groups,
 * clients and properties. connectionStatusChanged resets local state on one action and may
 * re-enable new-channel notices on another before passing the event on.
 */
package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.TooManyListenersException;

/**
 * This is a base &quot;client&quot; class, which represents a user of this
 * client in the multi-user session. It implements some common functionality for
 * handling control messages.
 */
public class Client extends Connection {
    /**
     * Get a flag indicating whether the client is in &quot;playback&quot; mode.
     * 
     * @return true if playing back a previous session; always false here
     */
    public boolean isPlayback() {
        return false;
    }

    /**
     * Send an activation message for the specified channel.
     * 
     * @param chnl
     *                the channel to activate
     */
    protected void activateChannel(Channel chnl) {
        // The payload is only the channel name in modified UTF-8; if writing fails, the error is
        // logged and the message is still sent.
        ProtocolBuffer b = ProtocolBuffer.getInstance();
        DataOutputStream str = b.addPayload();

        if (DebugFlags.CHANNELS.show())
            Debug.message(this, "activateChannel", "Activating channel '" + chnl.getName() + "'");

        try {
            str.writeUTF(chnl.getName());
            str.close();
        } catch (Exception ex) {
            Debug.exception(this, "activateChannel", ex, true);
        }

        fireOnMessage((short) 0, (byte) 1, b);
    }

    /**
     * Send a deactivation message for the specified channel.
     * 
     * @param chnl
     *                the channel to deactivate
     */
    protected void deactivateChannel(Channel chnl) {
        ProtocolBuffer b = ProtocolBuffer.getInstance();
        DataOutputStream str = b.addPayload();

        if (DebugFlags.CHANNELS.show())
            Debug.message(this, "deactivateChannel", "Deactivating channel '" + chnl.getName() + "'");

        // Deactivation names the channel by its ID rather than its name, and writeByte keeps only
        // the ID's low eight bits.
        try {
            str.writeByte(chnl.getChannelID());
            str.close();
        } catch (Exception ex) {
            Debug.exception(this, "deactivateChannel", ex, true);
        }

        fireOnMessage((short) 0, (byte) 3, b);
    }

    /**
     * Wraps the buffer with getAddress(), the target and getGroupID(); exceptions from fireMessage
     * are logged, not rethrown, so callers never see delivery failures.
     */
    protected void fireOnMessage(short to, byte cmd, ProtocolBuffer b) {
        MessageEvent e = MessageEvent.getInstance(this, getAddress(), to, getGroupID(),
                (byte) 1, (byte) 0, cmd, b);

        try {
            fireMessage(e);
        } catch (Exception ex) {
            Debug.exception(this, "fireOnMessage", ex, true);
        }
    }

    /**
     * Commands without data still get an empty buffer, never null.
     */
    protected void fireOnMessage(short to, byte cmd) {
        fireOnMessage(to, cmd, ProtocolBuffer.getInstance());
    }

    /**
     * {@inheritDoc}
     */
    public void connectionStatusChanged(ConnectionEvent event) {
        // Only actions 2 and 3 do local work; fireConnectionEvent after the switch forwards every
        // action, including these.
        switch (event.getAction()) {
        case 2:
            // No notify message is sent unless a new-channel listener is already registered.
            if (!ncListeners.isEmpty())
                setNewChannelNotify(true);
            break;

        case 3:
            // Channels are deactivated first; a client in a nonzero group is moved back to group 0
            // in both the connector and the client manager; then the client list and its
            // properties are cleared.
            deactivateAllChannels();

            if (getGroupID() != 0) {
                connector.setGroupID((short) 0);
                clientMgr.groupJoin((short) 0, getAddress());
            }

            clientMgr.clientClear();
            clients.resetProperties();
            break;
        }

        fireConnectionEvent(event);
    }

    /**
     * Returns true for handled commands and also for ignored messages (not connected, or not from
     * address 0), so only an unknown server command yields false. The payload stream must be
     * closed on every path.
     */
    protected boolean defaultMessageHandler(MessageEvent msg) {
        DataInputStream str = msg.read();
        boolean processed = true;

        if (!isConnected()) {
            try {
                str.close();
            } catch (IOException ex) {
            }

            return (true);
        }

        traceMessage("recv", msg);

        // Only address 0 is accepted as a control source; other senders are dropped but reported
        // as handled.
        if (msg.getSourceAddress() != 0) {
            try {
                str.close();
            } catch (IOException ex) {
            }

            return (true);
        }

        switch (msg.getCommand()) {
        // Accepted without action so that it is not reported as unhandled.
        case 12:
            break;

        // Reads a name and then a byte ID. For a known channel, the connector and the channel
        // register as each other's listeners; a listener clash is logged and setup continues. The
        // controller is then told the channel is up, and the ID is sent back to address 0 with
        // command 7. An unknown name gets no reply.
        case 2:
            try {
                String cName = str.readUTF();
                byte cID = str.readByte();
                Channel chnl = findChannel(cName);

                if (chnl != null) {
                    try {
                        connector.addMessageListener(cID, chnl);
                        chnl.addMessageListener(connector);
                    } catch (TooManyListenersException ex) {
                        Debug.exception(this, "defaultMessageHandler", ex, true);
                    }

                    chnl.getController().chnlUp(getAddress(), cID);

                    ProtocolBuffer buf = ProtocolBuffer.getInstance();
                    DataOutputStream wstr = buf.addPayload();

                    wstr.writeByte(cID);
                    wstr.close();
                    fireOnMessage((short) 0, (byte) 7, buf);
                }
            } catch (IOException ex) {
                Debug.exception(this, "defaultMessageHandler", ex, true);
            }
            break;

        case 4:
            try {
                String cName = str.readUTF();
                Channel chnl = findChannel(cName);

                if (chnl != null) {
                    chnl.getController().chnlAbort();
                    removeChannel(chnl);
                }
            } catch (IOException ex) {
                Debug.exception(this, "defaultMessageHandler", ex, true);
            }
            break;

        case 6:
            try {
                // readByte is signed, so a count above 127 comes out negative and no names are
                // read.
                int count = str.readByte();

                for (int i = 0; i < count; i++) {
                    String cName = str.readUTF();
                    fireNewChannelEvent(cName);
                }
            } catch (IOException ex) {
                Debug.exception(this, "defaultMessageHandler", ex, true);
            }
            break;

        // Commands 9 and 10 share a layout: a channel byte, a short count, then addresses, which
        // go to chnlJoin or chnlLeave. Each address is read even when the channel is unknown, so
        // the stream stays aligned.
        case 9:
        case 10:
            try {
                byte id = str.readByte();
                short count = str.readShort();

                while (count-- > 0) {
                    short addr = str.readShort();
                    Channel chnl = findChannel((short) id);

                    if (chnl != null) {
                        if (msg.getCommand() == 9)
                            chnl.getController().chnlJoin(addr);
                        else
                            chnl.getController().chnlLeave(addr);
                    }
                }
            } catch (IOException ex) {
                Debug.exception(this, "defaultMessageHandler", ex, true);
            }
            break;

        // Each record holds a name, a display name, an address and a group. Known addresses are
        // not re-added, but the entry matching this client's own address activates its channels
        // even when it was already listed. A channel failure there is logged and the remaining
        // records are still read.
        case 17:
            try {
                int count = str.readInt();

                if (DebugFlags.CLIENTS.show())
                    Debug.message(this, "defaultMessageHandler", "Adding " + count + " clients");

                for (int i = 0; i < count; i++) {
                    String name = str.readUTF();
                    String disp = str.readUTF();
                    short addr = str.readShort();
                    short grp = str.readShort();

                    if (clients.get(addr) == null)
                        clientMgr.clientAdd(name, disp, addr, grp);

                    // once this client itself is listed, activate its channels
                    if (addr == getAddress())
                        try {
                            activateAllChannels();
                        } catch (JinxChannelException ex) {
                            Debug.exception(this, "defaultMessageHandler", ex, false);
                        }
                }
            } catch (IOException ex) {
                Debug.exception(this, "defaultMessageHandler", ex, true);
            }
            break;

        case 18:
            try {
                short addr = str.readShort();

                clientMgr.clientRemove(addr);
            } catch (IOException ex) {
                Debug.exception(this, "defaultMessageHandler", ex, true);
            }
            break;

        case 49:
            try {
                short count = str.readShort();

                for (int i = 0; i < count; i++) {
                    short id = str.readShort();
                    String name = str.readUTF();
                    boolean isTransient = str.readBoolean();

                    clientMgr.groupCreate(id, name, isTransient);
                }
            } catch (IOException ex) {
                Debug.exception(this, "defaultMessageHandler", ex, true);
            }
            break;

        case 50:
            try {
                short count = str.readShort();

                for (int i = 0; i < count; i++) {
                    short id = str.readShort();

                    clientMgr.groupDelete(id);
                }
            } catch (IOException ex) {
                Debug.exception(this, "defaultMessageHandler", ex, true);
            }
            break;

        // If the group is not known locally, the addresses are left unread and the stream is
        // simply closed. Otherwise, the connector's group ID is set before groupJoin whenever the
        // address is this client's own.
        case 51:
            try {
                short grp = str.readShort();
                short count = str.readShort();

                if (clients.getClientGroup(grp) != null) {
                    for (int i = 0; i < count; i++) {
                        short addr = str.readShort();

                        if (addr == getAddress())
                            connector.setGroupID(grp);

                        clientMgr.groupJoin(grp, addr);
                    }
                }
            } catch (IOException ex) {
                Debug.exception(this, "defaultMessageHandler", ex, true);
            }
            break;

        case 52:
            try {
                short grp = str.readShort();
                String nm = str.readUTF();

                clientMgr.groupRename(grp, nm);
            } catch (IOException iox) {
                Debug.exception(this, "defaultMessageHandler", iox, true);
            }
            break;

        // Closing the ObjectInputStream also closes str, so str is nulled to skip the second close
        // below. If an IOException comes first, str stays set and is closed there.
        case 33:
            try {
                ObjectInputStream ostr = new ObjectInputStream(str);
                ostr.setObjectInputFilter(ControlProtocol.PROPERTY_FILTER);

                while (decodePropertyDef(ostr))
                    ;

                ostr.close();
                str = null;
            } catch (IOException ex) {
                Debug.exception(this, "defaultMessageHandler", ex, true);
            }
            break;

        case 34:
            try {
                // This is always 0, because messages from other senders returned earlier.
                short from = msg.getSourceAddress();
                ObjectInputStream ostr = new ObjectInputStream(str);
                ostr.setObjectInputFilter(ControlProtocol.PROPERTY_FILTER);

                while (decodeProperty(null, from, ostr))
                    ;

                ostr.close();
                str = null;
            } catch (IOException ex) {
                Debug.exception(this, "defaultMessageHandler", ex, true);
            }
            break;

        default:
            processed = false;
        }

        try {
            if (str != null)
                str.close();
        } catch (IOException ex) {
            Debug.exception(this, "defaultMessageHandler", ex, true);
        }

        return (processed);
    }

    /**
     * {@inheritDoc} Handles the control messages and reports any that are
     * not handled.
     */
    public void onMessage(MessageEvent msg) {
        // Ignored or disconnected messages return true, so only unknown commands from address 0
        // are reported.
        if (!defaultMessageHandler(msg))
            Debug.error(this, "onMessage", "Unhandled control message command '" + msg.getCommand() + "'");
    }

    /**
     * {@inheritDoc} This method is not expected to be called; if it is, an
     * error is reported.
     */
    public void onTransmitStatus(TransmitStatusEvent event) {
        Debug.error(this, "onTransmitStatus", "Unexpected transmit status event.");
    }

    /**
     * Send the &quot;channel available notifications&quot; setting to the
     * server.
     * 
     * @param on
     *                <code>true</code> to enable notifications, false
     *                to disable them
     */
    protected void setNewChannelNotify(boolean on) {
        // Here fireOnMessage is inside the try, so a write failure means no message is sent at
        // all.
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream str = buf.addPayload();

        try {
            str.writeBoolean(on);
            str.close();
            fireOnMessage((short) 0, (byte) 5, buf);
        } catch (Exception ex) {
            Debug.exception(this, "setNewChannelNotify", ex, true);
        }
    }
}
