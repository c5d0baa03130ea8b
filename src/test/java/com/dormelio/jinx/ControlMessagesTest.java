package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.net.Endpoint;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A client (AttachableClient over a NetworkTransceiver) with address 5 talks to
 * a server end (address 0) made of the same transceiver and connector classes;
 * the test plays the server by hand on the control channel 0.
 */
@Timeout(30)
class ControlMessagesTest
{
    private NetworkTransceiver serverTx;
    private NetworkConnector server;
    private AttachableClient client;
    private BlockingQueue<Object[]> toServer = new LinkedBlockingQueue<Object[]>();

    @BeforeEach
    void connect() throws Exception
    {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try (ServerSocket ss = new ServerSocket(0, 1, lo))
        {
            Socket cs = new Socket(lo, ss.getLocalPort());
            Socket s = ss.accept();

            serverTx = new NetworkTransceiver(null);
            serverTx.connect(new Endpoint(s), (short) 0, "server", 10000000, 10000000);
            server = new NetworkConnector();
            server.setTransceiver(serverTx);
            server.addMessageListener((byte) 0, new MessageListener()
            {
                public void onMessage(MessageEvent e)
                {
                    toServer.add(new Object[] { Byte.valueOf(e.getCommand()), e.getContent().getPayload(),
                        Short.valueOf(e.getSourceAddress()) });
                }

                public void onTransmitStatus(TransmitStatusEvent e)
                {
                }
            });

            NetworkTransceiver tx = new NetworkTransceiver(null);
            tx.connect(new Endpoint(cs), (short) 5, "alice", 10000000, 10000000);
            client = new AttachableClient(new ConferenceName("Math"));
            client.attach(tx);
            serverTx.enable();
            tx.enable();
        }
    }

    @AfterEach
    void hangup()
    {
        client.hangup();
        serverTx.disconnect((byte) 1);
    }

    /** Sends a control message from the server (address 0) to the client. */
    private void send(byte cmd, byte[] payload)
    {
        server.onMessage(MessageEvent.getInstance(this, (short) 0, (short) 5, (short) 0, (byte) 1, (byte) 0, cmd,
            payload));
    }

    /** Waits for the next control message of the client; returns its payload. */
    private DataInputStream expect(int cmd) throws InterruptedException
    {
        Object[] m = toServer.poll(10, TimeUnit.SECONDS);
        assertNotNull(m, "control message " + cmd);
        assertEquals(Byte.valueOf((byte) cmd), m[0]);
        assertEquals(Short.valueOf((short) 5), m[2]);
        return new DataInputStream(new ByteArrayInputStream((byte[]) m[1]));
    }

    private static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException
    {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(cond.getAsBoolean());
    }

