package com.dormelio.groupware.audio;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.DefaultProtocolResponder;

/**
 * This class is either a simple protocol acknowledgement responder or, when the local client is
 * not client 1, a delegate to a load test responder.
 */
public class AudioResponder extends DefaultProtocolResponder implements ChannelDataListener {
    /**
     * Default constructor loads the responder and its protocol.
     */
    public AudioResponder() {
        super(new AudioProtocol());
        setChannelDataListener(this);
    }

    public void join(Connection conn, String filter) {
        // Let the base class join before this class inspects the connection's clients.
        super.join(conn, filter);

        try{
            clients = conn.getClientList();
            // Client address 1 decides the mode. If the local client is 1, this runs as the
            // recorder. Otherwise it runs as a load-test simulation.
            ClientInfo outie = clients.get((short) 1);

            isRecorder = outie != null && outie.isMe();

            if (!isRecorder) {
                // Loaded by name at run time. A missing class, failed instantiation or failed cast
                // lands in the catch below.
                Class clazz = Class.forName("com.dormelio.groupware.audio.module.LoadTestResponder");
                testResponder = (LoadTestResponderInterface) clazz.newInstance();
                testResponder.setClientList(clients);
                testResponder.setChannels(channels);
            }
        } catch (Exception ex) {
            System.out.println("AudioResponder.join: Connection: " + conn + ", channel: " + filter + ", clients: " + clients);
            System.err.println("AudioResponder.join, cannot instantiate test responder");
            // Falling back to recorder mode means onChannelData never reaches the unset
            // testResponder.
            isRecorder = true;
        }
    }

    public void leave(String filter) {
        super.leave(filter);
    }

    /**
     * Handles audio channel data.
     * 
     * @param e the protocol message.
     */
    public void onChannelData(ChannelDataEvent e) {
        // In recorder mode, acknowledge status requests.

        if (isRecorder) {
            switch (e.getCommand()) {
            case AudioProtocol.STATUS_REQ: {
                // Replies on the first channel with STATUS_ACK from address 0 at priority 2. All
                // other commands are ignored in recorder mode.
                Channel chnl = (Channel) channels.get(0);
                ChannelDataEvent evt = ChannelDataEvent.getInstance(this, (short) 0, AudioProtocol.STATUS_ACK);

                chnl.onChannelData(evt, (byte) 2);
                break;
            }
            }
        }
        // Otherwise hand the event to the load test responder.

        else {
            testResponder.onChannelData(e);
        }
    }

    /** Client list of the connection. */
    private ClientList clients = null;

    /**
     * True for recorder use, otherwise false for load-test simulation.
     */
    private boolean isRecorder = true;

    /** Load test responder used when not in recorder mode. */
    private LoadTestResponderInterface testResponder = null;
}
