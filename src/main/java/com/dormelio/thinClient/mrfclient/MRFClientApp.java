package com.dormelio.thinClient.mrfclient;

import com.dormelio.mediastream.MRFile;
import com.dormelio.thinClient.AttendeeIOPacketUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The thin client that records: it connects to an attendee service, subscribes to its feeds
 * (those that -feeds names by name or index, or all of them), answers the service's ack requests
 * and activity notices, and writes every packet it receives to an MRF file.
 * <p>
 * Arguments: -host H -port N -path FILE [-session NAME] [-date MS] [-feeds a,b,...] [-width W]
 * [-height H] [-bandwidth BITS_PER_SECOND].
 */
public class MRFClientApp implements Runnable
{
    public static final int DEFAULT_BANDWIDTH = 10000000;
    private static final int CONNECT_TRIES = 50;
    private static final long CONNECT_RETRY_MS = 100;

    private static MRFClientApp instance = null;

    private String host = "localhost";
    private int port = 0;
    private String path = null;
    private String session = null;
    private long date = System.currentTimeMillis();
    private Set feeds = new HashSet();
    private int width = 0;
    private int height = 0;
    private int bandwidth = DEFAULT_BANDWIDTH;

    private MRFile mrFile;
    private Socket socket = null;
    private OutputStream out = null;
    private Thread thread = null;
    private volatile boolean running = false;

    private MRFClientApp(String[] params)
    {
        for (int i = 0; i + 1 < params.length; i += 2)
        {
            String arg = params[i].toLowerCase();
            String value = params[i + 1];

            if (arg.equals("-host"))
                host = value;
            else if (arg.equals("-port"))
                port = Integer.parseInt(value);
            else if (arg.equals("-path"))
                path = value;
            else if (arg.equals("-session"))
                session = value;
            else if (arg.equals("-date"))
                date = Long.parseLong(value);
            else if (arg.equals("-width"))
                width = Integer.parseInt(value);
            else if (arg.equals("-height"))
                height = Integer.parseInt(value);
            else if (arg.equals("-bandwidth"))
                bandwidth = Integer.parseInt(value);
            else if (arg.equals("-feeds"))
            {
                StringTokenizer tokens = new StringTokenizer(value, ",");
                while (tokens.hasMoreTokens())
                    feeds.add(tokens.nextToken().trim().toLowerCase());
            }
            else
                throw new IllegalArgumentException("Unknown argument: " + params[i]);
        }

        if (path == null)
            throw new IllegalArgumentException("No -path given");
        mrFile = new MRFile(path);
        if (session == null)
            session = mrFile.getHeader().getRecordingName();
    }

    /**
     * Makes the client of the given arguments; it is the instance until the next call.
     */
    public static synchronized MRFClientApp getInstance(String[] params)
    {
        instance = new MRFClientApp(params);
        return (instance);
    }

    /**
     * Connects and records on a thread of its own.
     */
    public synchronized void start()
    {
        running = true;
        thread = new Thread(this, "MRFClientApp");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops recording and closes the connection and the file. The status is that of the
     * recording: 0 when it ended as asked.
     */
    public void exit(int status)
    {
        running = false;
        try
        {
            if (socket != null)
                socket.close();
        }
        catch (IOException ioe)
        {
        }
        try
        {
            if (thread != null && thread != Thread.currentThread())
                thread.join(5000);
            mrFile.close();
        }
        catch (Exception ex)
        {
            System.err.println("MRFClientApp: closing " + path + ": " + ex);
        }
        if (status != 0)
            System.err.println("MRFClientApp: recording ended with status " + status);
    }

    public void run()
    {
        try
        {
            mrFile.create(new MRFile.Header(session, date, width, height));
            connect();
            send(AttendeeIOPacketUtils.encodeIntCommand(AttendeeIOPacketUtils.BANDWIDTH, bandwidth));

            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

            while (running)
            {
                int length = in.readUnsignedShort();
                byte[] payload = new byte[length - 2];

                in.readFully(payload);
                mrFile.write(System.currentTimeMillis(), payload);
                answer(payload);
            }
        }
        catch (IOException ioe)
        {
            if (running)
                System.err.println("MRFClientApp: " + ioe);
        }
        finally
        {
            running = false;
            try
            {
                if (socket != null)
                    socket.close();
            }
            catch (IOException ioe)
            {
            }
            try
            {
                mrFile.close();
            }
            catch (IOException ioe)
            {
            }
        }
    }

    private void connect()
        throws IOException
    {
        for (int i = 1; ; i++)
        {
            try
            {
                socket = new Socket(host, port);
                out = socket.getOutputStream();
                return;
            }
            catch (IOException ioe)
            {
                if (i >= CONNECT_TRIES || !running)
                    throw ioe;
            }
            try
            {
                Thread.sleep(CONNECT_RETRY_MS);
            }
            catch (InterruptedException ie)
            {
                throw new IOException("interrupted");
            }
        }
    }

    /**
     * Answers what the service asks of a client: subscriptions to the feeds it offers, acks and
     * activity acknowledgements.
     */
    private void answer(byte[] payload)
        throws IOException
    {
        switch (AttendeeIOPacketUtils.getPacketCommand(payload))
        {
            case AttendeeIOPacketUtils.ADD_FEED:
                String feedName = AttendeeIOPacketUtils.getFeedNameFromSubscription(payload);
                // The feed index follows the name and the feed type.
                short feedIndex = ByteBuffer.wrap(payload).getShort(1 + 2 + (ByteBuffer.wrap(payload).getShort(1) & 0xFFFF) + 1);
                if (feeds.isEmpty() || feeds.contains(feedName.toLowerCase()) || feeds.contains("" + feedIndex))
                    send(AttendeeIOPacketUtils.encodeSubscription(AttendeeIOPacketUtils.SUBSCRIBE, feedName));
                break;
            case AttendeeIOPacketUtils.REQUEST_ACK:
                send(AttendeeIOPacketUtils.encodeIntCommand(AttendeeIOPacketUtils.ACK,
                    AttendeeIOPacketUtils.getAckNumber(payload)));
                break;
            case AttendeeIOPacketUtils.FEED_ACTIVITY:
                send(AttendeeIOPacketUtils.encodeFeedCommand(AttendeeIOPacketUtils.ACTIVITY_ACK,
                    AttendeeIOPacketUtils.getActivityFeedIndex(payload)));
                break;
            default:
                break;
        }
    }

    private synchronized void send(byte[] packet)
        throws IOException
    {
        out.write(packet);
        out.flush();
    }
}
