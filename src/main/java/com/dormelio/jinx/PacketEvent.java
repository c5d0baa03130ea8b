package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInputStream;

/**
 * This event is used to transfer network packet information. The payload
 * is held as binary information in a ProtocolBuffer. Instances are pooled.
 */
public class PacketEvent extends PooledObject implements Cloneable {
    //---------------------------- Members.
    /**
     * Lock guarding the creation of the shared object pool.
     */
    private static Object packetPoolLock = new Object();

    /**
     * Our default object pool
     */
    private static volatile ObjectPool packetPool = null;

    //---------------------------- Methods.
    /**
     * Initialize this pooled object.
     */
    public void poInit() {
        super.poInit();
    }

    /**
     * Clear the references held by a pooled object.
     */
    public void poCleanup() {
        // Only drops the references. The buffer is released by dispose(), not here.
        source = null;
        buffer = null;
    }

    /**
     * Return the next pooled object.
     */
    private static PacketEvent alloc() {
        // The pool is created on first use. The null test is repeated under the lock so that two
        // racing threads create only one pool.
        if (packetPool == null) {
            synchronized(packetPoolLock) {
                if (packetPool == null) {
                    packetPool = ObjectPool.getInstance(PacketEvent.class);
                }
            }
        }
        return (PacketEvent) packetPool.alloc();
    }


    //////////////////////////// Instance management //////////////////////////
    /**
     * Static method to create a new packet event.
     *
     * @param source  the receiving network
     * @param src     the source address for this packet
     * @param dst     the destination address for this packet
     * @param grp     the multicast group for this packet
     * @param pri     the priority for this packet
     * @param payload the content for this payload
     * @return new instance of <code>PacketEvent</code> with the above
     *         characteristics
     */
    public static PacketEvent newInstance(Object source, short src, short dst,
        short grp, byte pri, byte[] payload)
    {
        PacketEvent e = alloc();
        // Every field is set again, so nothing carries over from the instance's previous use from
        // the pool.
        e.packetInitInstance(source, src, dst, grp, pri, payload);
        return e;
    }


    /**
     * Initialize this object.
     *
     * @param source  the receiving network
     * @param src     the source address for this packet
     * @param dst     the destination address for this packet
     * @param grp     the multicast group for this packet
     * @param pri     the priority for this packet
     * @param payload the content for this payload
     * @see #newInstance
     */
    protected void packetInitInstance(Object source, short src, short dst,
        short grp, byte pri, byte[] payload)
    {
        this.source = source;
        from = src;
        to = dst;
        group = grp;
        priority = pri;
        buffer = ProtocolBuffer.getInstance(payload);
    }


    /**
     * Static method to create a new packet event.
     *
     * @param source  the receiving network
     * @param src     the source address for this packet
     * @param dst     the destination address for this packet
     * @param grp     the multicast group for this packet
     * @param pri     the priority for this packet
     * @param payload the content for this payload
     * @param off     the index into <code>payload</code> to start copying
     * @param len     the length of <code>payload</code> to be copied
     * @return new instance of <code>PacketEvent</code> with the above
     *         characteristics
     */
    public static PacketEvent newInstance(Object source, short src, short dst,
        short grp, byte pri, byte[] payload, int off, int len)
    {
        PacketEvent e = alloc();
        e.packetInitInstance(source, src, dst, grp, pri, payload, off, len);
        return e;
    }


    /**
     * Initialize this object.
     *
     * @param source  the receiving network
     * @param src     the source address for this packet
     * @param dst     the destination address for this packet
     * @param grp     the multicast group for this packet
     * @param pri     the priority for this packet
     * @param payload the content for this payload
     * @param off     the index into <code>payload</code> to start copying
     * @param len     the length of <code>payload</code> to be copied
     * @see #newInstance
     */
    protected void packetInitInstance(Object source, short src, short dst,
        short grp, byte pri, byte[] payload, int off, int len)
    {
        this.source = source;
        from = src;
        to = dst;
        group = grp;
        priority = pri;
        buffer = ProtocolBuffer.getInstance(payload, off, len);
    }


    /**
     * Static method to create a new packet event.
     *
     * @param source  the receiving network
     * @param src     the source address for this packet
     * @param dst     the destination address for this packet
     * @param grp     the multicast group for this packet
     * @param pri     the priority for this packet
     * @param payload the content for this payload
     * @return new instance of <code>PacketEvent</code> with the above
     *         characteristics
     */
    public static PacketEvent newInstance(Object source, short src, short dst,
        short grp, byte pri, ProtocolBuffer payload)
    {
        PacketEvent e = alloc();
        e.packetInitInstance(source, src, dst, grp, pri, payload);
        return e;
    }


