package com.dormelio.jinx;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessor;
import com.dormelio.util.ThreadUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * <p>Transceiver that carries packets over a network <code>Endpoint</code>.</p>
 *
 * <p>Outgoing packets, control packets and transmit status events are
 * queued in an <code>MTPriorityQueue</code> that is paced by a
 * <code>PacketScheduler</code>. Outgoing data is collected in a buffer
 * sized for the current bandwidth and written to the network when it
 * fills up or the queue goes idle. A separate reader thread reads
 * incoming packets from the network and fires them to the listeners.</p>
 */
public class NetworkTransceiver
    extends TransceiverAdapter
    implements Runnable
{
    ///////////////////////////////// Constants ///////////////////////////////
    public static final int HEADER_LENGTH = 10; //ushort * 4 + byte * 2

    // Network-level packet types
    public static final byte OP_USER_DATA =        0; // Regular user data.
    /**
     * The opcode is the ninth header byte. The control packets built in this class use types 1 to
     * 4, which are these same values.
     */
    public static final byte OP_RECEIVE_BANDWIDTH =1; // Max recv bandwidth.
    public static final byte OP_PING =             2; // Ping command.
    public static final byte OP_ECHO =             3; // Ping echo response.
    public static final byte OP_HANGUP =           4; // Disconnect now.

    // Times (in milliseconds)
    public static final int WAIT_TIME =            1000;
    public static final int PING_TIMEOUT =         20000;// Silence before a ping is sent.
    public static final int PING_RETRY_INTERVAL =   5000;// Rate for retransmission of ping.
    /**
     * Used twice: as the socket read timeout set in enable(), and as the silence limit checked by
     * isTimedOut().
     */
    public static final int DISCONNECT_TIMEOUT =   45000;// Disconnect frozen clients.

    //////////////////////////////// Constants ////////////////////////////////
    /**
     * On half-duplex network connections both the transmit and the
     * receive bandwidth are multiplied by this constant.
     */
    private static final float HALF_DUPLEX_MOD = 0.5f;
    /**
     * Upper limit for the transmit buffer size, so that fast links do
     * not collect large buffers before writing to the network.
     */
    private static final int MAX_BUFFER_SIZE = 1600;
    /**
     * Lower limit for the transmit buffer size, so that slow links still
     * get fairly full buffers instead of many small writes.
     */
    private static final int MIN_BUFFER_SIZE = 500;

    /**
     * Specifies how often (in milliseconds) the priority of queued
     * packets is incremented to guarantee service to low-priority packets.
     */
    private static final long PRIORITY_INTERVAL = 2000;

    /////////////////////////////// Constructors //////////////////////////////
    /**
     * Allow other packages and extensions to specify the number and types of
     * bandwidth limiters that should be present for this transceiver.
     * @param limits specifier for the bandwidth limiter instances
     */
    public NetworkTransceiver(BandwidthLimit limits[])
    {
        // Create the scheduler.
        scheduler = new PacketScheduler(limits);
    }

    ///////////////////////////////// Methods /////////////////////////////////
    /**
     * Attach this transceiver to the network connection.
     *
     * @param ep      the network connection
     * @param addr    the local address of this client
     * @param name    the performer name (for debugging)
     * @param recvBandwidth the maximum speed that the client is able to receive
     * @param xmitBandwidth the throttled speed that this transceiver should
     *  utilize for outgoing connections
     * @exception JinxConnectionException if a listener rejects the
     *            status change.
     */
    public void connect(Endpoint ep, short addr, String name,
        int recvBandwidth, int xmitBandwidth)
        throws JinxConnectionException
    {
        // Half-duplex links get half of each requested speed, for example 28800 bps becomes 14400
        // bps.
        setAddress(addr);
        setName(name);

        endpoint = ep;
        if (endpoint.isFullDuplex()) {
            myXmitSpeed = xmitBandwidth;
            myRecvSpeed = recvBandwidth;
        } else {
            // Throttle for half-duplex connections.
            myXmitSpeed = (int) (xmitBandwidth * HALF_DUPLEX_MOD);
            myRecvSpeed = (int) (recvBandwidth * HALF_DUPLEX_MOD);
        }

        // Cleared so that a hangup after this connect is not skipped as already in progress.
        disconnecting = false;
        // The bandwidth must be set first, because updateBufferSize() reads it back from the
        // scheduler.
        scheduler.setBandwidth(myXmitSpeed);
        updateBufferSize();

        if (DebugFlags.BANDWIDTH.show()) {
            Debug.message(this, "connect",
                "TX connect - myXmit=" + myXmitSpeed +
                ", myRecv=" + myRecvSpeed);
        }

        // Capture the previous state so listeners can see which transition happened.
        byte oldState = setState((byte) 1);
        fireTransceiverStatusChanged((byte) 1, oldState, (byte) 0);
    }


    /**
     * Enable this receiver for network communications.
     */
    public void enable() {
        enable(null);
    }


    /**
     * Enable this receiver for network communications.
     * @param grp the ThreadGroup that this transceiver should belong to.
     */
    public void enable(ThreadGroup grp) {
        // Idle time flushes any partly filled buffer. Discarded control and status objects fail
        // the cast, and that failure is ignored on purpose.
        QueuedProcessor proc = new QueuedProcessor() {
            public void process(Object event, Object receiver) {
                processOutgoing(event);
            }
            public void idle() {
                transmit();
            }
            public void discard(Object event) {
                try {
                    PacketEvent p = (PacketEvent) event;
                    p.dispose();
                } catch(Throwable t) {}
            }
        };
        // Read before any setState() call in this method, so both status events report the state
        // at entry.
        byte oldState = getState();     // Used to report state changes.

        queue = new MTPriorityQueue(
            "netXmit('" + getName() + "'," + getAddress() + ")",
            proc, scheduler);
        queue.setThreadStackSize(stackSize);
        // Packets are queued at their own priority, so default priority 2 matches the default in
        // PacketEvent.
        queue.setPriorityRange((byte) 4);
        queue.setDefaultPriority((byte) 2);
        queue.setPriorityIncrementInterval(PRIORITY_INTERVAL);
        queue.setThreadGroup(grp);

        try {
            // Linger up to 10 seconds on close.
            endpoint.setSoLinger(true, 10);

            // Disable Nagle's algorithm.
            endpoint.setTcpNoDelay(true);
            // Time out socket reads after DISCONNECT_TIMEOUT.
            endpoint.setSoTimeout(DISCONNECT_TIMEOUT);

            // Pull out endpoint streams.
            in = new DataInputStream(endpoint.getInputStream());
            out = endpoint.getOutputStream();
        } catch (IOException ex) {
            // If socket setup fails, listeners are told of state 3 with reason 3 and the reader
            // thread is never started.
            try {
                fireTransceiverStatusChanged((byte) 3, oldState, (byte) 3);
            } catch (Exception ignored) {
                Debug.exception(this, "enable", ex, true);
            }
            return;
        }

        // Reader thread runs at normal priority with the configured stack size.
        reader = ThreadUtils.getInstance(grp, this,
            "netRecv('" + getName() + "'," + getAddress() + ")",
            Thread.NORM_PRIORITY, stackSize);

        // Set queue to execute the ping check if we spend idle time waiting
        // for priority promotion.
        queue.setIdleWhenDelayed(true);
        // This is the only place pingCheck() runs, so pings go out only while the queue sits idle
        // waiting for priority promotion.
        queue.setIdleTask(new Runnable() {
            public void run() {
                pingCheck();
            }
        });
        if (DebugFlags.BANDWIDTH.show()) {
            Debug.message(this, "enable", "Scheduler xmit speed=" + myXmitSpeed);
        }
        scheduler.setBandwidth(myXmitSpeed);
        scheduler.setBufferSize(bufferSize);
        if (DebugFlags.BANDWIDTH.show()) {
            Debug.message(this, "enable", "Send recv speed=" + myRecvSpeed);
        }
        // Tells the remote end our receive speed. It is queued at priority 0, like every control
        // packet.
        onControlPacket(
            new ControlPacket((byte) 1, myRecvSpeed));

        // Reader thread is ready.
        setState((byte) 2);
        reader.start();

        try {
            fireTransceiverStatusChanged((byte) 2, oldState, (byte) 0);
        }
        catch (JinxConnectionException ex) {
            Debug.exception(this, "enable", ex, true);
        }

        // Tell the user the crypto status of the endpoint.
        if (DebugFlags.CIPHER.show()) {
            String cipher = EndpointSecurity.getCipher(endpoint);
            if (cipher == null) {
                Debug.message("Channel not enciphered.");
            } else {
                Debug.message("Channel enciphered using " + cipher);
            }
        }
    }


    /**
     * Disconnect the transceiver. The reason for disconnection should be
     * one of the constants in <code>TransceiverEvent</code>.
     * <br/><b>WARNING:</b> disconnect can be called from almost any
     * thread, any time.
     *
     * @param reason one of the constants documented in TransceiverEvent.java
     */
    public void disconnect(byte reason) {
        if (DebugFlags.HANGUP.show()) {
            logHangup("disconnect", "locally(" + TransceiverEvent.REASONS[reason] + ")");
        }
        hangup(reason);
    }

    /**
     * @see Transceiver#getThreadStackSize()
     */
    public int getThreadStackSize() {
        return stackSize;
    }

    /**
     * @see Transceiver#setThreadStackSize(int)
     */
    public void setThreadStackSize(int size) {
        stackSize = size;
    }


    /**
     * <p>Called from the reader thread on a read error or a remote hangup,
     * from <code>transmit()</code> on a write error, and from
     * <code>disconnect()</code>.</p>
     *
     * <p>Only the first call does the work, unless the later call has
     * reason 4. For reason 1 a hangup is sent to the remote end before
     * the output queue is stopped. The endpoint is then closed and the
     * listeners are notified.</p>
     *
     * @param reason for the disconnect, as indicated in the constants
     *        found within the <code>TransceiverEvent</code> class
     */
    private void hangup(byte reason) {
        boolean inProgress = false;
        boolean notify = false;
        Endpoint closeEndpoint = null;
        byte oldState = 3;

        // Test-and-set under the lock, so only one caller goes past the check below. After
        // isTimedOut() returns true the flag is already set, so only a reason 4 hangup gets
        // through.
        Debug.lockEnter(this, "hangup", "disconnectLock", disconnectLock);
        synchronized(disconnectLock) {
            inProgress = disconnecting;
            disconnecting = true;
        }
        Debug.lockLeave(this, "hangup", "disconnectLock", disconnectLock);

        // Already disconnecting, nothing else to do unless the reason is 4.
        if (inProgress && reason != 4) {
            return;
        }

        Debug.lockEnter(this, "hangup", null, this);
        synchronized(this) {
            // Prevent further event processing.
            if (endpoint != null) {
                notify = true;
                reader = null;
                // The queue is cleared before the hangup packet is added, so the hangup packet is
                // the one thing left to send before the queue stops.
                if (reason == 1 && queue != null) {
                    queue.clear();
                    // Send local disconnect to remote client.
                    onControlPacket(
                        new ControlPacket((byte) 4));
                    queue.stop((byte) 0, 1000L);
                } else if (queue != null) {
                    queue.stop(false);
                }
                closeEndpoint = endpoint;
                endpoint = null;
                in = null;
                out = null;
                // The state changes while the lock on this is held, before any listener is told.
                oldState = setState((byte) 3);
            }
        }
        Debug.lockLeave(this, "hangup", null, this);

        // Tell everyone else that they need to hang up also.
        if (notify) {
            // Clear any pending interrupt so it does not cause an
            // InterruptedException in the listener notification.
            Thread.interrupted();

            try {
                // Listeners are called outside the lock on this, and still see the old name and
                // address, which are reset only afterwards.
                fireTransceiverStatusChanged((byte) 3, oldState, reason);
            }
            catch (JinxException ignored) {
                // Listeners may throw JinxExceptions when the connection
                // hangs up -- so ignore them.
            }
            catch (Exception ex) {
                Debug.exception(this, "hangup", ex, true);
            }

            Debug.lockEnter(this, "hangup", null, this);
            synchronized(this) {
                setName(null);
                // -32767 is the same "no address" value that PacketEvent uses by default.
                setAddress((short) -32767);
            }
            Debug.lockLeave(this, "hangup", null, this);
        }

        // The endpoint is closed last, outside both locks, after listeners have been notified.
        if (closeEndpoint != null) {
            closeEndpoint.closeForce();
        }
    }

    /**
     * Allows the connection speed to be reset for the transceiver. The
     * receive speed is also sent to the other end.
     */
    public void setConnectionSpeed(int xmit, int recv) {
        if (DebugFlags.BANDWIDTH.show()) {
            Debug.message(this, "setConnectionSpeed",
                "Setting speed to " + xmit + "bps xmit, " +
                recv + "bps recv");
        }

        Endpoint ep = endpoint;
        // While not connected, the call has no effect and sends nothing.
        if (ep == null) return;

        if (ep.isFullDuplex()) {
            myXmitSpeed = xmit;
            myRecvSpeed = recv;
        } else {
            myXmitSpeed = (int) (xmit * HALF_DUPLEX_MOD);
            myRecvSpeed = (int) (recv * HALF_DUPLEX_MOD);
        }

        // Set on the scheduler the throttled transmit speed.
        int xmitActual = Math.min(myXmitSpeed, hisRecvSpeed);
        if (DebugFlags.BANDWIDTH.show()) {
            Debug.message(this, "setConnectionSpeed",
                "Scheduler xmit speed=" + xmitActual);
        }

        scheduler.setBandwidth(xmitActual);
        updateBufferSize();

        // Send the un-throttled receive speed across to the other end.
        if (DebugFlags.BANDWIDTH.show()) {
            Debug.message(this, "setConnectionSpeed", "Send recv speed=" + recv);
        }
        onControlPacket(
            new ControlPacket((byte) 1, recv));
    }

    /**
     * @return the time interval in milliseconds since the last message
     *         from the remote client was received.
     */
    public long getLastMessageInterval() {
        // lastMsg starts at construction time, so before any packet arrives this counts from
        // construction.
        return System.currentTimeMillis() - lastMsg;
    }

    ////////////////////////////////// Methods ////////////////////////////////
    /**
     * Determine if a ping needs to be sent to the remote end, to make
     * sure the connection stays alive.
     */
    private void pingCheck() {
        if (DebugFlags.TX_NO_PING.isEnabled()) return;

        long now = System.currentTimeMillis();
        // A ping goes out only after 20000 ms of silence and at least 5000 ms after the last ping.
        // While the line stays silent this sends about one ping every 5 s, until the 45000 ms
        // timeout.
        if (now - lastMsg > PING_TIMEOUT &&
            now - lastPing > PING_RETRY_INTERVAL)
        {
            onControlPacket(new ControlPacket((byte) 2));
            lastPing = now;
        }
    }


    /**
     * Process an object taken from the outgoing queue.
     */
    private void processOutgoing(Object event) {
        if (event instanceof PacketEvent) {
            PacketEvent e = (PacketEvent) event;
            processPacket(e);
        } else
        if (event instanceof ControlPacket) {
            ControlPacket p = (ControlPacket) event;
            processControl(p);
        } else
        if (event instanceof TransmitStatusEvent) {
            TransmitStatusEvent c = (TransmitStatusEvent) event;
            c.setTransmitComplete();
            fireTransmitComplete(c);
        } else {
            Debug.error(this, "processOutgoing", "Unknown object type '"+
                event.getClass().getName() + "' found in transmit queue.");
        }
    }


    /**
     * Process an outgoing packet.
     */
    private void processPacket(PacketEvent event) {
        // Buffer already contains payload...
        ProtocolBuffer buffer = event.getContent();
        // Payload size only, taken before the header is added. A size above 32767 wraps negative
        // in the cast, and the receiver then reads no payload.
        short len = (short) buffer.getSize();

        // So we need to fill in the header.
        DataOutputStream str = buffer.addHeader();
        try {
            // Ten header bytes: three shorts, two bytes and the length short. run() must read them
            // in this same order.
            str.writeShort(event.getSourceAddress());
            str.writeShort(event.getDestinationAddress());
            str.writeShort(event.getGroupID());
            str.writeByte(event.getPriority());
            str.writeByte(OP_USER_DATA);
            str.writeShort(len);
            str.close();

            str = buffer.addPayload();
            str.close();
        } catch (Exception ex) {
            Debug.exception(this, "onPacket", ex, true);
            // On failure nothing is sent for this packet.
            return;
        }
        str = null;
        send(buffer);
        // The bytes were copied into transmitBuffer, so the event and its buffer can be released
        // now.
        event.dispose();
    }


    /**
     * Process an outgoing control packet.
     */
    private void processControl(ControlPacket p) {
        ProtocolBuffer buf = p.getBuffer(getAddress());
        send(buf);
        // Control packets are flushed at once rather than waiting for the buffer to fill or the
        // queue to go idle.
        transmit();
        buf.dispose();
    }


    /**
     * Copy a buffer prepared for sending into the network buffer,
     * transmitting first if it would not fit.
     */
    private void send(ProtocolBuffer buf) {
        int len = buf.getSize();
        // After a flush a single buffer starts at offset 0, so it may exceed bufferSize but must
        // fit in the 2048-byte array.
        if (bufferOffset + len > bufferSize) {
            transmit();
        }
        buf.writeTo(transmitBuffer, bufferOffset, len);
        bufferOffset += len;
        stats.write(len);
    }


    /**
     * This method does the actual writing to the network stream.
     */
    private void transmit() {
        // Nothing is buffered, so skip the write and the scheduler flush.
        if (bufferOffset == 0) return;

        if (out != null) {
            try {
                out.write(transmitBuffer, 0, bufferOffset);
            } catch (IOException ex) {
                logDisconnect("transmit", ex, "output exception");
                // hangup() nulls out, so writes after this point only reach the "no output stream"
                // branch.
                hangup((byte) 3);
            } catch (Exception ex) {
                Debug.exception(this, "transmit", ex, true);
            }
        } else if (DebugFlags.PACKETS.show()) {
            Debug.message(this, "transmit", "no output stream.");
        }

        // Inform the scheduler that bandwidth was used.
        scheduler.flush();
        // Reset the buffer.
        bufferOffset = 0;
    }


    /**
     * Queue a packet for transmission to the remote end.
     *
     * @param event the packet to send
     */
    public void onPacket(PacketEvent event) {
        // Before enable() creates the queue, the packet is ignored.
        if (queue != null) {
            event.setSource(this);
            queue.process(event, event.getPriority());
        }
    }


    /**
     * Queue a transmit status event at its priority; it is completed and
     * fired when it reaches the head of the outgoing queue.
     *
     * @param event the transmit status event
     */
    public void onTransmitStatus(TransmitStatusEvent event) {
        if (queue != null) {
            queue.process(event, event.getPriority());
        }
    }


    /**
     * Queue a control packet for transmission at priority 0.
     *
     * @param p the control packet to send
     */
    void onControlPacket(ControlPacket p) {
        if (queue != null) {
            // All control packets share priority 0, whatever their type.
            queue.process(p, (byte) 0);
        }
    }


    /**
     * Read packets from the network and handle them by opcode.
     */
    public void run() {
        ProtocolBuffer buf = null;
        // Local copies, because hangup() sets the fields to null while this thread may still be
        // reading.
        Endpoint myEndpoint = endpoint;
        DataInputStream str = in;

        // When the loop ends, the hangup(0) below has no effect if another hangup already set the
        // disconnecting flag.
        while (!Thread.interrupted() && isEnabled()) {
            int nRead = 0;
            short src;
            short dst;
            short grp;
            byte pri;
            byte op;
            short len;

            try {
                // Header: 10 bytes, 6 fields.
                src = str.readShort();
                dst = str.readShort();
                grp = str.readShort();
                pri = str.readByte();
                op = str.readByte();
                len = str.readShort();
                // nRead counts header plus payload bytes, for the read statistics.
                nRead += HEADER_LENGTH;

                // With a length of 0 or less, no buffer is read and buf stays null. An
                // OP_RECEIVE_BANDWIDTH packet like that then fails in readPayload() and hangs up
                // with reason 3.
                if (len > 0) {
                    buf = ProtocolBuffer.getInstance();
                    // The 5 matches the five-byte payload header that PacketEvent.toString(true)
                    // reads before the rest.
                    if (len > 5) {
                        buf.readFrom(str, 5, len - 5);
                    } else {
                        buf.readFrom(str, 0, len);
                    }
                    nRead += len;
                }
            }
            catch (Throwable ex) {
                logDisconnect("run", ex, "input exception");
                hangup((byte) 3);
                break;
            }

            // Every packet counts as activity, so an echo needs no handling beyond this.
            lastMsg = System.currentTimeMillis();

            switch (op) {
                case OP_USER_DATA:
                    if (len > 0) {
                        try {
                            PacketEvent event =
                                PacketEvent.newInstance(this, src, dst, grp, pri, buf);
                            fireOnPacket(event);
                            buf = null; // The event now owns the buffer.
                        } catch (Exception ex) {
                            Debug.exception(this, "run", ex, false);
                        }
                    }
                    break;

                case OP_RECEIVE_BANDWIDTH:
                    int recv;
                    try {
                        DataInputStream rstr = buf.readPayload();
                        recv = rstr.readInt();
                        rstr.close();
                    }
                    catch (Throwable ex) {
                        logDisconnect("run", ex, "input exception");
                        hangup((byte) 3);
                        // This break leaves only the switch. The loop goes on until isEnabled() or
                        // an interrupt ends it.
                        break;
                    }

                    if (DebugFlags.BANDWIDTH.show()) {
                        Debug.message(this, "run", "Remote recv speed=" + recv);
                    }
                    hisRecvSpeed = recv;

                    // The same minimum as in setConnectionSpeed(). The buffer size is recomputed
                    // from the result.
                    scheduler.setBandwidth(Math.min(hisRecvSpeed, myXmitSpeed));
                    updateBufferSize();
                    break;

                case OP_PING:
                    // Each ping is answered with an echo.
                    onControlPacket(new ControlPacket((byte) 3));
                    break;

                case OP_ECHO:
                    break;

                case OP_HANGUP:
                    logHangup("run", "remotely");
                    // Reason 2 marks a hangup that came from the remote end.
                    hangup((byte) 2);
                    break;

                default:
                    Debug.error(this, "run",
                        "Unknown opcode (" + op + ") in received packet. " +
                            "src: " + src + ", dst: " + dst +
                            ", grp: " + grp + ", pri: " + pri +
                            ", len: " + len);
            }

            if (buf != null) {
                // Release a buffer that was not handed on to a packet event.
                buf.dispose();
                buf = null;
            }
            stats.read(nRead);
        }
        // Reason 0 is not 4, so this does nothing once any hangup is already in progress.
        hangup((byte) 0);

        // Clear out the variables.
        myEndpoint = null;
        str = null;
    }


    /**
     * Return the maximum speed that this transceiver can push packets
     * at the remote end.
     */
    public int getMaxXmitSpeed() {
        return scheduler.getBandwidth();
    }


    /**
     * Return the negotiated speed that this transceiver should use to
     * send packets at the remote end.
     */
    public int getNegotiatedXmitSpeed() {
        return Math.min(myXmitSpeed, hisRecvSpeed);
    }


    /**
     * Has this transceiver timed-out?
     */
    public boolean isTimedOut() {
        boolean timedOut = false;

        synchronized(disconnectLock) {
            // Returns true at most once. It also sets the disconnecting flag, so later hangups
            // other than reason 4 are skipped and logDisconnect() stays quiet.
            if (disconnecting) {
                timedOut = false;
            }
            else if (System.currentTimeMillis() - lastMsg > DISCONNECT_TIMEOUT) {
                timedOut = true;
                disconnecting = true;
            }
        }

        return timedOut;
    }


    ///////////////////////////////// Private /////////////////////////////////
    // Logging shortcut methods.
    private void logDisconnect(String from, Throwable t, String desc)
    {
        // Once a disconnect is under way, any further errors are not logged.
        if (disconnecting) return;
        if (DebugFlags.DISCONNECTION.show()) {
            String ip = "unknown";
            String statistics = "";

            if (endpoint != null) {
                InetAddress addr = endpoint.getInetAddress();
                if (addr != null) {
                    ip = addr.toString();
                }
            }

            if (LogFlags.STATS.show()) {
                statistics = " [" + stats + "]";
            }

            if (t != null) {
                Debug.message(this, from, "Disconnecting " +
                    getName() + "(" + ip + ") on " + desc + " - " + t +
                    statistics);
            } else {
                Debug.message(this, from, "Disconnecting " +
                    getName() + "(" + ip + ") on " + desc + statistics);
            }
        }
    }


    private void logHangup(String from, String side)
    {
        if (DebugFlags.HANGUP.show()) {
            String ip = "unknown";
            String statistics = "";

            if (endpoint != null) {
                InetAddress addr = endpoint.getInetAddress();
                if (addr != null) {
                    ip = addr.toString();
                }
            }

            if (LogFlags.STATS.show()) {
                statistics = " [" + stats + "]";
            }

            Debug.message(this, from, "User " +
                getName() + "(" + ip + ") has been disconnected " + side
                + statistics);
        }
    }


    /**
     * When the link speed changes, we recalculate the buffer size to
     * be used for the client.
     */
    private void updateBufferSize() {
        // A fifth of a second of data, in bytes. 64000 bps gives 1600. 28800 bps gives 720. 9600
        // bps gives 240, raised to 500. 1000000 bps gives 25000, capped at 1600.
        int bSize = scheduler.getBandwidth() / 5  // 0.2 secs worth
                              / 8;  // / bits per byte

        // Don't get crazy with this on the high end.
        bSize = Math.min(bSize, MAX_BUFFER_SIZE);
        // Don't get crazy with this on the low end.
        bSize = Math.max(bSize, MIN_BUFFER_SIZE);

        if (DebugFlags.BANDWIDTH.show()) {
            Debug.message(this, "updateBufferSize",
                "Buffer size for " + getName() + " set to " + bSize + " bytes.");
        }

        bufferSize = bSize;
        scheduler.setBufferSize(bSize);
    }

    /////////////////////////////////// Fields ////////////////////////////////
    // Network connections.
    private Endpoint endpoint = null;
    private DataInputStream in = null;
    private OutputStream out = null;
    private Thread reader = null;

    // Queues
    private PacketScheduler scheduler = null;
    private MTPriorityQueue queue = null;

    // Bandwidth tracking.
    private int myRecvSpeed = 1000000;  // What I can accept from the remote end
    /**
     * 1000000 bps applies until connect() or setConnectionSpeed() sets a value.
     */
    private int myXmitSpeed = 1000000;  // What I can send to the remote end
    /**
     * Stays at 1000000 until the remote end sends OP_RECEIVE_BANDWIDTH.
     */
    private int hisRecvSpeed = 1000000; // What the remote end will accept

    // Synchronizaton and control of the reader thread
    private Object disconnectLock = new Object();
    /**
     * Volatile, because logDisconnect() reads it without holding disconnectLock.
     */
    private volatile boolean disconnecting = false;

    // Buffers
    private byte transmitBuffer[] = new byte[2048];
    /**
     * Always between 500 and 1600 once updateBufferSize() has run, so it stays below the 2048-byte
     * array.
     */
    private int bufferSize = MAX_BUFFER_SIZE; // Buffer size corrected for bandwidth.
    private int bufferOffset = 0;

    // Manually set stack size of threads used by this transmitter
    private int stackSize = 0;

    // Misc
    private volatile long lastMsg = System.currentTimeMillis();
    /**
     * Starting equal to lastMsg means the first ping waits for both intervals, measured from
     * construction.
     */
    private long lastPing = lastMsg;    // When the last ping was sent.
}
