/*
 * STAND-IN for the conference server (see ConferenceServer): one conference. It keeps the roster,
 * the channels and the shared properties of the clients that have joined, with the project's own
 * Connection and ClientList at address 0, holds the video floor, and records the session from the
 * first client that joins to the last that leaves.
 */
package stubs.conference;

import com.dormelio.jinx.AuthResponse;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.Connector;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.jinx.JinxProtocolProp;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.jinx.PropertyChangeSet;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.net.Endpoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public class Session
{
    /** The address of the server; the roster, channels and properties come from it. */
    static final short SERVER = 0;
    /** The address the recording is made from; a playback client takes it (PlaybackConnector). */
    static final short RECORDER = 1;
    /** The first address given to a client. */
    static final short FIRST_CLIENT = 2;
    /** The name of the server in its own client list (a leading space: not shown). */
    static final String SERVER_NAME = " server";
    /** The highest channel number. */
    static final int MAX_CHANNELS = 127;
    /** The filmer indexes a video client tells apart (eight data commands each from 0x40). */
    static final int FILMER_SLOTS = 9;

    /** The bandwidth (bps) the server's transceivers use; the client's own limit applies too. */
    private static final int BANDWIDTH = 10000000;

    /** A receiver of the messages the server sends: a client or the recording. */
    interface Sink
    {
        short getAddress();

        /** Takes the message and disposes of it when done. */
        void deliver(MessageEvent msg);
    }

    /** Writes one control message's payload. */
    private interface Payload
    {
        void write(DataOutputStream str) throws IOException;
    }

    private final String name;
    private final File folder;
    private final String[] protocols;
    private final Object lock = new Object();

    private Host host;
    private Recorder recorder = null;
    private final TreeMap<Short, ClientPort> ports = new TreeMap<>();
    /** Channel names and their numbers, in the order they were defined. */
    private final LinkedHashMap<String, Byte> channels = new LinkedHashMap<>();
    /** The clients that have each channel up. */
    private final HashMap<Byte, TreeSet<Short>> members = new HashMap<>();
    /** The clients that watch who joins and leaves each channel. */
    private final HashMap<Byte, TreeSet<Short>> watchers = new HashMap<>();
    /** The clients that are told of new channels. */
    private final TreeSet<Short> channelWatchers = new TreeSet<>();
    /** The login names of the users made chair when they join. */
    private final HashSet<String> chairs = new HashSet<>();
    /** The video filmers by filmer index; SERVER where an index is free. */
    private final short[] filmers = new short[FILMER_SLOTS];
    /** The video acknowledgements each viewer still owes, in the order the data went to it. */
    private final HashMap<Short, ArrayDeque<Burst>> acksOwed = new HashMap<>();
    /** The burst of video data each filmer waits to have acknowledged. */
    private final HashMap<Short, Burst> bursts = new HashMap<>();

    /**
     * A filmer's burst of video data, and how many acknowledgements it still waits for: one from
     * each viewer it went to, and the server's own.
     */
    private static class Burst
    {
        final short filmer;
        int waiting = 1;

        Burst(short filmer)
        {
            this.filmer = filmer;
        }
    }

    Session(String name, File folder, String[] protocols)
    {
        this.name = name;
        this.folder = folder;
        this.protocols = protocols;
        host = new Host();
    }

    /**
     * Names the users who are made chair (ChairProtocol's chair and chairOfRecord properties)
     * when they join.
     */
    public void setChairs(Collection<String> users)
    {
        synchronized (lock)
        {
            chairs.clear();
            chairs.addAll(users);
        }
    }

    /**
     * Adds a client that has logged in: answers 201 with its address, starts its transceiver and
     * tells it and the others of each other. Returns the refusal to send instead, or null.
     */
    AuthResponse join(Socket s, String user, String disp)
        throws IOException
    {
        synchronized (lock)
        {
            if (host.getClientList().get(user) != null)
            {
                return new AuthResponse(AuthResponse.ALREADY_JOINED, user + " has already joined " + name + ".");
            }
            short addr = FIRST_CLIENT;
            while (ports.containsKey(addr))
            {
                addr++;
            }
            if (addr < FIRST_CLIENT)
            {
                return new AuthResponse(AuthResponse.USER_LIMIT_REACHED, name + " is full.");
            }
            disp = uniqueDisplayName(disp);
            ConferenceServer.writeLine(s.getOutputStream(),
                new AuthResponse(AuthResponse.ADDRESS, addr + " " + user));

            NetworkTransceiver tx = new NetworkTransceiver(null);
            ClientPort port = new ClientPort(this, addr, user, disp);
            port.setTransceiver(tx);
            try
            {
                tx.connect(new Endpoint(s), addr, user, BANDWIDTH, BANDWIDTH);
            }
            catch (JinxConnectionException ex)
            {
                throw new IOException(ex.toString());
            }
            port.addConnectionListener(port);
            ports.put(addr, port);
            if (recorder == null)
            {
                startRecording();
            }
            host.addClient(user, disp, addr);
            tx.enable();
            if (ports.get(addr) != port)
            {
                // The connection failed while it was enabled.
                return null;
            }

            host.sendPropertyDefs(addr);
            final ClientPort me = port;
            for (Sink to : sinks())
            {
                if (to == me)
                {
                    send(to, ControlProtocol.ADD_MEMBER, str -> writeMembers(str, ports.values()));
                }
                else
                {
                    send(to, ControlProtocol.ADD_MEMBER, str -> writeMembers(str, List.of(me)));
                }
            }
            host.sendProperties(addr);
            if (chairs.contains(user))
            {
                setChair(addr, true);
            }
            ConferenceServer.log(name + ": " + user + " (" + disp + ") joined at address " + addr);
            return null;
        }
    }

    /**
     * Drops a client whose connection has ended, and tells the others.
     */
    void leave(ClientPort port)
    {
        synchronized (lock)
        {
            short addr = port.getAddress();
            if (ports.get(addr) != port)
            {
                return;
            }
            ports.remove(addr);
            for (Byte id : members.keySet())
            {
                leaveChannel(addr, id);
            }
            for (TreeSet<Short> w : watchers.values())
            {
                w.remove(addr);
            }
            channelWatchers.remove(addr);
            setChair(addr, false);
            host.removeClient(addr);
            for (Sink to : sinks())
            {
                send(to, ControlProtocol.REMOVE_MEMBER, str -> str.writeShort(addr));
            }
            ConferenceServer.log(name + ": " + port.getName() + " (address " + addr + ") left");
            if (ports.isEmpty())
            {
                endSession();
            }
        }
    }

    /**
     * Hangs up every client and closes the recording.
     */
    void close()
    {
        List<ClientPort> all;
        synchronized (lock)
        {
            all = new ArrayList<>(ports.values());
        }
        for (ClientPort p : all)
        {
            p.disconnect();
            // A hangup the client had already begun is finished by its own reader thread.
            leave(p);
        }
    }

    /**
     * Handles a message from a client: a control message to the server, or data on a channel.
     * The message is disposed of.
     */
    void onClientMessage(ClientPort from, MessageEvent msg)
    {
        try
        {
            synchronized (lock)
            {
                if (ports.get(from.getAddress()) != from)
                {
                    return;
                }
                if (msg.getChannel() == 0)
                {
                    if (msg.getDestinationAddress() == SERVER)
                    {
                        control(from, msg);
                    }
                }
                else
                {
                    relay(from.getAddress(), msg);
                }
            }
        }
        finally
        {
            msg.dispose();
        }
    }

    /////////////////////////////////// Control ///////////////////////////////

    private void control(ClientPort from, MessageEvent msg)
    {
        short addr = from.getAddress();
        byte cmd = msg.getCommand();
        DataInputStream str = msg.read();
        try
        {
            switch (cmd)
            {
                case ControlProtocol.REQUEST_CHANNEL:
                    requestChannel(from, str.readUTF());
                    break;

                case ControlProtocol.CHANNEL_UP:
                    joinChannel(addr, str.readByte());
                    break;

                case ControlProtocol.RELEASE_CHANNEL:
                    leaveChannel(addr, str.readByte());
                    break;

                case ControlProtocol.WATCH_CHANNELS:
                    watchChannels(from, str.readBoolean());
                    break;

                case ControlProtocol.WATCH_CHANNEL:
                {
                    byte id = str.readByte();
                    watchChannel(from, id, str.readBoolean());
                    break;
                }

                case ControlProtocol.SET_PROPERTIES:
                    host.setProperties(addr, str);
                    str = null;
                    break;

                default:
                    ConferenceServer.log(name + ": ignored " + host.commandToString(cmd) + " from " + addr);
                    break;
            }
        }
        catch (Exception ex)
        {
            ConferenceServer.log(name + ": bad " + host.commandToString(cmd) + " from " + addr + ": " + ex);
        }
        finally
        {
            closeQuietly(str);
        }
    }

    /**
     * Gives the channel's number to the client that asks for it, defining the channel first if it
     * is new.
     */
    private void requestChannel(ClientPort from, String chnl)
    {
        Byte id = channels.get(chnl);
        if (id == null)
        {
            if (channels.size() >= MAX_CHANNELS)
            {
                send(from, ControlProtocol.ABORT_CHANNEL, str -> str.writeUTF(chnl));
                return;
            }
            id = (byte) (channels.size() + 1);
            channels.put(chnl, id);
            members.put(id, new TreeSet<>());
            watchers.put(id, new TreeSet<>());
            defineChannel(recorder, chnl, id);
            for (Short w : channelWatchers)
            {
                send(ports.get(w), ControlProtocol.NEW_CHANNEL, str -> {
                    str.writeByte(1);
                    str.writeUTF(chnl);
                });
            }
        }
        defineChannel(from, chnl, id);
    }

    private void defineChannel(Sink to, String chnl, byte id)
    {
        send(to, ControlProtocol.DEFINE_CHANNEL, str -> {
            str.writeUTF(chnl);
            str.writeByte(id);
        });
    }

    private void joinChannel(short addr, byte id)
    {
        TreeSet<Short> m = members.get(id);
        if (m != null && m.add(addr))
        {
            tellWatchers(ControlProtocol.JOIN_CHANNEL, id, addr);
            for (int i = 0; isVideo(id) && i < FILMER_SLOTS; i++)
            {
                if (filmers[i] != SERVER)
                {
                    sendVideo(ports.get(addr), VideoProtocol.FLOOR_GRANT, filmers[i], i);
                }
            }
        }
    }

    private void leaveChannel(short addr, byte id)
    {
        TreeSet<Short> m = members.get(id);
        if (m != null && m.remove(addr))
        {
            tellWatchers(ControlProtocol.LEAVE_CHANNEL, id, addr);
            if (isVideo(id))
            {
                revokeFloor(addr, m);
                ArrayDeque<Burst> owed = acksOwed.remove(addr);
                while (owed != null && !owed.isEmpty())
                {
                    acked(owed.poll());
                }
            }
        }
    }

    private void tellWatchers(byte cmd, byte id, short addr)
    {
        List<Sink> to = new ArrayList<>();
        for (Short w : watchers.get(id))
        {
            to.add(ports.get(w));
        }
        to.add(recorder);
        for (Sink s : to)
        {
            send(s, cmd, str -> writeChannelMembers(str, id, List.of(addr)));
        }
    }

    private void watchChannels(ClientPort from, boolean on)
    {
        if (!on)
        {
            channelWatchers.remove(from.getAddress());
            return;
        }
        channelWatchers.add(from.getAddress());
        if (!channels.isEmpty())
        {
            send(from, ControlProtocol.NEW_CHANNEL, str -> {
                str.writeByte(channels.size());
                for (String c : channels.keySet())
                {
                    str.writeUTF(c);
                }
            });
        }
    }

    private void watchChannel(ClientPort from, byte id, boolean on)
    {
        TreeSet<Short> w = watchers.get(id);
        if (w == null)
        {
            return;
        }
        if (!on)
        {
            w.remove(from.getAddress());
            return;
        }
        w.add(from.getAddress());
        TreeSet<Short> m = members.get(id);
        if (!m.isEmpty())
        {
            send(from, ControlProtocol.JOIN_CHANNEL, str -> writeChannelMembers(str, id, m));
        }
    }

    /////////////////////////////////// Data //////////////////////////////////

    /**
     * Passes data on a channel to the clients that have the channel up, with the sender's
     * address: to all of them (-1), to the others (-2, and 0: the server holds no data of its
     * own, so what is sent to it goes on to the others), or to one. The recording keeps what
     * goes to more than one.
     */
    private void relay(short from, MessageEvent msg)
    {
        TreeSet<Short> m = members.get(msg.getChannel());
        if (m == null || !m.contains(from))
        {
            return;
        }
        short to = msg.getDestinationAddress();
        if (to == SERVER && isVideo(msg.getChannel()))
        {
            video(from, msg, m);
        }
        else if (to <= SERVER)
        {
            for (Short a : m)
            {
                if (to == -1 || a != from)
                {
                    ports.get(a).deliver(copy(msg, from));
                }
            }
            if (recorder != null)
            {
                recorder.deliver(copy(msg, from));
            }
        }
        else if (m.contains(to))
        {
            ports.get(to).deliver(copy(msg, from));
        }
    }

    private MessageEvent copy(MessageEvent msg, short from)
    {
        return copy(msg, from, msg.getCommand());
    }

    private MessageEvent copy(MessageEvent msg, short from, byte cmd)
    {
        return MessageEvent.getInstance(this, from, msg.getDestinationAddress(), msg.getGroupID(),
            msg.getPriority(), msg.getChannel(), cmd, (ProtocolBuffer) msg.getContent().clone());
    }

    /////////////////////////////////// Video /////////////////////////////////

    private boolean isVideo(byte id)
    {
        Byte video = channels.get(VideoProtocol.CHANNEL);
        return video != null && video == id;
    }

    /**
     * Serves what a client sends to the server on the video channel. The server holds the floor:
     * it grants it, with a filmer index, while fewer than videoMaxTalkers film, and tells every
     * member (the requester too); else it answers with a revoke. A filmer's data goes to the
     * others with 8 times its index added to the command, and its burst is acknowledged to it
     * once every viewer has acknowledged it. Follow-me and the follow-me view go to the others.
     * The viewers' settings and main views need nothing here: every viewer gets all the data.
     */
    private void video(short from, MessageEvent msg, TreeSet<Short> m)
    {
        byte cmd = msg.getCommand();
        int idx = filmerIndex(from);
        if ((cmd & 0xff) >= VideoProtocol.DATA_CONTINUE)
        {
            if (idx >= 0)
            {
                relayVideoData(from, idx, msg, m);
            }
            return;
        }
        switch (cmd)
        {
            case VideoProtocol.FLOOR_REQUEST:
                int max = host.getClientList().getProperty(VideoProtocol.MAX_TALKERS_PROPERTY, 1);
                if (idx < 0 && filmerCount() < max)
                {
                    idx = filmerIndex(SERVER);
                    if (idx >= 0)
                    {
                        filmers[idx] = from;
                    }
                }
                if (idx < 0)
                {
                    sendVideo(ports.get(from), VideoProtocol.FLOOR_REVOKE, from, -1);
                    break;
                }
                for (Sink s : videoSinks(m, SERVER))
                {
                    sendVideo(s, VideoProtocol.FLOOR_GRANT, from, idx);
                }
                break;

            case VideoProtocol.FLOOR_RELEASE:
                if (!revokeFloor(from, m))
                {
                    sendVideo(ports.get(from), VideoProtocol.FLOOR_REVOKE, from, -1);
                }
                break;

            case VideoProtocol.VIDEO_DATA_ACK:
            {
                ArrayDeque<Burst> owed = acksOwed.get(from);
                if (owed != null && !owed.isEmpty())
                {
                    acked(owed.poll());
                }
                break;
            }

            case VideoProtocol.FOLLOW_ME:
                for (Sink s : videoSinks(m, from))
                {
                    sendVideo(s, VideoProtocol.FOLLOW_ME, from, -1);
                }
                break;

            case VideoProtocol.FOLLOW_ME_VIEW:
            {
                DataInputStream str = msg.read();
                try
                {
                    short who = str.readShort();
                    for (Sink s : videoSinks(m, from))
                    {
                        sendVideo(s, VideoProtocol.MAIN_VIEW, who, -1);
                    }
                }
                catch (IOException ex)
                {
                    ConferenceServer.log(name + ": bad follow-me view from " + from + ": " + ex);
                }
                finally
                {
                    closeQuietly(str);
                }
                break;
            }

            default:
                break;
        }
    }

    private void relayVideoData(short from, int idx, MessageEvent msg, TreeSet<Short> m)
    {
        byte cmd = (byte) (msg.getCommand() + 8 * idx);
        Burst burst = (cmd & VideoProtocol.DATA_ACK_REQUESTED) != 0 ? new Burst(from) : null;
        if (burst != null)
        {
            bursts.put(from, burst);
        }
        for (Short a : m)
        {
            if (a != from)
            {
                ports.get(a).deliver(copy(msg, from, cmd));
                if (burst != null)
                {
                    acksOwed.computeIfAbsent(a, k -> new ArrayDeque<>()).add(burst);
                    burst.waiting++;
                }
            }
        }
        if (recorder != null)
        {
            recorder.deliver(copy(msg, from, cmd));
        }
        if (burst != null)
        {
            // The server's own share of the burst: it has passed the data on.
            acked(burst);
        }
    }

    /**
     * Counts one acknowledgement of a burst; the last one goes to the filmer, if it still has
     * the floor and waits for that burst.
     */
    private void acked(Burst burst)
    {
        if (--burst.waiting == 0 && bursts.get(burst.filmer) == burst)
        {
            bursts.remove(burst.filmer);
            sendVideo(ports.get(burst.filmer), VideoProtocol.VIDEO_DATA_ACK, SERVER, -1);
        }
    }

    /**
     * Takes the floor from a filmer and tells the members m and the recording. Returns false if
     * it did not have the floor.
     */
    private boolean revokeFloor(short addr, TreeSet<Short> m)
    {
        int idx = filmerIndex(addr);
        if (idx < 0)
        {
            return false;
        }
        filmers[idx] = SERVER;
        bursts.remove(addr);
        for (Sink s : videoSinks(m, SERVER))
        {
            sendVideo(s, VideoProtocol.FLOOR_REVOKE, addr, -1);
        }
        return true;
    }

    private int filmerIndex(short addr)
    {
        for (int i = 0; i < FILMER_SLOTS; i++)
        {
            if (filmers[i] == addr)
            {
                return i;
            }
        }
        return -1;
    }

    private int filmerCount()
    {
        int n = 0;
        for (short f : filmers)
        {
            n += f != SERVER ? 1 : 0;
        }
        return n;
    }

    /**
     * Returns the members of the video channel but one (none: SERVER), then the recording.
     */
    private List<Sink> videoSinks(TreeSet<Short> m, short but)
    {
        List<Sink> to = new ArrayList<>();
        for (Short a : m)
        {
            if (a != but)
            {
                to.add(ports.get(a));
            }
        }
        if (recorder != null)
        {
            to.add(recorder);
        }
        return to;
    }

    /**
     * Sends a video command from the server: with a client's address (not if SERVER) and a
     * filmer index (not if below 0).
     */
    private void sendVideo(Sink to, byte cmd, short who, int idx)
    {
        send(to, channels.get(VideoProtocol.CHANNEL), cmd, str -> {
            if (who != SERVER)
            {
                str.writeShort(who);
            }
            if (idx >= 0)
            {
                str.writeByte(idx);
            }
        });
    }

    /**
     * Adds a client to the chair lists, or takes it off them, and tells every client.
     */
    private void setChair(short addr, boolean on)
    {
        ClientList list = host.getClientList();
        if (!list.isPropertyDefined(ChairProtocol.PROPERTY))
        {
            return;
        }
        PropertyChangeSet changes = new PropertyChangeSet(host, (short) -1);
        for (String prop : new String[] { ChairProtocol.PROPERTY, ChairProtocol.CHAIR_OF_RECORD })
        {
            short[] old = (short[]) list.getProperty(prop);
            TreeSet<Short> set = new TreeSet<>();
            for (short a : old)
            {
                set.add(a);
            }
            if (on ? set.add(addr) : set.remove(addr))
            {
                short[] neo = new short[set.size()];
                int i = 0;
                for (Short a : set)
                {
                    neo[i++] = a;
                }
                list.setProperty(changes, prop, neo);
            }
        }
        changes.commit();
    }

    ////////////////////////////////// Recording //////////////////////////////

    /**
     * Starts the recording of a session. The recording sees the session as a client at address
     * 1 named " recorder" would: the property definitions, itself on the roster, every channel as
     * it is defined, who joins it, and what is sent to more than one client.
     */
    private void startRecording()
    {
        try
        {
            recorder = new Recorder(RECORDER, folder, name);
        }
        catch (Exception ex)
        {
            ConferenceServer.log(name + ": cannot record: " + ex);
            return;
        }
        ConferenceServer.log(name + ": recording to " + recorder.getFile());
        host.sendPropertyDefs(RECORDER);
        send(recorder, ControlProtocol.ADD_MEMBER, str -> {
            str.writeInt(1);
            str.writeUTF(Recorder.USERNAME);
            str.writeUTF(Recorder.USERNAME);
            str.writeShort(RECORDER);
            str.writeShort(0);
        });
    }

    /**
     * Ends a session once its last client has left: the recording is closed, and the channels
     * and shared properties start afresh for the next session.
     */
    private void endSession()
    {
        if (recorder != null)
        {
            recorder.close();
            ConferenceServer.log(name + ": recording " + recorder.getFile() + " closed");
            recorder = null;
        }
        channels.clear();
        members.clear();
        watchers.clear();
        channelWatchers.clear();
        host = new Host();
    }

    /////////////////////////////////// Sending ///////////////////////////////

    /**
     * Returns every receiver: the clients, then the recording.
     */
    private List<Sink> sinks()
    {
        List<Sink> all = new ArrayList<>(ports.values());
        if (recorder != null)
        {
            all.add(recorder);
        }
        return all;
    }

    private Sink sink(short addr)
    {
        return addr == RECORDER ? recorder : ports.get(addr);
    }

    /**
     * Sends a control message from the server to one receiver (none if null).
     */
    private void send(Sink to, byte cmd, Payload payload)
    {
        send(to, (byte) 0, cmd, payload);
    }

    /**
     * Sends a message from the server on a channel to one receiver (none if null).
     */
    private void send(Sink to, byte chnl, byte cmd, Payload payload)
    {
        if (to == null)
        {
            return;
        }
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream str = buf.addPayload();
        try
        {
            payload.write(str);
            str.close();
        }
        catch (IOException ex)
        {
            ConferenceServer.log(name + ": cannot write " + host.commandToString(cmd) + ": " + ex);
            buf.dispose();
            return;
        }
        to.deliver(MessageEvent.getInstance(host, SERVER, to.getAddress(), (short) 0,
            ControlProtocol.PRIORITY, chnl, cmd, buf));
    }

    private static void writeMembers(DataOutputStream str, Collection<ClientPort> list)
        throws IOException
    {
        str.writeInt(list.size());
        for (ClientPort p : list)
        {
            str.writeUTF(p.getName());
            str.writeUTF(p.getDisplayName());
            str.writeShort(p.getAddress());
            str.writeShort(0);
        }
    }

    private static void writeChannelMembers(DataOutputStream str, byte id, Collection<Short> list)
        throws IOException
    {
        str.writeByte(id);
        str.writeShort(list.size());
        for (Short a : list)
        {
            str.writeShort(a);
        }
    }

    private String uniqueDisplayName(String disp)
    {
        String base = disp;
        int n = 1;
        boolean taken = true;
        while (taken)
        {
            taken = false;
            for (ClientPort p : ports.values())
            {
                if (p.getDisplayName().equals(disp))
                {
                    taken = true;
                    disp = base + " #" + ++n;
                    break;
                }
            }
        }
        return disp;
    }

    private static void closeQuietly(DataInputStream str)
    {
        if (str != null)
        {
            try
            {
                str.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    ///////////////////////////////// The server //////////////////////////////

    /**
     * The server's side of the session, at address 0: the project's Connection and ClientList do
     * the server's part of the shared properties (declaring them, sending their definitions and
     * values, and applying and passing on the changes clients ask for).
     */
    private class Host extends Connection
    {
        Host()
        {
            connector = new Switchboard();
            clientMgr.clientAdd(SERVER_NAME, null, SERVER, (short) 0);
            for (String cls : protocols)
            {
                declare(cls);
            }
        }

        /**
         * Declares the shared properties of a protocol, each with its default and controller.
         */
        private void declare(String cls)
        {
            JinxProtocol proto;
            try
            {
                Class<?> c = Class.forName(cls);
                try
                {
                    proto = (JinxProtocol) c.getConstructor().newInstance();
                }
                catch (NoSuchMethodException ex)
                {
                    proto = (JinxProtocol) c.getConstructor(boolean.class).newInstance(Boolean.FALSE);
                }
            }
            catch (Throwable t)
            {
                return;
            }
            for (Iterator i = proto.getProperties().iterator(); i.hasNext();)
            {
                JinxProtocolProp p = (JinxProtocolProp) i.next();
                if (clients.isPropertyDefined(p.getName()))
                {
                    continue;
                }
                clients.declareSharedProperty(p.getName(), p.getScope(), p.getDefault());
                if (p.getAccessController() != null)
                {
                    clients.setPropertyAccessController(p.getName(), p.getAccessController());
                }
            }
        }

        void addClient(String user, String disp, short addr)
        {
            clientMgr.clientAdd(user, disp, addr, (short) 0);
        }

        void removeClient(short addr)
        {
            clientMgr.clientRemove(addr);
        }

        void sendPropertyDefs(short to)
        {
            clientMgr.clientSendPropertyDefs(to);
        }

        void sendProperties(short to)
        {
            clientMgr.clientSendProperties(to);
        }

        /**
         * Applies the property changes a client asks for, as the access controllers allow, and
         * sends the changes made to every client.
         */
        void setProperties(short from, DataInputStream str)
            throws IOException
        {
            ObjectInputStream ostr = new ObjectInputStream(str);
            PropertyChangeSet changes = getPropertyChangeSet((short) -1);
            while (decodeProperty(changes, from, ostr))
            {
            }
            ostr.close();
            changes.commit();
        }

        protected void activateChannel(Channel chnl)
        {
        }

        protected void deactivateChannel(Channel chnl)
        {
        }

        public void onMessage(MessageEvent msg)
        {
        }

        public void onTransmitStatus(TransmitStatusEvent event)
        {
        }

        public void connectionStatusChanged(ConnectionEvent event)
        {
        }
    }

    /**
     * The connector of the server's Connection: it hands what the server sends to the clients
     * and the recording, by the message's destination (-1 and -2: all of them).
     */
    private class Switchboard extends Connector
    {
        private final long start = System.currentTimeMillis();

        public String getName()
        {
            return SERVER_NAME;
        }

        public short getAddress()
        {
            return SERVER;
        }

        public short getGroupID()
        {
            return 0;
        }

        public void setGroupID(short id)
        {
        }

        public void disconnect()
        {
        }

        public long getConnectedMillis()
        {
            return System.currentTimeMillis() - start;
        }

        public boolean isEnabled()
        {
            return true;
        }

        public void onMessage(MessageEvent msg)
        {
            try
            {
                short to = msg.getDestinationAddress();
                if (to < 0)
                {
                    for (Sink s : sinks())
                    {
                        s.deliver(copy(msg, SERVER));
                    }
                }
                else
                {
                    Sink s = sink(to);
                    if (s != null)
                    {
                        s.deliver(copy(msg, SERVER));
                    }
                }
            }
            finally
            {
                msg.dispose();
            }
        }

        public void onTransmitStatus(TransmitStatusEvent event)
        {
        }
    }
}
