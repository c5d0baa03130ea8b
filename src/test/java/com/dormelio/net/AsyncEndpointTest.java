package com.dormelio.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Reads and writes that cannot finish at once complete later on the selector
 * thread of net.nio.AsyncIOManager.
 */
@Timeout(30)
class AsyncEndpointTest
{
    private static SocketChannel[] pair() throws IOException
    {
        try (ServerSocketChannel ss = ServerSocketChannel.open())
        {
            ss.bind(new InetSocketAddress("127.0.0.1", 0));
            SocketChannel a = SocketChannel.open(ss.getLocalAddress());
            return new SocketChannel[] { a, ss.accept() };
        }
    }

    /** Collects completed requests. */
    private static class Done extends AsyncIOAdapter
    {
        BlockingQueue<AsyncIORequest> reads = new LinkedBlockingQueue<AsyncIORequest>();
        BlockingQueue<AsyncIORequest> writes = new LinkedBlockingQueue<AsyncIORequest>();

        public void readComplete(AsyncIORequest req)
        {
            reads.add(req);
        }

        public void writeComplete(AsyncIORequest req)
        {
            writes.add(req);
        }
    }

    @Test
    void largeTransfersCompleteLater() throws Exception
    {
        SocketChannel[] p = pair();
        AsyncEndpoint a = new AsyncEndpoint(p[0]);
        AsyncEndpoint b = new AsyncEndpoint(p[1]);
        byte[] data = new byte[8 << 20];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 13);
        Done done = new Done();

        // Far more than the socket buffers hold while nobody reads.
        assertFalse(a.beginWriteFully(data, 0, data.length, done));
        byte[] got = new byte[data.length];
        if (!b.beginReadFully(got, done))
            done.reads.take().finishRequest();
        AsyncIORequest w = done.writes.poll(20, TimeUnit.SECONDS);
        assertNotNull(w);
        w.finishRequest();
        assertArrayEquals(data, got);
        a.beginClose(null);
        b.beginClose(null);
    }

    @Test
    void idleAndClosedReadsFail() throws Exception
    {
        SocketChannel[] p = pair();
        AsyncEndpoint a = new AsyncEndpoint(p[0]);
        AsyncEndpoint b = new AsyncEndpoint(p[1]);
        Done done = new Done();

        b.setTimeout(300);
        assertFalse(b.beginReadFully(new byte[4], done));
        AsyncIORequest r = done.reads.poll(10, TimeUnit.SECONDS);
        assertNotNull(r);
        assertThrows(SocketTimeoutException.class, r::finishRequest);

        b.setTimeout(0);
        assertFalse(b.beginReadFully(new byte[4], done));
        a.beginClose(null);
        r = done.reads.poll(10, TimeUnit.SECONDS);
        assertNotNull(r);
        assertThrows(EOFException.class, r::finishRequest);
        b.beginClose(null);
    }
}
