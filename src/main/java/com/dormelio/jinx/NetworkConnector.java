package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.TooManyListenersException;

/**
 * Controls the flow of {@link PacketEvent packets} between the 
 * <i>PDS</i> layer and the <i>UDS</i> layer. This class is
 * responsible for segmentation and reconstruction of network messages
 * as well as forwarding of transceiver status events.
 * 
 * <p>Network connectors may be re-targeted to various transceivers.
 * The transceivers actually transmit and receive network packets and
 * notify this class of connection status changes.</p>
 */
public class NetworkConnector extends Connector
{
    /** The header length in bytes. */
    public static final int  HEADER_LENGTH = 5;
    
    /** Handles conversions between packets and messages. */
    class PacketHandler implements PacketListener, TransceiverListener
    {
        /** 
         * Handles incoming packets which may be converted to network
         * messages. The packets may be the result of a segmented message.
         * 
         * @param  packet  the packet received
         */
        public void onPacket(PacketEvent packet)
        {
            if (DebugFlags.PACKETS.show()) {
                Debug.message(this, "onPacket", 
                    "Recv packet - " + packet.toString(true));
            }
            txOnPacket(packet);
        }
        
        /**
         * Passes transmit status events on to {@link #txTransmitComplete}.
         * 
         * @param  event  the transmit status event
         */
        public void onTransmitStatus(TransmitStatusEvent event) {
            txTransmitComplete(event);
        }
        
        /**
         * Passes transceiver status changes on to {@link #txStatusChanged}.
         * 
         * @param  event  the transceiver event 
         */
        public void transceiverStatusChanged(TransceiverEvent event) {
            txStatusChanged(event);
        }
    }

    /** Network segmentation threshold size in bytes. */
    private int segmentationThreshold = 500;
    /** Target transceiver for sending network packets. */
    private Transceiver transceiver = null;
    /** Master reassembly list of immediate peers. */
    private HashMap reassembly = new HashMap();
    /** Transceiver and packet listener. */
    private PacketHandler handler = new PacketHandler();
    /** Message ID counters (separate for each priority) */
    private int[] messageID = new int[5];
    /** Set when the next segment header starts a new message. */
    private boolean first  = true;
    /** Gets set to the time of connection. */
    private long connectedAt = -1L;
    /** Synchronizes outgoing transmission. */
    private Object transmitLock = new Object();
    /** Buffered packet history to help in debugging communications. */
    private PacketHistory history = new PacketHistory(128);
    
    /** Constructor. */
    public NetworkConnector()
    {
        // IDs start at 1 rather than 0 because zero has no negative form to mark continuation
        // packets.
        int i = 0;
        while (i < 5)
            messageID[i++] = 1;
    }
    
    /** 
     * Disconnects the transceiver currently bound to this network
     * connector. Does nothing if no transceiver is set. 
     */
    public void disconnect()
    {
        if (transceiver != null)
            transceiver.disconnect((byte) 1);
    }
        
    /**
     * Associates a transceiver with this network connector. This
     * transceiver becomes the packet listener and the transmitter
     * source for message segmentation.
     * 
     * @param  tx  the transceiver to bind
     * @see  #getTransceiver
     */
    public void setTransceiver(Transceiver tx) 
    {
        // Disassociate the current transceiver.
        if (transceiver != null) {
            transceiver.removePacketListener(handler);
            transceiver.removeTransceiverListener(handler);
        }
        transceiver = tx;
        if (transceiver != null) {
            try {
                transceiver.addPacketListener(handler);
            } catch (TooManyListenersException ex) {
                Debug.exception(this, "setTransceiver", ex, true);
                // On failure the field still holds tx, but neither listener is attached to it.
                return;
            }
            transceiver.addTransceiverListener(handler);
        }
    }
    
    /**
     * Gets the currently bound transceiver.
     * 
     * @return  bound transceiver or <code>null</code> if no binding exists
     * @see  #setTransceiver
     */
    public Transceiver getTransceiver() { return transceiver; }
    