    /**
     * Initialize this object.
     *
     * @param source  the receiving network
     * @param src     the source address for this packet
     * @param dst     the destination address for this packet
     * @param grp     the multicast group for this packet
     * @param pri     the priority for this packet
     * @param payload the content for this payload
     * @see #newInstance
     */
    protected void packetInitInstance(Object source, short src, short dst,
        short grp, byte pri, ProtocolBuffer payload)
    {
        this.source = source;
        from = src;
        to = dst;
        group = grp;
        priority = pri;
        // The event takes ownership of the payload: dispose() releases it, so the caller must not
        // release it too.
        buffer = payload;
    }


    ////////////////////////////////// Methods ////////////////////////////////
    /**
     * Return the Jinx transmitter from which this packet originated or to
     * which this packet is destined.
     */
    public Object getSource() {
        return source;
    }


    /**
     * Set the source of this packet.
     */
    public void setSource(Object obj) {
        source = obj;
    }


    /**
     * Returns an integer designating the packet source.
     *
     * @return the packet source
     */
    public short getSourceAddress() {
        return from;
    }


    /**
     * Returns an integer designating the packet destination.
     *
     * @return the packet destination
     */
    public short getDestinationAddress() {
        return to;
    }


    /**
     * Returns the group ID of this packet.
     */
    public short getGroupID() {
        return group;
    }


    /**
     * Returns a byte designating the packet priority.
     */
    public byte getPriority() {
        return priority;
    }


    /**
     * Returns the ProtocolBuffer holding the content of this packet.
     */
    public ProtocolBuffer getContent() {
        return buffer;
    }

    /**
     * Returns the ProtocolBuffer holding the content of this packet
     * and detaches it from this packet.
     */
    public ProtocolBuffer removeContent() {
        // After this, dispose() no longer releases the buffer. The caller owns it.
        ProtocolBuffer buf = buffer;
        buffer = null;
        return buf;
    }


    /**
     * Return a stream to read the content of the payload buffer.
     *
     * @return a stream at the beginning of the payload buffer
     * @see ProtocolBuffer#readPayload
     */
    public DataInputStream read() {
        // Throws NullPointerException once the content has been removed or disposed.
        return buffer.readPayload();
    }


    /**
     * Return an object clone.
     */
    public Object clone() {
        try {
            // Takes from the pool without creating it. If alloc() has never run, or the buffer is
            // null, the exception is caught and null is returned.
            PacketEvent copy = (PacketEvent) packetPool.alloc();
            cloneInto(copy);
            return copy;
        } catch (Exception ex) {
            Debug.exception(this, "clone", ex, true);
        }
        return null;
    }


    /**
     * Clone this object's information into the copy.
     */
    protected void cloneInto(PacketEvent copy) {
        copy.source = source;
        copy.from = from;
        copy.to = to;
        copy.group = group;
        copy.priority = priority;
        // Each copy gets its own buffer, so disposing one copy does not release the other's
        // content.
        copy.buffer = (ProtocolBuffer) buffer.clone();
    }


    /**
     * Return this packet to the packet pool.
     */
    public void dispose() {
        // Release the content first, and only if it is still attached, then return the event to
        // the pool.
        if (buffer != null) {
            buffer.dispose();
            buffer = null;
        }
        super.dispose();
    }


    /**
     * A debug-friendly output.
     */
    public String toString() {
        return toString(false);
    }

    /**
     * A debug-friendly output.
     */
    public String toString(boolean verbose) {
        String str = "PacketEvent, source: " + source + ", from: " + from +
            ", to: " + to + ", group: " + group + ", priority: " + priority;
        if (verbose) {
            try {
                // Five payload header bytes are read: byte, short, byte, byte. That is why len is
                // the size minus 5. Any failure goes into the text instead of being thrown.
                DataInputStream istr = buffer.readPayload();
                byte msgID = istr.readByte();
                short left = istr.readShort();
                byte chnl = istr.readByte();
                byte cmd = istr.readByte();
                int len = buffer.getSize() - 5;
                istr.close();

                str += "[id=" + msgID + ",left=" + left +
                    ",chnl=" + chnl + ",cmd=" + cmd +
                    ",len=" + len + "]";
            } catch (Throwable ex) {
                str += "[Exception reading header - " + ex + "]";
            }
        }
        return str;
    }

    //---------------------------- Fields.
    private Object source = null;
    /**
     * -32767 means no address. hangup() in NetworkTransceiver uses the same value.
     */
    private short from = -32767;
    private short to = -32767;
    private short group = -32767;
    private byte priority = 2;
    private ProtocolBuffer buffer = null;
}
