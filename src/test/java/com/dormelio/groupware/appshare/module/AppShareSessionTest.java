package com.dormelio.groupware.appshare.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.client.ClientAuthenticator;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.util.URLString;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.conference.ConferenceServer;

/**
 * App sharing in a session: two clients on the stand-in conference server, one
 * shares its (Xvfb) screen, the other sees it, gets control and moves the
 * host's pointer; the shared properties tell everyone who hosts and controls.
 */
@Timeout(60)
class AppShareSessionTest
{
    @TempDir
    Path dir;

    private ConferenceServer server;
    private final List<OnlineClient> clients = new ArrayList<>();
    private AppShareBean host;

    @AfterEach
    void tearDown()
    {
        if (host != null)
            host.stop();
        for (OnlineClient c : clients)
            c.hangup();
        if (server != null)
            server.stop();
    }

    private OnlineClient join(int port, String user) throws Exception
    {
        OnlineClient c = new OnlineClient();
        clients.add(c);
        c.call(new URLString("jinx://127.0.0.1:" + port + "/Classroom"), new ClientAuthenticator()
        {
            public String getUserName()
            {
                return user;
            }

            public String getDisplayName()
            {
                return user;
            }

            public String respond(String challenge)
            {
                return null;
            }
        });
        return c;
    }

    interface Cond
    {
        boolean holds();
    }

    private static void waitFor(String what, Cond cond) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.holds())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    @Test
    void screenSharedOverTheSessionIsSeenAndControlled() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        server = new ConferenceServer(dir.toFile(), "Classroom");
        int port = server.listen(0);
        OnlineClient alice = join(port, "alice");
        OnlineClient bob = join(port, "bob");
        waitFor("roster", () -> alice.getClientList().get("bob") != null
            && bob.getClientList().get("alice") != null);

        host = new AppShareBean();
        host.setClient(alice);
        AppShareBean viewer = new AppShareBean();
        viewer.setClient(bob);

        host.requestToHost();
        waitFor("bob views alice's screen", () -> viewer.isViewing());
        assertEquals(host.getAOI(), viewer.getAOI());
        ClientInfo aliceAtBob = bob.getClientList().get("alice");
        waitFor("host property", () -> aliceAtBob.getProperty(AppShareProtocol.HOST_PROPERTY, false));

        host.giveControl(bob.getAddress(), null, false);
        waitFor("bob controls", () -> viewer.isControlling());
        ClientInfo bobAtAlice = alice.getClientList().get("bob");
        waitFor("control property", () -> bobAtAlice.getProperty(AppShareProtocol.CONTROL_PROPERTY, false));

        viewer.mouseMoved(new MouseMoveEvent(this, 321, 123));
        waitFor("alice's pointer moved", () -> new Point(321, 123).equals(MouseInfo.getPointerInfo().getLocation()));

        host.stopHosting(AppShareBean.STOP_USER);
        waitFor("bob idle", () -> viewer.getState() == AppShareBean.ST_IDLE);
        waitFor("host property cleared", () -> !aliceAtBob.getProperty(AppShareProtocol.HOST_PROPERTY, true));
        waitFor("control property cleared", () -> !bobAtAlice.getProperty(AppShareProtocol.CONTROL_PROPERTY, true));
    }
}