    /**
     * Gets the bound transceiver's local address on the network. If no
     * transceiver is set, then an invalid network address value is 
     * returned.
     * 
     * @return  local network address
     */
    public short getAddress() 
    {
        // -32767 is returned when no transceiver is bound.
        if (transceiver == null)
            return -32767;
        return transceiver.getAddress();
    }
    
    /**
     * Gets the bound transceiver's group identification code. If no
     * transceiver is set, then the value <code>-32767</code> is returned.
     * 
     * @return  the group ID
     * @see  #setGroupID
     */
    public short getGroupID()
    {
        if (transceiver == null)
            return -32767;
        return transceiver.getGroup();
    }
    
    /**
     * Sets the bound transceiver's group identification code.
     * 
     * @param  id  the new group id
     * @see  #getGroupID 
     */
    public void setGroupID(short id) { transceiver.setGroup(id); } 
    
    /**
     * Gets the name associated with the bound transceiver.
     * 
     * @return  node name or <code>null</code> if no transceiver is set
     */
    public String getName()
    {
        if (transceiver == null)
            return null;
        return transceiver.getName();
    }
    
    /**
     * Get how long the currently connected transceiver has been connected 
     * for, or zero if not connected.
     * 
     * @return  the time in milliseconds this transceiver has been connected
     *    for, or zero if not connected
     */
    public long getConnectedMillis()
    {
        if (connectedAt < 0L)
            return 0L;
        return System.currentTimeMillis() - connectedAt;
    }

    /**
     * Gets the currently set transceiver's enabled state.
     * 
     * @return  <code>true</code> if the transceiver is enabled,
     *    <code>false</code> if it is not or no transceiver is set
     */
    public boolean isEnabled() 
    {
        if (transceiver == null)
            return false;
        return transceiver.isEnabled(); 
    }

    /**
     * Gets the transceiver's maximum transmit speed, or zero if no
     * transceiver is set.
     *
     * @return the maximum transmit speed
     */
    public int getMaxXmitSpeed() 
    {
        if (transceiver == null)
            return 0;
        return transceiver.getMaxXmitSpeed(); 
    }
    
    /**
     * Sends a packet to the transceiver for transmission.
     * 
     * @param  packet  the packet event to send
     */
    private void fireOnPacket(PacketEvent packet)
    {
        if (transceiver != null) {
            if (DebugFlags.PACKETS.show()) {
                Debug.message(this, "fireOnPacket", 
                    "Xmit packet - " + packet.toString(true));
            }
            try {
                transceiver.onPacket(packet);
            } catch (Exception ex) {
                Debug.exception(this, "fireOnPacket", ex, true);
            }
        }
    }
    
    /** 
     * Handles segmentation and transmission of outgoing messages.
     * 
     * @param  message  the outgoing message to transmit
     */
    public void onMessage(MessageEvent message) 
    {
        ProtocolBuffer payload = message.getContent();
        
        if (DebugFlags.MESSAGES.show()) {
            Debug.message(new StringBuffer().
                append("Xmit chnl=").
                append(message.getChannel()).
                append(", to=").
                append(message.getDestinationAddress()).
                append(", size=").
                append(payload.getSize()).
                append(", cmd=").
                append(message.getCommand()).
                toString());
        }
        
        // Non-segmented message. Send it to the transceiver.
        
        Debug.lockEnter(this, "onMessage", "transmitLock", transmitLock);
        // Holding the lock keeps one message's packets contiguous. The shared start flag and
        // per-priority IDs would be corrupted if two messages were headed at once.
        synchronized (transmitLock) {
            // A payload of 499 bytes goes out whole; 500 or more is segmented.
            if (payload.getSize() < segmentationThreshold) {
                addSegmentHeader(payload, 0, message);
                fireOnPacket(message);
            }
        
            // Larger message payloads are segmented.
            
            else segment(message);
        }
        Debug.lockLeave(this, "onMessage", "transmitLock", transmitLock);
    }
    
