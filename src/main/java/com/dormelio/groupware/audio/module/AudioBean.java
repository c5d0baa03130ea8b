package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.AudioResponder;
import com.dormelio.groupware.audio.ReceiveListener;
import com.dormelio.groupware.audio.ReceiveQueue;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.io.DataInputStream;
import java.util.TooManyListenersException;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The bean of the audio module. The audio protocol joins the session through its
 * {@link AudioResponder}, which acknowledges status requests; everything received on the audio
 * channel then goes through a {@link ReceiveQueue}, in order per source, to this bean. The bean
 * reports the backlog levels of the talkers, and hands the talkers' audio and floor changes on to the
 * thin clients while the attendee service captures.
 */
public class AudioBean extends ApplicationBean implements ReceiveListener {
    private final I18n i18n = new I18n(this);

    private final JLabel statusLabel = new JLabel();

    /** Joins the audio channel and acknowledges status requests. */
    private AudioResponder responder = null;

    /** Queue of everything received on the audio channel, delivered to onReceive. */
    private ReceiveQueue recvQ = null;

    /** The audio feed of the thin clients; exists only while the attendee service captures. */
    private AttendeeService attendeeServer = null;

    /**
     * Creates the bean, showing that no backlog is reported yet.
     */
    public AudioBean() {
        setLayout(new BorderLayout());
        add(statusLabel, BorderLayout.CENTER);
        // Set at once, so the pane is laid out at the height of its text.
        statusLabel.setText(i18n.getString("AudioBean.backlog" + AudioProtocol.NO_BACKLOG));
    }

    /**
     * Joins the audio protocol on the client's session, leaving the previous one.
     * 
     * @param theClient the client, or null to leave.
     */
    public void setClient(Client theClient) {
        if (responder != null) {
            responder.leave(AudioProtocol.CHANNEL);
            responder = null;
        }
        if (recvQ != null) {
            recvQ.abort(false);
            recvQ = null;
        }

        super.setClient(theClient);

        if (theClient == null)
            return;

        final ReceiveQueue queue = new ReceiveQueue();
        try {
            queue.addReceiveListener(this);
        } catch (TooManyListenersException ex) {
            Debug.exception(this, "setClient", ex, true);
        }
        recvQ = queue;

        responder = new AudioResponder() {
            public void onChannelData(ChannelDataEvent e) {
                // The responder acknowledges status requests; the data then goes to the queue.
                super.onChannelData(e);
                queue.queueEvent(e);
            }
        };
        responder.join(theClient, AudioProtocol.CHANNEL);

        if (AttendeeService.isCapturingData() && attendeeServer == null) {
            attendeeServer = AttendeeService.registerAudioModule("Audio", "Audio",
                    i18n.getIcon("AudioBean.thinClientIcon"), (byte) 0, (byte) 0);
        }
    }

    /**
     * Receives the audio channel's data from the receive queue, in the order it arrived.
     * 
     * @param evt the received data.
     */
    public void onReceive(ChannelDataEvent evt) {
        byte command = evt.getCommand();

        if (command == AudioProtocol.STATUS_CHANGED) {
            reportBacklog(evt);
        } else if (command == AudioProtocol.FLOOR_GRANT || command == AudioProtocol.FLOOR_REVOKE) {
            // The floor messages name the talker first.
            if (attendeeServer != null && evt.size() >= 2) {
                try {
                    attendeeServer.sendAudioGrant(evt.read().readShort(),
                            command == AudioProtocol.FLOOR_GRANT);
                } catch (Exception ex) {
                    Debug.error(this, "onReceive", ex.toString());
                }
            }
        } else if (command > AudioProtocol.AUDIO_DATA) {
            if (attendeeServer != null)
                attendeeServer.sendAudio(evt.getSourceAddress(), evt.getContents());
            // Sampled audio. No codec or sound device is part of the client, so it is reported.
            if (AudioDebug.GENERAL.show())
                Debug.message(this, "onReceive", AudioProtocol.commandName(command) + " from "
                        + evt.getSourceAddress() + ": " + evt.size() + " bytes, "
                        + recvQ.getLongestStreamCount() + " packets queued");
        }
    }

    /**
     * Reports the backlog levels of a status change: each talker's level is logged and the
     * highest one is shown.
     * 
     * @param evt the status change, a talker count, then an address and a level per talker.
     */
    private void reportBacklog(ChannelDataEvent evt) {
        int highest = AudioProtocol.NO_BACKLOG;

        try {
            DataInputStream in = evt.read();
            short talkCnt = in.readShort();
            for (short i = 0; i < talkCnt; i++) {
                short addr = in.readShort();
                byte status = in.readByte();
                highest = Math.max(highest, status);

                if (AudioDebug.BACKLOG.show()) {
                    ClientInfo who = (clients != null) ? clients.get(addr) : null;
                    Debug.message(this, "reportBacklog", ((who != null) ? who.getDisplayName()
                            : String.valueOf(addr)) + ": " + AudioProtocol.decodeStatus(status));
                }
            }
            in.close();
        } catch (Exception ex) {
            // A malformed report from the network is logged, not reported as a fault.
            Debug.error(this, "reportBacklog", ex.toString());
        }

        showBacklog(highest);
    }

    /**
     * Shows a backlog level.
     * 
     * @param level one of the backlog levels of {@link AudioProtocol}.
     */
    private void showBacklog(int level) {
        final String text = i18n.getString("AudioBean.backlog" + level);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                statusLabel.setText(text);
            }
        });
    }
}
