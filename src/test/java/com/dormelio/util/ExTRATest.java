package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.report.ReportServer;

class ExTRATest
{
    @TempDir
    File dir;

    /**
     * An exception escaping the event thread reaches ExTRA through DebugSwing (as VClass installs
     * it); Send puts the report with its trace to the server and shows the number it answers.
     */
    @Test
    @Timeout(60)
    void uncaughtExceptionIsSentAndNumberShown() throws Exception
    {
        ReportServer server = new ReportServer(0, new File(dir, "reports"));
        server.start();
        try
        {
            ExTRA.init(new URL(server.getURL()), "Test");
            ExTRA.setPreferencesDir(dir);
            Thread.setDefaultUncaughtExceptionHandler(new DebugSwing());
            EventQueue.invokeLater(() -> { throw new IllegalStateException("uncaught on the event thread"); });

            assertEquals("Thank you. Your problem report was sent as number 1.", send(awaitReport()));
            String report = new String(Files.readAllBytes(server.getReport(1).toPath()), "UTF-8");
            assertTrue(report.contains("java.lang.IllegalStateException: uncaught on the event thread"), report);
            assertTrue(report.contains("at com.dormelio.util.ExTRATest."), report);
        }
        finally
        {
            server.stop();
        }
    }

    /**
     * With no server listening, Send logs that it could not send and closes the report without
     * telling the user it was sent.
     */
    @Test
    @Timeout(60)
    void sendToServerNotListeningClosesReport() throws Exception
    {
        int port;
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        ExTRA.init(new URL("http://127.0.0.1:" + port + "/ExTRA/store"), "Test");
        ExTRA.setPreferencesDir(dir);
        Debug.exception(this, "test", new RuntimeException("no report server listening"), true);

        ExTRA extra = awaitReport();
        EventQueue.invokeLater(extra.sendBtn::doClick);
        while (extra.isVisible())
            Thread.sleep(50);
        assertTrue(String.join("\n", Debug.getHistory()).contains("Unable to send ExTRA report to http://127.0.0.1:" + port), "failure not logged");
    }

    private static ExTRA awaitReport() throws InterruptedException
    {
        while (true)
        {
            for (Frame f : Frame.getFrames())
                if (f instanceof ExTRA && f.isVisible())
                    return (ExTRA) f;
            Thread.sleep(50);
        }
    }

    /** Presses Send, closes the message that follows and gives back its text. */
    private static String send(ExTRA extra) throws Exception
    {
        EventQueue.invokeLater(extra.sendBtn::doClick);
        while (true)
        {
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getContentPane().getComponentCount() > 0
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
                {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    String text = String.valueOf(pane.getMessage());
                    EventQueue.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
                    return text;
                }
            }
            Thread.sleep(50);
        }
    }
}