    /** 
     * Forwards a transmit status event to the bound transceiver.
     * 
     * @param  event  the transmit status event
     */
    public void onTransmitStatus(TransmitStatusEvent event) 
    {
        Debug.lockEnter(this, "transmitComplete", "transmitLock", transmitLock);
        // Shares the transmit lock so status is not forwarded in the middle of segmenting a
        // message.
        synchronized (transmitLock) {
            try {
                if (transceiver != null)
                    transceiver.onTransmitStatus(event);
            } catch (Exception ex) {
                Debug.exception(this, "transmitComplete", ex, true);
            }
        }
        Debug.lockLeave(this, "transmitComplete", "transmitLock", transmitLock);
    }
    
    /**
     * Breaks up a large message payload into smaller packet payload
     * units. All packets are qualified as the same priority as the 
     * original message.
     * 
     * @param  msg  the outgoing message to segment
     */
    private void segment(MessageEvent msg)
    {
        ProtocolBuffer buf = msg.getContent();
        int nSegments = buf.getSegmentCount();
        
        if (DebugFlags.PACKETS.show()) {
            Debug.message(this, "segment", "buf=" + buf);
        }
        // Counting down makes the header's "left" field reach zero on the final packet, which is
        // what ends the message on both ends.
        for (int i = nSegments-1; i >= 0; i--) {
            PacketEvent packet = PacketEvent.newInstance(this,
                msg.getSourceAddress(),
                msg.getDestinationAddress(),
                msg.getGroupID(),
                msg.getPriority(),
                buf.getNextSegment());
            addSegmentHeader(packet.getContent(), i, msg);
            fireOnPacket(packet);
        }
        // Only the segmented path disposes the message; the unsegmented path sends the message
        // object itself as the packet.
        msg.dispose();
    }
    
    /** 
     * Adds the segment header identifying the message a segment
     * belongs to.
     * 
     * @param  buf   the payload to add the header to
     * @param  left  segments left count in segmented messages
     * @param  msg   header fields are copied from this message
     */
    private void addSegmentHeader(ProtocolBuffer buf, int left, MessageEvent msg)
    {
        DataOutputStream out = buf.addHeader();
        byte pri = msg.getPriority();
        
        try {
            // The first header byte carries the message ID, positive on a message's first packet
            // and negated on every later one; the receiver relies on the sign to spot start
            // packets.
            if (first) {
                out.writeByte(messageID[pri]);
                first = false;
            } else { 
                out.writeByte(-messageID[pri]);
            }
            // Segments left after this one. Zero marks the last or only packet, so a 3-segment
            // message gets 2, 1, 0.
            out.writeShort(left);
            out.writeByte(msg.getChannel());
            out.writeByte(msg.getCommand());
            out.close();
        } catch (Exception ex) {
            Debug.exception(this, "addSegmentHeader", ex, true);
        }
        
        // Only the last packet advances this priority's ID and re-arms the start flag. So a
        // 3-segment message with ID 5 writes +5, -5, -5, and the next message at that priority
        // uses 6.
        if (left == 0) {
            messageID[pri]++;
            // IDs wrap from 127 back to 1, never reaching 0, so both the ID and its negation
            // (-127..-1) fit in one signed byte.
            if (messageID[pri] > 127)
                messageID[pri] = 1;
            first = true;
        }
    }
     
