package com.dormelio.jinx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.gui.Find;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.net.EndpointCaller;
import com.dormelio.util.URLString;

import java.awt.Window;
import java.nio.file.Path;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.conference.ConferenceServer;
import stubs.proxy.TunnelProxy;

/**
 * As the client places its calls, a proxy that asks for a user and password
 * (jinx.proxyHost, jinx.proxyPort) makes the Dialer's PromptProxyAuthInfo ask the user, and a
 * TLS server whose certificate is not trusted makes the Dialer's PromptSSLTargetQuery ask.
 */
@Timeout(60)
class PromptedCallsTest
{
    @TempDir
    Path dir;

    private ConferenceServer server;
    private OnlineClient client = new OnlineClient();

    @BeforeEach
    void startServer()
    {
        server = new ConferenceServer(dir.toFile(), "Classroom");
    }

    @AfterEach
    void stop()
    {
        client.hangup();
        server.stop();
        System.clearProperty("jinx.proxyHost");
        System.clearProperty("jinx.proxyPort");
        EndpointCaller.setProxyAuthInfo(null);
    }

    private Caller call(String url, Caller[] callers) throws Exception
    {
        return client.call(new URLString(url), callers, -1, -1, null, new ClientAuthenticator()
        {
            public String getUserName()
            {
                return "alice";
            }

            public String getDisplayName()
            {
                return null;
            }

            public String respond(String challenge)
            {
                return null;
            }
        }, null);
    }

    @Test
    void proxyAsksTheUserForCredentials() throws Exception
    {
        int port = server.listen(0);
        TunnelProxy proxy = new TunnelProxy(0, "pat", "secret");
        proxy.start();
        System.setProperty("jinx.proxyHost", "127.0.0.1");
        System.setProperty("jinx.proxyPort", Integer.toString(proxy.getPort()));
        EndpointCaller.setProxyAuthInfo(null);

        new Thread(() -> answer(JPasswordField.class, () -> {
            Window w = SwingUtilities.getWindowAncestor(Find.showing(JPasswordField.class, p -> true));
            Find.in(w, JTextField.class, t -> !(t instanceof JPasswordField)).setText("pat");
            Find.in(w, JPasswordField.class, p -> true).setText("secret");
            Find.button(w, "OK").doClick();
        })).start();

        Caller c = call("jinx://127.0.0.1:" + port + "/Classroom", new Caller[] { new ProxyCaller("jinx") });
        assertTrue(c instanceof ProxyCaller);
        assertTrue(EndpointCaller.getProxyAuthInfo() instanceof PromptProxyAuthInfo);
        assertEquals(1, proxy.getTunnelCount());
        assertTrue(client.isConnected());
        proxy.close();
    }

    @Test
    void untrustedServerIsAcceptedByTheUser() throws Exception
    {
        int tls = server.listenSecure(0);
        new Thread(() -> answer(MultilineLabel.class, () -> {
            MultilineLabel text = Find.showing(MultilineLabel.class,
                l -> l.getText().startsWith("The certificate of the server 127.0.0.1 is not trusted."));
            Find.button(SwingUtilities.getWindowAncestor(text), "Yes").doClick();
        })).start();

        call("ssljinx://127.0.0.1:" + tls + "/Classroom", null);
        assertTrue(client.isConnected());
    }

    /**
     * Waits for a dialog holding a component of the given type, lets it settle (a JOptionPane
     * clears its value when shown) and answers it with the step on the event thread.
     */
    private static void answer(Class<?> type, Runnable step)
    {
        try
        {
            Find.waitFor(() -> Find.showing(type, c -> true) != null, 20000);
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(step);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
