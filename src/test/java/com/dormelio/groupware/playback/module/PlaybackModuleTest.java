package com.dormelio.groupware.playback.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.gui.Find;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.client.ClientAuthenticator;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.util.URLString;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.conference.ConferenceServer;

/**
 * The session module named with "-session Playback" plays the recording named on the
 * command line, here one that the stand-in server wrote, and a file that is not a recording shows
 * VCRFile's own error.
 */
@Timeout(60)
class PlaybackModuleTest
{
    @TempDir
    File dir;

    private static OnlineClient join(int port, String user) throws Exception
    {
        OnlineClient c = new OnlineClient();
        c.call(new URLString("jinx://127.0.0.1:" + port + "/Classroom"), new ClientAuthenticator()
        {
            public String getUserName()
            {
                return user;
            }

            public String getDisplayName()
            {
                return null;
            }

            public String respond(String challenge)
            {
                return null;
            }
        });
        return c;
    }

    private static PlaybackModule start(String recording)
    {
        PlaybackModule m = new PlaybackModule();
        assertTrue(m.checkArgument(recording, Collections.emptyIterator()));
        m.configure();
        m.start();
        return m;
    }

    @Test
    void recordedSessionPlaysBack() throws Exception
    {
        ConferenceServer server = new ConferenceServer(dir, "Classroom");
        int port = server.listen(0);
        OnlineClient alice = join(port, "alice");
        OnlineClient bob = join(port, "bob");
        Find.waitFor(() -> alice.getClientList().get("bob") != null, 10000);
        bob.hangup();
        Find.waitFor(() -> alice.getClientList().get("bob") == null, 10000);
        alice.hangup();
        server.stop();
        File[] vcr = dir.listFiles((d, n) -> n.endsWith(".vcr"));
        assertEquals(1, vcr.length);

        PlaybackModule m = new PlaybackModule();
        assertTrue(m.getSessionClient().isPlayback());
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        m.getSessionClient().getClientList().addClientListener(new ClientListener()
        {
            public void onAddClient(ClientEvent e)
            {
                if (!e.isMe())
                    seen.add("+" + e.getName());
            }

            public void onRemoveClient(ClientEvent e)
            {
                seen.add("-" + e.getName());
            }
        });
        assertTrue(m.checkArgument(vcr[0].getPath(), Collections.emptyIterator()));
        m.configure();
        m.start();
        assertEquals("+alice", seen.take());
        assertEquals("+bob", seen.take());
        assertEquals("-bob", seen.take());
        m.stop();
    }

    @Test
    void otherFileShowsTheRecordingsOwnError() throws Exception
    {
        File notes = new File(dir, "notes.vcr");
        Files.writeString(notes.toPath(), "these are not the recordings you are looking for");
        start(notes.getPath());
        // VCRFile's own error, then the one of the connector that could not open it.
        for (String text : new String[] { "This file is not a recording, or its header is damaged.",
            "The recording cannot be opened." })
        {
            assertTrue(Find.waitFor(() -> Find.showing(MultilineLabel.class, l -> l.getText().contains(text)) != null,
                20000));
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(() -> Find.button(SwingUtilities.getWindowAncestor(
                Find.showing(MultilineLabel.class, l -> l.getText().contains(text))), "OK").doClick());
        }
    }
}
