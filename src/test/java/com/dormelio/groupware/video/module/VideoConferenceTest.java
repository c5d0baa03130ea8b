package com.dormelio.groupware.video.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.client.ClientAuthenticator;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.util.Preferences;
import com.dormelio.util.URLString;

import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.conference.ConferenceServer;

/**
 * Video in a session: clients on the stand-in conference server, each with the video module.
 * The server holds the floor (videoMaxTalkers filmers at a time); a filmer transmits from the
 * (stand-in) camera and the others see its moving picture.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class VideoConferenceTest
{
    /** ST_CONNECTED, ST_FILMING, ST_EXCHANGING (filming with others) and ST_WATCHING. */
    private static final int CONNECTED = 3;
    private static final int FILMING = 6;
    private static final int EXCHANGING = 5;
    private static final int WATCHING = 15;

    @TempDir
    Path dir;

    private ConferenceServer server;
    private int port;
    private final List<OnlineClient> clients = new ArrayList<>();
    private final List<VideoModule> modules = new ArrayList<>();
    private VideoBean alice;
    private VideoBean bob;

    /** Alice and Bob join and may transmit. */
    @BeforeEach
    void joinBoth() throws Exception
    {
        server = new ConferenceServer(dir.toFile(), "Classroom");
        port = server.listen(0);
        alice = join("alice");
        bob = join("bob");
        VideoSession.await(() -> alice.transmitBtn.isEnabled() && bob.transmitBtn.isEnabled(), 20000);
    }

    @AfterEach
    void tearDown()
    {
        for (VideoModule m : modules)
            m.stop();
        for (OnlineClient c : clients)
            c.hangup();
        server.stop();
    }

    /** Configures the video module on a client, as VClass does at its start, and joins as user. */
    private VideoBean join(String user) throws Exception
    {
        OnlineClient c = new OnlineClient();
        Preferences prefs = new Preferences();
        VideoModule module = new VideoModule();
        modules.add(module);
        prefs.setSetting(module.getClass().getName() + ".autoShow", false);
        module.setPrefix(module.getClass().getName());
        module.setApplication((ModularApp) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ModularApp.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getPreferences")) {
                        return prefs;
                    }
                    Class r = method.getReturnType();
                    return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
                }));
        module.configure(c, null);
        module.start();
        call(c, user);
        return (VideoBean) module.getBean();
    }

    private OnlineClient call(OnlineClient c, String user) throws Exception
    {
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

    @Test
    void oneFilmerAtATimeAndTheOtherSeesTheMovingPicture() throws Exception
    {
        VideoSession.onEventThread(() -> alice.transmitBtn.doClick());
        VideoSession.await(() -> alice.state == FILMING && bob.state == WATCHING, 20000);
        VideoSession.flushEvents();
        assertFalse(bob.transmitBtn.isEnabled(), "the floor of one is taken");

        // Frames keep coming only while the viewer's acknowledgements reach the filmer: each
        // burst (at most four frames) waits for one.
        awaitMovingPicture(bob, 8);

        VideoSession.onEventThread(() -> alice.transmitBtn.doClick());
        VideoSession.await(() -> alice.state == CONNECTED && bob.state == CONNECTED, 20000);
        VideoSession.flushEvents();
        assertTrue(bob.transmitBtn.isEnabled(), "the floor is free again");
        assertFalse(alice.cameraIsOpen, "the camera is released");
    }

    @Test
    void aLateComerLearnsWhoFilmsAndIsRefusedAFullFloor() throws Exception
    {
        VideoSession.onEventThread(() -> alice.transmitBtn.doClick());
        VideoSession.await(() -> alice.state == FILMING, 20000);

        // Carol speaks the video protocol as the bean does, without one.
        OnlineClient carol = call(new OnlineClient(), "carol");
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        Channel video = carol.acquireChannel(VideoProtocol.CHANNEL, VideoProtocol.PRIORITY, null, e -> {
            if ((e.getCommand() & 0xff) < VideoProtocol.DATA_CONTINUE)
                got.add(e.getCommand() + Arrays.toString(e.getContents()));
        });
        short a = clients.get(0).getAddress();
        assertEquals(VideoProtocol.FLOOR_GRANT + Arrays.toString(new byte[] { (byte) (a >> 8), (byte) a, 0 }),
                got.poll(20, TimeUnit.SECONDS));

        video.onChannelData(ChannelDataEvent.getInstance(this, (short) 0, VideoProtocol.FLOOR_REQUEST));
        short c = carol.getAddress();
        assertEquals(VideoProtocol.FLOOR_REVOKE + Arrays.toString(new byte[] { (byte) (c >> 8), (byte) c }),
                got.poll(20, TimeUnit.SECONDS));
    }

    @Test
    void twoFilmersEachSeeTheOther() throws Exception
    {
        clients.get(0).getClientList().setProperty(VideoProtocol.MAX_TALKERS_PROPERTY, Integer.valueOf(2));
        VideoSession.await(() -> clients.get(1).getClientList().getProperty(VideoProtocol.MAX_TALKERS_PROPERTY, 1) == 2,
                20000);

        VideoSession.onEventThread(() -> alice.transmitBtn.doClick());
        VideoSession.await(() -> bob.state == WATCHING && bob.transmitBtn.isEnabled(), 20000);
        VideoSession.onEventThread(() -> bob.transmitBtn.doClick());
        VideoSession.await(() -> alice.state == EXCHANGING && bob.state == EXCHANGING, 20000);

        awaitMovingPicture(alice, 3);
        awaitMovingPicture(bob, 3);
    }

    /** Waits until the viewer's main view has shown the given number of different pictures. */
    private static void awaitMovingPicture(VideoBean viewer, int frames) throws Exception
    {
        VideoDisplayPanel view = viewer.mainView.viewPane;
        VideoSession.onEventThread(() -> view.setSize(view.getPreferredSize()));
        int[] last = new int[0];
        for (int i = 0; i < frames; i++) {
            int[] prev = last;
            long end = System.currentTimeMillis() + 10000;
            BufferedImage img;
            do {
                assertTrue(System.currentTimeMillis() < end, "picture " + i + " shown");
                Thread.sleep(20);
                VideoSession.flushEvents();
                img = VideoSession.render(view);
                last = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
            } while (Arrays.equals(prev, last) || VideoSession.litPixels(img) == 0);
        }
    }
}
