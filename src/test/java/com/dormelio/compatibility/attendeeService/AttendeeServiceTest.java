package com.dormelio.compatibility.attendeeService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.module.AudioBean;
import com.dormelio.jinx.AttachableClient;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.mediastream.MRFile;
import com.dormelio.thinClient.AttendeeIOPacketUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Inflater;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's attendee service, started as -serverport and -multimedia start it,
 * serves a captured panel, a text feed and the audio module's feed to thin clients, and its own MRF
 * client records them.
 */
@Timeout(60)
class AttendeeServiceTest
{
    @TempDir
    static File dir;

    static int port;
    static File mrf;
    static JFrame frame;
    static AttendeeService text;
    static AudioBean audio = new AudioBean();
    static List typed = new ArrayList();

    @BeforeAll
    static void startService()
        throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        mrf = new File(dir, "session.mrf");

        String[] args = { "-serverport", "" + port, "-portsearchlimit", "1", "-multimedia", mrf.getPath() };
        for (int i = 0; i < args.length; i++)
        {
            i = AttendeeService.processArguments(args, i);
            assertTrue(i >= 0, "the attendee service takes its arguments");
        }

        AttendeeService.setClient(new AttachableClient());
        ImageIcon icon = new ImageIcon(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB));
        SwingUtilities.invokeAndWait(() -> {
            SwingCaptureRepaintManager.getRepaintManager();
            frame = new JFrame("feed");
            JPanel panel = new JPanel();
            panel.setBackground(Color.RED);
            panel.setPreferredSize(new Dimension(40, 24));
            frame.setContentPane(panel);
            frame.pack();
            frame.setVisible(true);
        });
        AttendeeService.registerImageModule("Board", "board", frame.getContentPane(), icon, (byte) 0, (byte) 0);
        text = AttendeeService.registerTextModule("Chat", "chat", null, typed::add, icon, (byte) 0, (byte) 0);
        audio.setClient(new AttachableClient());
        AttendeeService.start();
    }

    @AfterAll
    static void stopService()
        throws Exception
    {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    /**
     * Reads packets until one with the given command arrives, answering ack requests.
     */
    static byte[] readUntil(DataInputStream in, Socket socket, byte command)
        throws Exception
    {
        while (true)
        {
            byte[] payload = new byte[in.readUnsignedShort() - 2];
            in.readFully(payload);
            if (payload[0] == AttendeeIOPacketUtils.REQUEST_ACK)
            {
                socket.getOutputStream().write(AttendeeIOPacketUtils.encodeIntCommand(AttendeeIOPacketUtils.ACK,
                    AttendeeIOPacketUtils.getAckNumber(payload)));
            }
            if (payload[0] == command)
            {
                return payload;
            }
        }
    }

    /** Reads the offered feeds until the named one is offered. */
    static void awaitFeed(DataInputStream in, Socket socket, String feed)
        throws Exception
    {
        while (!feed.equals(AttendeeIOPacketUtils.getFeedNameFromSubscription(
            readUntil(in, socket, AttendeeIOPacketUtils.ADD_FEED))))
        {
        }
    }

    @Test
    void thinClientGetsTilesAndText()
        throws Exception
    {
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            socket.setSoTimeout(20000);
            DataInputStream in = new DataInputStream(socket.getInputStream());

            awaitFeed(in, socket, "board");
            socket.getOutputStream().write(AttendeeIOPacketUtils.encodeIntCommand(AttendeeIOPacketUtils.BANDWIDTH, 8000000));
            socket.getOutputStream().write(AttendeeIOPacketUtils.encodeSubscription(AttendeeIOPacketUtils.SUBSCRIBE, "board"));
            socket.getOutputStream().write(AttendeeIOPacketUtils.encodeSubscription(AttendeeIOPacketUtils.SUBSCRIBE, "chat"));
            SwingUtilities.invokeAndWait(() -> frame.getContentPane().repaint());

            byte[] tile = readUntil(in, socket, AttendeeIOPacketUtils.IMAGE_DATA);
            assertTrue(tile.length > 15, "a tile carries its compressed pixels");
            // The tile shows the red panel, not a blank white capture.
            Inflater pixels = new Inflater();
            pixels.setInput(tile, 15, tile.length - 15);
            byte[] planes = new byte[1024];
            pixels.inflate(planes);
            assertEquals(0xFF, planes[256] & 0xFF, "red plane");
            assertEquals(0x00, planes[512] & 0xFF, "green plane");

            Thread.sleep(500);
            text.setText((short) 7, "hello thin client");
            byte[] line = readUntil(in, socket, AttendeeIOPacketUtils.TEXT_DATA);
            assertTrue(new String(line, "UTF-8").endsWith("hello thin client"));

            short chat = AttendeeService.getFeedIndex("chat");
            socket.getOutputStream().write(textInput(chat, "typed back"));
            long end = System.currentTimeMillis() + 10000;
            while (typed.isEmpty() && System.currentTimeMillis() < end)
            {
                Thread.sleep(50);
            }
            assertEquals(List.of("typed back"), typed);

            // A feed the thin client monitors tells it of new text.
            socket.getOutputStream().write(AttendeeIOPacketUtils.encodeFeedCommand(AttendeeIOPacketUtils.MONITOR_MODE, chat));
            Thread.sleep(300);
            text.setText((short) 7, "while monitored");
            byte[] activity = readUntil(in, socket, AttendeeIOPacketUtils.FEED_ACTIVITY);
            assertEquals(chat, AttendeeIOPacketUtils.getActivityFeedIndex(activity));
        }
    }

    @Test
    void thinClientGetsTheTalkersAudio()
        throws Exception
    {
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            socket.setSoTimeout(20000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            awaitFeed(in, socket, "Audio");
            socket.getOutputStream().write(AttendeeIOPacketUtils.encodeSubscription(AttendeeIOPacketUtils.SUBSCRIBE, "Audio"));
            Thread.sleep(500);

            ChannelDataEvent coded = ChannelDataEvent.getInstance(this, (short) 0, AudioProtocol.ECELP_DATA, new byte[] { 5, 6, 7 });
            audio.onReceive(ChannelDataEvent.getInstance(this, (short) 0, (short) 9, coded));

            byte[] packet = readUntil(in, socket, AttendeeIOPacketUtils.AUDIO_DATA);
            assertEquals(9, ((packet[3] & 0xff) << 8) | (packet[4] & 0xff), "the talker's address");
            assertEquals(List.of((byte) 5, (byte) 6, (byte) 7),
                List.of(packet[packet.length - 3], packet[packet.length - 2], packet[packet.length - 1]));
        }
    }

    /** Text a thin client types just before it hangs up still reaches the module. */
    @Test
    void lastTextBeforeHangingUpArrives()
        throws Exception
    {
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            socket.setSoTimeout(20000);
            awaitFeed(new DataInputStream(socket.getInputStream()), socket, "chat");
            Thread.sleep(300);
            socket.getOutputStream().write(textInput(AttendeeService.getFeedIndex("chat"), "last words"));
        }
        long end = System.currentTimeMillis() + 5000;
        while (!typed.contains("last words") && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertTrue(typed.remove("last words"), "the last text was handled");
    }

    static byte[] textInput(short feed, String s)
        throws Exception
    {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(b);
        d.writeShort(0);
        d.writeByte(AttendeeIOPacketUtils.TEXT_INPUT);
        d.writeShort(feed);
        d.writeUTF(s);
        byte[] p = b.toByteArray();
        p[1] = (byte) p.length;
        return p;
    }

    @Test
    void multimediaClientRecordsTheFeeds()
        throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        boolean found = false;
        while (!found && System.currentTimeMillis() < end)
        {
            // Text sent before the MRF client has subscribed reaches no one, so it is sent again.
            text.setText((short) 3, "recorded line");
            Thread.sleep(200);
            for (Iterator i = new MRFile(mrf.getPath()).readRecords().iterator(); i.hasNext();)
            {
                byte[] packet = ((MRFile.Record) i.next()).getPacket();
                found |= packet[0] == AttendeeIOPacketUtils.TEXT_DATA && new String(packet, "UTF-8").endsWith("recorded line");
            }
        }
        assertTrue(found, "the MRF file holds the text sent on the feed");
        assertEquals("session", new MRFile(mrf.getPath()).getHeader().getRecordingName());
    }
}
