package com.dormelio.groupware.audio.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.MessageListener;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The audio module joins the audio channel of the session, and its responder acknowledges a
 * status request.
 */
class AudioModuleTest
{
    /** A client whose channel is brought up by hand, keeping what it sends. */
    static class SessionClient extends Client
    {
        final BlockingQueue sent = new LinkedBlockingQueue();

        Channel up(String name) throws Exception
        {
            Channel chnl = findChannel(name);
            chnl.addMessageListener(new MessageListener() {
                public void onMessage(MessageEvent e) {
                    sent.add(e);
                }

                public void onTransmitStatus(TransmitStatusEvent e) {
                }
            });
            getChannelController(chnl).chnlUp((short) 2, (byte) 5);
            return chnl;
        }
    }

    @Test
    @Timeout(value = 30, unit = TimeUnit.SECONDS)
    void acknowledgesStatusRequest() throws Exception
    {
        SessionClient client = new SessionClient();
        AudioModule module = new AudioModule();
        module.configure(client, null);
        assertEquals("Audio", module.getModuleName());
        assertNotNull(module.getBean());

        Channel audio = client.up(AudioProtocol.CHANNEL);
        audio.onMessage(MessageEvent.getInstance(this, (short) 3, (short) 0, (short) 0, (byte) 2,
                (byte) 5, AudioProtocol.STATUS_REQ, new byte[0]));

        MessageEvent ack = (MessageEvent) client.sent.poll(10, TimeUnit.SECONDS);
        assertNotNull(ack);
        assertEquals(AudioProtocol.STATUS_ACK, ack.getCommand());
        assertEquals(0, ack.getDestinationAddress());

        module.unconfigure();
    }

    /**
     * The audio pane shows its state from the start; a status change shows the highest backlog,
     * and a malformed one is only logged, not reported as a fault of the program.
     */
    @Test
    @Timeout(value = 30, unit = TimeUnit.SECONDS)
    void showsTheBacklogAndLogsAMalformedReport() throws Exception
    {
        AudioBean bean = new AudioBean();
        JLabel label = (JLabel) bean.getComponent(0);
        assertEquals("Audio: no backlog", label.getText());

        bean.onReceive(ChannelDataEvent.getInstance(this, (short) 0, AudioProtocol.STATUS_CHANGED,
                new byte[] { 0, 2, 0, 3, AudioProtocol.SMALL_BACKLOG, 0, 4, AudioProtocol.LARGE_BACKLOG }));
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("Audio: large backlog", label.getText());

        List reported = new ArrayList();
        Debug.ExceptionListener listener = e -> reported.add(e);
        Debug.addExceptionListener(listener);
        try
        {
            bean.onReceive(ChannelDataEvent.getInstance(this, (short) 0, AudioProtocol.STATUS_CHANGED,
                    new byte[] { 0, 2, 0, 3, AudioProtocol.MEDIUM_BACKLOG }));
        }
        finally
        {
            Debug.removeExceptionListener(listener);
        }
        assertTrue(reported.isEmpty(), "a malformed report is not a fault of the program");
    }
}
