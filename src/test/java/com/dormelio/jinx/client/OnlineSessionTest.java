package com.dormelio.jinx.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.JinxPriority;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.URLString;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.conference.ConferenceServer;

/**
 * Clients join a session through OnlineClient (Dialer, DirectCaller,
 * NetworkTransceiver) on the stand-in conference server, directly or over TLS, see each other,
 * share a property and channel data, and hang up.
 */
@Timeout(60)
class OnlineSessionTest
{
    @TempDir
    Path dir;

    private ConferenceServer server;
    private int port;
    private final List<OnlineClient> clients = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception
    {
        server = new ConferenceServer(dir.toFile(), "Classroom");
        port = server.listen(0);
    }

    @AfterEach
    void stopServer()
    {
        for (OnlineClient c : clients)
            c.hangup();
        server.stop();
    }

    private OnlineClient join(String conf, String user) throws Exception
    {
        return join("jinx://127.0.0.1:" + port + "/" + conf, user, null);
    }

    private OnlineClient join(String url, String user, SSLTargetQuery query) throws Exception
    {
        OnlineClient c = new OnlineClient();
        clients.add(c);
        c.call(new URLString(url), null, -1, -1, null, new ClientAuthenticator()
        {
            public String getUserName()
            {
                return user;
            }

            public String getDisplayName()
            {
                return user.toUpperCase();
            }

            public String respond(String challenge)
            {
                return null;
            }
        }, query);
        return c;
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException
    {
        while (!cond.getAsBoolean())
            Thread.sleep(20);
    }

    @Test
    void twoClientsSeeEachOtherAndOneLeaves() throws Exception
    {
        OnlineClient alice = join("Classroom", "alice");
        OnlineClient bob = join("Classroom", "bob");
        ClientList a = alice.getClientList();
        ClientList b = bob.getClientList();

        waitFor(() -> a.get("bob") != null && b.get("alice") != null);
        assertEquals("alice", a.getMyName());
        assertEquals(bob.getAddress(), a.get("bob").getAddress());
        assertEquals("BOB", a.get("bob").getDisplayName());
        assertEquals(alice.getAddress(), b.get("alice").getAddress());
        assertTrue(alice.getAddress() != bob.getAddress());

        bob.hangup();
        waitFor(() -> a.get("bob") == null);
        assertEquals(1, a.getVisibleSize());
        assertNull(b.getMyClient());
    }

    @Test
    void sharedPropertyChangeReachesTheOtherClient() throws Exception
    {
        OnlineClient alice = join("Classroom", "alice");
        OnlineClient bob = join("Classroom", "bob");
        ClientList b = bob.getClientList();
        waitFor(() -> b.get("alice") != null && b.isPropertyDefined(ChairProtocol.PROPERTY));

        short[] chair = { alice.getAddress() };
        alice.getClientList().setProperty(ChairProtocol.PROPERTY, chair);

        waitFor(() -> ((short[]) b.getProperty(ChairProtocol.PROPERTY)).length == 1);
        assertArrayEquals(chair, (short[]) b.getProperty(ChairProtocol.PROPERTY));
        waitFor(() -> ((short[]) alice.getClientList().getProperty(ChairProtocol.PROPERTY)).length == 1);
    }

    @Test
    void channelJoinsAndDataAreRelayedWithTheSendersAddress() throws Exception
    {
        OnlineClient alice = join("Classroom", "alice");
        OnlineClient bob = join("Classroom", "bob");
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        Channel a = alice.acquireChannel("chat", JinxPriority.NORMAL, null, null);
        Channel b = bob.acquireChannel("chat", JinxPriority.NORMAL, null, e -> {
            try
            {
                got.add(e.getSourceAddress() + ":" + e.getCommand() + ":" + e.read().readUTF());
            }
            catch (IOException ex)
            {
                got.add(ex.toString());
            }
        });
        Set<Short> joined = ConcurrentHashMap.newKeySet();
        a.addParticipantListener(new ParticipantListener()
        {
            public void joinChannel(ParticipantEvent e)
            {
                joined.add(e.getAddress());
            }

            public void leaveChannel(ParticipantEvent e)
            {
                joined.remove(e.getAddress());
            }
        });
        waitFor(() -> joined.contains(bob.getAddress()));

        ChannelDataEvent data = ChannelDataEvent.getInstance(this, (short) 0, (byte) 7);
        DataOutputStream str = data.write();
        str.writeUTF("hello");
        str.close();
        a.onChannelData(data);
        assertEquals(alice.getAddress() + ":7:hello", got.take());
    }

    @Test
    void joinOverTlsAsksAboutTheServersCertificate() throws Exception
    {
        int tls = server.listenSecure(0);
        List<String> asked = new ArrayList<>();
        OnlineClient alice = join("ssljinx://127.0.0.1:" + tls + "/Classroom", "alice", (host, chain, trusted, matches) -> {
            asked.add(host + " trusted=" + trusted + " matches=" + matches);
            return true;
        });
        waitFor(() -> alice.getClientList().getMyClient() != null);
        assertEquals(List.of("127.0.0.1 trusted=false matches=true"), asked);

        assertThrows(JinxConnectionException.class, () -> join("ssljinx://127.0.0.1:" + tls + "/Classroom", "bob",
            (host, chain, trusted, matches) -> false));
    }

    @Test
    void refusalsShowTheServersReply() throws Exception
    {
        JinxConnectionException ex = assertThrows(JinxConnectionException.class, () -> join("Nowhere", "alice"));
        assertTrue(ex.getMessage().contains("There is no conference named 'Nowhere' on this server."), ex.getMessage());

        join("Classroom", "alice");
        ex = assertThrows(JinxConnectionException.class, () -> join("Classroom", "alice"));
        assertEquals("alice has already joined Classroom.", ex.getMessage());
    }

    @Test
    void noServerListeningGivesTheConnectionError() throws Exception
    {
        server.stop();
        try (ServerSocket ss = new ServerSocket(0))
        {
            port = ss.getLocalPort();
        }
        JinxConnectionException ex = assertThrows(JinxConnectionException.class, () -> join("Classroom", "alice"));
        assertTrue(ex.getMessage().contains("Connection refused"), ex.getMessage());
    }
}