    private static byte[] members(Object[][] list) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(list.length);
        for (Object[] m : list)
        {
            d.writeUTF((String) m[0]);
            d.writeUTF((String) m[1]);
            d.writeShort(((Integer) m[2]).intValue());
            d.writeShort(0);
        }
        return b.toByteArray();
    }

    @Test
    void rosterAndChannelsFollowTheServer() throws Exception
    {
        final BlockingQueue<ChannelEvent> states = new LinkedBlockingQueue<ChannelEvent>();
        final BlockingQueue<ChannelDataEvent> data = new LinkedBlockingQueue<ChannelDataEvent>();
        Channel chat = client.acquireChannel("chat", (byte) 2, new ChannelListener()
        {
            public void channelStateChanged(ChannelEvent e)
            {
                states.add(e);
            }
        }, new ChannelDataListener()
        {
            public void onChannelData(ChannelDataEvent e)
            {
                data.add((ChannelDataEvent) e.clone());
            }
        });

        // A connected client asks for a channel when it is acquired, and again for each channel
        // not yet up once the roster lists the client itself.
        assertEquals("chat", expect(ControlProtocol.REQUEST_CHANNEL).readUTF());
        send(ControlProtocol.ADD_MEMBER, members(new Object[][] { { "alice", "Alice", 5 }, { "bob", "Bob", 6 } }));
        assertEquals("chat", expect(ControlProtocol.REQUEST_CHANNEL).readUTF());
        final ClientList clients = client.getClientList();
        waitFor(() -> clients.get((short) 6) != null);
        assertEquals("Bob", clients.get((short) 6).getDisplayName());
        assertEquals((short) 5, clients.getMyAddress());

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeUTF("chat");
        d.writeByte(3);
        send(ControlProtocol.DEFINE_CHANNEL, b.toByteArray());
        assertEquals(3, expect(ControlProtocol.CHANNEL_UP).readByte());
        assertNotNull(states.poll(10, TimeUnit.SECONDS));
        assertTrue(chat.isUp());

        // Data relayed on channel 3 reaches the channel's listener with the sender's address.
        server.onMessage(MessageEvent.getInstance(this, (short) 6, (short) -1, (short) 0, (byte) 2, (byte) 3,
            (byte) 4, "hello".getBytes("UTF-8")));
        ChannelDataEvent got = data.poll(10, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals((short) 6, got.getSourceAddress());
        assertEquals("hello", new String(got.getContents(), "UTF-8"));

        // And data sent on it goes out on channel 3 with the client's address.
        final BlockingQueue<MessageEvent> relayed = new LinkedBlockingQueue<MessageEvent>();
        server.addMessageListener((byte) 3, new MessageListener()
        {
            public void onMessage(MessageEvent e)
            {
                relayed.add((MessageEvent) e.clone());
            }

            public void onTransmitStatus(TransmitStatusEvent e)
            {
            }
        });
        chat.onChannelData(ChannelDataEvent.getInstance(this, (short) -1, (byte) 8, "hi".getBytes("UTF-8")));
        MessageEvent out = relayed.poll(10, TimeUnit.SECONDS);
        assertNotNull(out);
        assertEquals((short) 5, out.getSourceAddress());
        assertEquals(8, out.getCommand());
        assertEquals("hi", new String(out.getContent().getPayload(), "UTF-8"));

        b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeShort(6);
        send(ControlProtocol.REMOVE_MEMBER, b.toByteArray());
        waitFor(() -> clients.get((short) 6) == null);
        assertNull(clients.get((short) 6));
    }

    @Test
    void sharedPropertiesChangeThroughTheServer() throws Exception
    {
        send(ControlProtocol.ADD_MEMBER, members(new Object[][] { { "alice", "Alice", 5 } }));

        send(ControlProtocol.DEFINE_PROPERTIES, defineWorldProperty("topic", "none"));

        final ClientList clients = client.getClientList();
        waitFor(() -> "none".equals(clients.getProperty("topic")));
        final BlockingQueue<PropertyChangeEvent> changes = new LinkedBlockingQueue<PropertyChangeEvent>();
        clients.addPropertyChangeListener("topic", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                changes.add(e);
            }
        });

        // A client asks the server; its own value changes only when the server sends it back.
        clients.setProperty("topic", "algebra");
        ObjectInputStream in = new ObjectInputStream(expect(ControlProtocol.SET_PROPERTIES));
        assertEquals(1, in.readShort());
        assertEquals(ControlProtocol.GLOBAL_SCOPE, in.readByte());
        Serializable v = ControlProtocol.decodePropertyValue(in);
        assertEquals("algebra", v);
        assertEquals(-1, in.readShort());
        assertEquals("none", clients.getProperty("topic"));

        send(ControlProtocol.SET_PROPERTIES, setWorldProperty(v));
        PropertyChangeEvent e = changes.poll(10, TimeUnit.SECONDS);
        assertNotNull(e);
        assertEquals("none", e.getOldValue());
        assertEquals("algebra", e.getNewValue());
        assertEquals("algebra", clients.getProperty("topic"));
    }

    /** A DEFINE_PROPERTIES message that defines the world property 1 with the value. */
    private static byte[] defineWorldProperty(String name, Serializable value) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(b);
        o.writeShort(1);
        o.writeUTF(name);
        o.writeByte(ControlProtocol.GLOBAL_SCOPE);
        ControlProtocol.encodePropertyValue(o, value);
        o.writeShort(-1);
        o.close();
        return b.toByteArray();
    }

    /** A SET_PROPERTIES message that sets the world property 1 to the value. */
    private static byte[] setWorldProperty(Serializable value) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(b);
        o.writeShort(1);
        o.writeByte(ControlProtocol.GLOBAL_SCOPE);
        ControlProtocol.encodePropertyValue(o, value);
        o.writeShort(-1);
        o.close();
        return b.toByteArray();
    }

    @Test
    void objectPropertiesAreReadOnlyAsTheClassesPropertiesHold() throws Exception
    {
        send(ControlProtocol.ADD_MEMBER, members(new Object[][] { { "alice", "Alice", 5 } }));
        send(ControlProtocol.DEFINE_PROPERTIES, defineWorldProperty("chairs", new short[] { 5 }));
        final ClientList clients = client.getClientList();
        waitFor(() -> clients.getProperty("chairs") instanceof short[]);
        final BlockingQueue<Object> values = new LinkedBlockingQueue<Object>();
        clients.addPropertyChangeListener("chairs", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                values.add(e.getNewValue());
            }
        });

        // A value of a class that no property holds is refused; the next list of chairs arrives.
        send(ControlProtocol.SET_PROPERTIES, setWorldProperty(new java.util.Date(0)));
        send(ControlProtocol.SET_PROPERTIES, setWorldProperty(new short[] { 5, 6 }));
        Object v = values.poll(10, TimeUnit.SECONDS);
        assertTrue(v instanceof short[], "the refused value did not reach the property: " + v);
        assertEquals(2, ((short[]) v).length);
    }
}
