package com.dormelio.jinx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxPriority;
import com.dormelio.jinx.JinxTuning;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.util.URLString;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.conference.ConferenceServer;

/**
 * With the tuning parameter jinx.UseAsyncIO on, the Dialer hands the connection to an
 * AsyncNetworkTransceiver over net.AsyncEndpoint, and a session works as with the blocking one;
 * a TLS connection keeps the blocking transceiver.
 */
@Timeout(60)
class AsyncSessionTest
{
    @TempDir
    Path dir;

    private static void waitFor(BooleanSupplier cond) throws InterruptedException
    {
        while (!cond.getAsBoolean())
            Thread.sleep(20);
    }

    private static OnlineClient join(String url, String user, Caller[] winner) throws Exception
    {
        OnlineClient c = new OnlineClient();
        winner[0] = c.call(new URLString(url + "/Classroom"), null, -1, -1, null,
            new ClientAuthenticator()
            {
                public String getUserName()
                {
                    return user;
                }

                public String getDisplayName()
                {
                    return null;
                }

                public String respond(String challenge)
                {
                    return null;
                }
            }, (host, chain, trusted, matches) -> true);
        return c;
    }

    @Test
    void sessionRunsOverTheAsynchronousTransceiver() throws Exception
    {
        ConferenceServer server = new ConferenceServer(dir.toFile(), "Classroom");
        int port = server.listen(0);
        JinxTuning.UseAsyncIO.setValue("true");
        try
        {
            Caller[] winner = new Caller[1];
            OnlineClient alice = join("jinx://127.0.0.1:" + port, "alice", winner);
            assertFalse(winner[0].getEndpoint().getChannel().isBlocking());
            // A TLS connection stays with the blocking transceiver, which enciphers.
            OnlineClient bob = join("ssljinx://127.0.0.1:" + server.listenSecure(0), "bob", winner);
            assertNull(winner[0].getEndpoint().getChannel());
            ClientList a = alice.getClientList();
            waitFor(() -> a.get("bob") != null && bob.getClientList().get("alice") != null);

            Channel chat = alice.acquireChannel("chat", JinxPriority.NORMAL, null, null);
            Set<Short> joined = ConcurrentHashMap.newKeySet();
            chat.addParticipantListener(new ParticipantListener()
            {
                public void joinChannel(ParticipantEvent e)
                {
                    joined.add(e.getAddress());
                }

                public void leaveChannel(ParticipantEvent e)
                {
                }
            });
            BlockingQueue<String> got = new LinkedBlockingQueue<>();
            bob.acquireChannel("chat", JinxPriority.NORMAL, null, e -> {
                try
                {
                    got.add(e.getSourceAddress() + ":" + e.read().readUTF());
                }
                catch (IOException ex)
                {
                    got.add(ex.toString());
                }
            });
            waitFor(() -> joined.contains(bob.getAddress()));
            ChannelDataEvent data = ChannelDataEvent.getInstance(this, (short) 0, (byte) 7);
            DataOutputStream str = data.write();
            str.writeUTF("hello");
            str.close();
            chat.onChannelData(data);
            assertEquals(alice.getAddress() + ":hello", got.take());

            bob.hangup();
            waitFor(() -> a.get("bob") == null);
            alice.hangup();
        }
        finally
        {
            JinxTuning.UseAsyncIO.setValue("false");
            server.stop();
        }
    }
}
