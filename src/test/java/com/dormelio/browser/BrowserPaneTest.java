package com.dormelio.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelio.gui.Find;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The browser pane chosen on Linux shows served pages and goes back and forward. */
class BrowserPaneTest
{
    private volatile String title;
    private volatile boolean backEnabled;
    private volatile boolean fwdEnabled;

    @Test
    @Timeout(60)
    void showsPagesAndGoesBackAndForward() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex ->
        {
            String name = ex.getRequestURI().getPath().substring(1);
            byte[] page = ("<html><head><title>Page " + name + "</title></head><body>" + name
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        JFrame frame = new JFrame();
        try
        {
            BrowserPane pane = new BrowserPane();
            final List<String> navigated = new CopyOnWriteArrayList<>();
            pane.addNavigationListener(new NavigationListener()
            {
                public void onNavigate(NavigationEvent e)
                {
                    navigated.add(e.getURL());
                }

                public void onStop()
                {
                }
            });
            pane.addUIListener(new UIListener()
            {
                public void setCurrentURL(String url)
                {
                }

                public void setPageTitle(String t)
                {
                    title = t;
                }

                public void setBackEnabled(boolean enabled)
                {
                    backEnabled = enabled;
                }

                public void setFwdEnabled(boolean enabled)
                {
                    fwdEnabled = enabled;
                }
            });
            SwingUtilities.invokeAndWait(() ->
            {
                frame.getContentPane().add(pane.getComponent());
                frame.setSize(400, 300);
                frame.setVisible(true);
            });

            pane.openURL(base + "one");
            assertTrue(Find.waitFor(() -> "Page one".equals(title), 10000), "first page");
            pane.openURL(base + "two");
            assertTrue(Find.waitFor(() -> "Page two".equals(title) && backEnabled, 10000), "second page");
            pane.goBack();
            assertTrue(Find.waitFor(() -> "Page one".equals(title) && fwdEnabled && !backEnabled, 10000), "back");
            pane.goForward();
            assertTrue(Find.waitFor(() -> "Page two".equals(title) && !fwdEnabled, 10000), "forward");
            assertEquals(List.of(base + "one", base + "two", base + "one", base + "two"), navigated);
        }
        finally
        {
            SwingUtilities.invokeAndWait(frame::dispose);
            server.stop(0);
        }
    }
}