    /**
     * Converts raw incoming packets into managed network messages. 
     * Messages may be segmented or contained within a single packet.
     * 
     * @param packet  the packet received from the transceiver
     */
    protected void txOnPacket(PacketEvent packet)
    {
        // Partial messages are tracked per source address, one slot per priority (0..4), so each
        // sender can have one message in progress per priority.
        Short key = ShortList.get(packet.getSourceAddress());
        ReassemblyData[] rdSet = (ReassemblyData[]) reassembly.get(key);
        ReassemblyData rd = null;
        ProtocolBuffer content = packet.getContent();
        byte pri = packet.getPriority();
        
        // The 5 header bytes are read in the order they are written: ID byte, left short, channel
        // byte, command byte.
        DataInputStream hdr = content.readHeader(HEADER_LENGTH);
        byte msgID;
        short left;
        byte chnl;
        byte cmd;
        
        try {
            msgID = hdr.readByte();
            left = hdr.readShort();
            chnl = hdr.readByte();
            cmd = hdr.readByte();
        } catch (Exception ex) {
            Debug.exception(this, "onPacket", ex, true);
            // A packet whose header cannot be read is dropped without touching reassembly state.
            return;
        } finally {
            try {
                hdr.close();
            } catch (Exception ex) {
                Debug.exception(this, "onPacket", ex, true);
            }
        }

        // Recorded before reassembly so a later history dump includes the packet that caused
        // trouble.
        history.add(packet, msgID, left, chnl, cmd);
        
        if (rdSet != null)
            rd = rdSet[pri];
        if (rd != null) {
            try {
                rd.merge(packet, msgID, left);
                if (rd.isDone()) {
                    MessageEvent msg = rd.getMessage();
                    fireOnMessage(msg);
                    // The slot is cleared so the next packet at this priority starts a new
                    // message.
                    rd = rdSet[pri] = null;
                }
                return;
            } catch (JinxProtocolException ex) {
                // Attempt to process this packet as a new message
                Debug.exception(this, "onPacket", ex, false);
                history.dump();
                // The broken reassembly is discarded and a start packet falls through to the
                // new-message handling below; any other packet is dropped.
                rd = rdSet[pri] = null;
                if (msgID < 0)
                    return;
            }
            
        // If this is not a start packet, then we drop it.
        
        } else if (msgID < 0) {
            // The error is only reported when the local transceiver address is 0; elsewhere the
            // packet is dropped silently.
            if (transceiver.getAddress() == 0) {
                Debug.error(this, "txOnPacket", 
                    "Missing message start packet.");
                history.dump();
            }
            return;
        }
        
        // A start packet with no segments left is a complete message and skips reassembly.
        if (left == 0) {
            MessageEvent msg = MessageEvent.getInstance(this,
                packet.getSourceAddress(),
                packet.getDestinationAddress(),
                packet.getGroupID(),
                packet.getPriority(),
                chnl,
                cmd,
                packet.removeContent());
            fireOnMessage(msg);
        
        } else {
            if (rdSet == null) {
                rdSet = new ReassemblyData[5];
                reassembly.put(key, rdSet);
            }
            rd = new ReassemblyData(packet, msgID, left, chnl, cmd);
            rdSet[pri] = rd;
        }
    }
        
    /**
     * Forwards transmit status events back to the transceiver if they have
     * not yet been marked complete, otherwise passes them on to the
     * listeners.
     * 
     * @param  event   the transmit status event
     */
    protected void txTransmitComplete(TransmitStatusEvent event)
    {
        // The first pass marks the event complete before handing it back to the transceiver, so
        // when it returns it goes to listeners instead of looping.
        if (!event.isTransmitComplete()) {
            event.setTransmitComplete();
            transceiver.onTransmitStatus(event);
        } else {
            fireOnTranmitStatus(event);
        }
    }

    /**
     * Manages transceiver status changes, recording the connection time
     * on connect and clearing the reassembly data on disconnect, and
     * forwards the event onward.
     * 
     * @param   event   the transceiver event
     */
    protected void txStatusChanged(TransceiverEvent event)
    {
        Transceiver tx = event.getTransceiver();
        
        switch (event.getAction()) {
        // Action 2 starts the clock read by getConnectedMillis.
        case 2:
            connectedAt = System.currentTimeMillis();
            break;
        // Action 3 drops every partial message and resets connectedAt to -1, so getConnectedMillis
        // reports 0.
        case 3:
            reassembly.clear();
            connectedAt = -1L;
            break;
        default:
            break;
        }

        fireConnectionStatusChanged(tx.getAddress(), tx.getName(),
            event.getAction(), event.getPreviousState(), 
            event.getReason(), tx);
    }
}
