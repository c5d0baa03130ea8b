package com.dormelio.groupware.audio.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.MessageListener;
import com.dormelio.jinx.TransmitStatusEvent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
}
