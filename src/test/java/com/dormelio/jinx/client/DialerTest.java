package com.dormelio.jinx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.util.URLString;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The handshake of a call: HELLO and its reply (Caller.sayHello), then the
 * login lines of the Dialer until the server gives the client its address.
 */
@Timeout(30)
class DialerTest
{
    private static final ClientAuthenticator ALICE = new ClientAuthenticator()
    {
        public String getUserName()
        {
            return "alice";
        }

        public String getDisplayName()
        {
            return "Alice O'Hara";
        }

        public String respond(String challenge)
        {
            return new StringBuilder(challenge).reverse().toString();
        }
    };

    /** Plays the server's side of the handshake; lines from the client go to heard. */
    private static Thread serve(final ServerSocket ss, final String[] replies, final BlockingQueue<String> heard)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    Socket s = ss.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    OutputStream out = s.getOutputStream();
                    for (String r : replies)
                    {
                        if (r.startsWith(">"))
                            heard.add(in.readLine());
                        else
                            out.write((r + "\r\n").getBytes("UTF-8"));
                    }
                    out.flush();
                    heard.add("done");
                    // Keep the connection until the client hangs up.
                    while (s.getInputStream().read() >= 0)
                        ;
                    s.close();
                }
                catch (Exception ex)
                {
                    heard.add(ex.toString());
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static URLString url(ServerSocket ss, String conf) throws Exception
    {
        return new URLString("jinx://127.0.0.1:" + ss.getLocalPort() + "/" + conf);
    }

    @Test
    void loginGivesTheClientItsAddress() throws Exception
    {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
            serve(ss, new String[] { ">", "200 Welcome", "301 Login required", ">", "302 abc", ">", "202 plain",
                "201 5" }, heard);
            OnlineClient client = new OnlineClient();
            Caller c = client.call(url(ss, "Math"), null, 2000, 10000, null, ALICE, null);
            try
            {
                assertEquals("HELLO Math", heard.take());
                assertEquals("LOGIN alice'Alice O\\'Hara", heard.take());
                assertEquals("RESPONSE cba", heard.take());
                assertEquals("done", heard.take());
                assertTrue(c instanceof DirectCaller);
                assertEquals((short) 5, client.getAddress());
                assertTrue(client.isConnected());
                assertEquals("Math", client.getConferenceName().getCanonicalName());
            }
            finally
            {
                client.hangup();
            }
        }
    }

    @Test
    void refusalsShowTheServersReply() throws Exception
    {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            serve(ss, new String[] { ">", "404 *confNotFound alice'Nope'" }, new LinkedBlockingQueue<String>());
            OnlineClient client = new OnlineClient();
            JinxConnectionException x = assertThrows(JinxConnectionException.class,
                () -> client.call(url(ss, "Nope"), null, 2000, 10000, null, ALICE, null));
            assertTrue(x.getMessage().contains("There is no session named Nope."), x.getMessage());
            assertEquals(false, client.isConnected());
        }
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            serve(ss, new String[] { ">", "200 Welcome", "301 Login required" }, new LinkedBlockingQueue<String>());
            OnlineClient client = new OnlineClient();
            JinxConnectionException x = assertThrows(JinxConnectionException.class,
                () -> client.call(url(ss, "Math"), null, 2000, 10000, null, null, null));
            assertEquals("Login required", x.getMessage());
        }
    }
}
