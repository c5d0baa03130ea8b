package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class SerializerThreadTest
{
    /**
     * SerializerThread.main runs its sync, async, stop and idle-timeout rounds to the end: items run
     * in order, a stopped thread refuses work, and an idle-stopped queue restarts for new work.
     */
    @Test
    @Timeout(120)
    void mainRunsToItsEnd() throws Exception
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream log = Debug.getLogStream();
        Debug.setLogStream(new PrintStream(buf, true, "UTF-8"));
        String out;
        try
        {
            SerializerThread.main(new String[0]);
            // The restart item is queued last; give it time to run.
            for (int i = 0; i < 50 && !buf.toString("UTF-8").contains("idle test restart item"); i++)
                Thread.sleep(100);
            out = buf.toString("UTF-8");
        }
        finally
        {
            Debug.setLogStream(log);
            UtilDebug.SERIALIZER_THREAD.setEnabled(false);
        }

        int pos = 0;
        for (int i = 1; i <= 10; i++)
        {
            pos = out.indexOf("Running sync: " + i, pos);
            assertTrue(pos >= 0, "sync " + i + " in order\n" + out);
        }
        pos = out.indexOf("Done sync.", pos);
        for (int i = 1; i <= 10; i++)
        {
            pos = out.indexOf("Running async: " + i, pos);
            assertTrue(pos >= 0, "async " + i + " in order\n" + out);
        }
        assertTrue(out.indexOf("Queue drained.", pos) > 0, out);
        assertTrue(out.contains("IllegalThreadStateException"), "stopped thread refuses work\n" + out);
        assertTrue(out.contains("Done stop."), out);
        assertTrue(out.contains("Stopped queue:"), "idle queue stopped\n" + out);
        assertTrue(out.contains("Done idle timeout."), out);
        assertTrue(out.contains("Running: idle test restart item."), out);
    }
}
