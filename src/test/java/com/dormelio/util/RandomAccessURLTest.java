package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

class RandomAccessURLTest
{
    private static final int SIZE = 200000;
    private static final int FIRST_PART = 100000;

    private static byte[] content()
    {
        byte[] data = new byte[SIZE];
        for (int i = 0; i < SIZE; i++)
            data[i] = (byte)(i % 251);
        return data;
    }

    /**
     * Data already downloaded can be read while the rest is still on its way; a read beyond it
     * waits until the data arrives; the listener hears the writes and the end.
     */
    @Test
    @Timeout(60)
    void readsWhileDownloading() throws Exception
    {
        final byte[] data = content();
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", ex ->
        {
            ex.sendResponseHeaders(200, SIZE);
            try (OutputStream out = ex.getResponseBody())
            {
                out.write(data, 0, FIRST_PART);
                out.flush();
                release.await(30, TimeUnit.SECONDS);
                out.write(data, FIRST_PART, SIZE - FIRST_PART);
            }
            catch (InterruptedException ix)
            {
                Thread.currentThread().interrupt();
            }
        });
        server.start();

        final AtomicLong written = new AtomicLong();
        final CountDownLatch done = new CountDownLatch(1);
        BufferFillListener listener = new BufferFillListener()
        {
            public void onBufferWrite(BufferFillEvent ev) { written.set(ev.getCurrentLength()); }
            public void onBufferReset(BufferFillEvent ev) { }
            public void onBufferDone(BufferFillEvent ev) { done.countDown(); }
        };

        RandomAccessURL rau = null;
        try
        {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin");
            rau = new RandomAccessURL(url, listener);
            assertEquals(SIZE, rau.length());
            assertEquals(SIZE, rau.getExpectedLength());

            byte[] head = new byte[1000];
            rau.readFully(head);
            assertArrayEquals(java.util.Arrays.copyOf(data, 1000), head);
            rau.seek(FIRST_PART - 4);
            assertEquals(((data[FIRST_PART - 4] & 0xff) << 24) | ((data[FIRST_PART - 3] & 0xff) << 16)
                | ((data[FIRST_PART - 2] & 0xff) << 8) | (data[FIRST_PART - 1] & 0xff), rau.readInt());
            assertFalse(rau.isFillComplete());
            assertEquals(FIRST_PART, rau.available());

            // A read past the downloaded part waits for the rest.
            final RandomAccessURL r = rau;
            final AtomicInteger late = new AtomicInteger(-1);
            Thread reader = new Thread(() ->
            {
                try
                {
                    r.seek(SIZE - 1);
                    late.set(r.readUnsignedByte());
                }
                catch (Exception ex)
                {
                    late.set(-2);
                }
            });
            reader.start();
            reader.join(500);
            assertTrue(reader.isAlive(), "read beyond the downloaded data must wait");

            release.countDown();
            reader.join(20000);
            assertEquals(data[SIZE - 1] & 0xff, late.get());
            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertEquals(SIZE, written.get());
            for (int i = 0; i < 50 && !rau.isFillComplete(); i++)
                Thread.sleep(100);
            assertTrue(rau.isFillComplete());
            assertFalse(rau.hasFillError());

            rau.seek(123456);
            assertEquals(data[123456], rau.readByte());
            File backing = rau.getBackingFile();
            rau.close();
            rau = null;
            assertFalse(backing.exists());
        }
        finally
        {
            release.countDown();
            if (rau != null)
                rau.close();
            server.stop(0);
        }
    }
}
