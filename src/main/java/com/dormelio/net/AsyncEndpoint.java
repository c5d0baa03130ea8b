package com.dormelio.net;

import com.dormelio.net.nio.AsyncIOState;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * One end of a connected TCP connection used without blocking: reads and
 * writes are started and finish either at once or later, on the I/O thread
 * of {@link com.dormelio.net.nio.AsyncIOManager}, through an
 * {@link AsyncIOListener}. One read and one write may be in progress at a
 * time.
 */
public class AsyncEndpoint
{
    private SocketChannel channel;
    private State state;
    private Object lock = new Object();
    private ByteBuffer readBuf = null;
    private AsyncIOListener readLst = null;
    private ByteBuffer writeBuf = null;
    private AsyncIOListener writeLst = null;
    private volatile boolean closed = false;

    /**
     * The selector registration of this endpoint.
     */
    private class State extends AsyncIOState
    {
        private Runnable readProc = new Runnable()
        {
            public void run()
            {
                continueRead();
            }
        };

        private Runnable writeProc = new Runnable()
        {
            public void run()
            {
                continueWrite();
            }
        };

        private Runnable timeoutProc = new Runnable()
        {
            public void run()
            {
                timeout();
            }
        };

        State(SocketChannel chnl) throws IOException
        {
            super(chnl);
        }

        public Runnable getReadProc()
        {
            return (readProc);
        }

        public Runnable getWriteProc()
        {
            return (writeProc);
        }

        public Runnable getTimeoutProc()
        {
            return (timeoutProc);
        }
    }

    /**
     * Takes over a connected channel, which is made non-blocking.
     */
    public AsyncEndpoint(SocketChannel chnl) throws IOException
    {
        channel = chnl;
        state = new State(chnl);
    }

    /**
     * Starts reading buf.length bytes into buf.
     *
     * @return true if all were read at once (lst is then not called), false
     * if lst will be called when the read finishes or fails.
     * @throws IOException if the read fails at once.
     */
    public boolean beginReadFully(byte[] buf, AsyncIOListener lst) throws IOException
    {
        ByteBuffer bb = ByteBuffer.wrap(buf);
        synchronized (lock)
        {
            if (closed)
                throw new IOException("Endpoint closed.");
            if (readBuf != null)
                throw new IllegalStateException("A read is already in progress.");
            if (fill(bb))
                return (true);
            readBuf = bb;
            readLst = lst;
        }
        state.addOp(SelectionKey.OP_READ);
        return (false);
    }

    /**
     * Starts writing len bytes of buf from off.
     *
     * @return true if all were written at once (lst is then not called),
     * false if lst will be called when the write finishes or fails.
     * @throws IOException if the write fails at once.
     */
    public boolean beginWriteFully(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException
    {
        ByteBuffer bb = ByteBuffer.wrap(buf, off, len);
        synchronized (lock)
        {
            if (closed)
                throw new IOException("Endpoint closed.");
            if (writeBuf != null)
                throw new IllegalStateException("A write is already in progress.");
            if (drain(bb))
                return (true);
            writeBuf = bb;
            writeLst = lst;
        }
        state.addOp(SelectionKey.OP_WRITE);
        return (false);
    }

    /**
     * Closes the connection at once. A read or write in progress fails; lst,
     * if given, is told through writeComplete once the endpoint is closed.
     */
    public void beginClose(AsyncIOListener lst)
    {
        closed = true;
        state.unregister();
        IOException err = null;
        try
        {
            channel.close();
        }
        catch (IOException iox)
        {
            err = iox;
        }
        fail(new IOException("Endpoint closed."));
        if (lst != null)
            lst.writeComplete(new AsyncIORequest(this, err));
    }

    public boolean isFullDuplex()
    {
        return (true);
    }

    /**
     * Sets the time (s) a close may linger to send the data left.
     */
    public void setLinger(int secs) throws IOException
    {
        channel.socket().setSoLinger(true, secs);
    }

    public void setTcpNoDelay(boolean on) throws IOException
    {
        channel.socket().setTcpNoDelay(on);
    }

    /**
     * Sets the time (ms) a read in progress may go without data before it
     * fails; 0 waits for ever.
     */
    public void setTimeout(int ms) throws IOException
    {
        state.setTimeout(ms);
    }

    /**
     * Returns the TLS cipher suite of the connection, or null: this endpoint
     * carries plain TCP.
     */
    public String getCipher()
    {
        return (null);
    }

    public InetAddress getInetAddress()
    {
        return (channel.socket().getInetAddress());
    }

    public String toString()
    {
        return ("AsyncEndpoint[" + channel + "]");
    }

    /**
     * Reads what is there; returns true when bb is full.
     */
    private boolean fill(ByteBuffer bb) throws IOException
    {
        while (bb.hasRemaining())
        {
            int n = channel.read(bb);
            if (n < 0)
                throw new EOFException("Connection closed by the far end.");
            if (n == 0)
                return (false);
        }
        return (true);
    }

    /**
     * Writes what can go; returns true when bb is empty.
     */
    private boolean drain(ByteBuffer bb) throws IOException
    {
        while (bb.hasRemaining())
        {
            if (channel.write(bb) == 0)
                return (false);
        }
        return (true);
    }

    private void continueRead()
    {
        AsyncIOListener lst;
        IOException err = null;
        synchronized (lock)
        {
            if (readBuf == null)
            {
                state.removeOp(SelectionKey.OP_READ);
                return;
            }
            try
            {
                if (!fill(readBuf))
                    return;
            }
            catch (IOException iox)
            {
                err = iox;
            }
            lst = readLst;
            readBuf = null;
            readLst = null;
        }
        state.removeOp(SelectionKey.OP_READ);
        lst.readComplete(new AsyncIORequest(this, err));
    }

    private void continueWrite()
    {
        AsyncIOListener lst;
        IOException err = null;
        synchronized (lock)
        {
            if (writeBuf == null)
            {
                state.removeOp(SelectionKey.OP_WRITE);
                return;
            }
            try
            {
                if (!drain(writeBuf))
                    return;
            }
            catch (IOException iox)
            {
                err = iox;
            }
            lst = writeLst;
            writeBuf = null;
            writeLst = null;
        }
        state.removeOp(SelectionKey.OP_WRITE);
        lst.writeComplete(new AsyncIORequest(this, err));
    }

    private void timeout()
    {
        AsyncIOListener lst;
        synchronized (lock)
        {
            if (readBuf == null)
                return;
            lst = readLst;
            readBuf = null;
            readLst = null;
        }
        state.removeOp(SelectionKey.OP_READ);
        lst.readComplete(new AsyncIORequest(this, new SocketTimeoutException("Read timed out.")));
    }

    /**
     * Fails the read and write in progress, if any.
     */
    private void fail(IOException iox)
    {
        AsyncIOListener rl;
        AsyncIOListener wl;
        synchronized (lock)
        {
            rl = readLst;
            wl = writeLst;
            readBuf = null;
            readLst = null;
            writeBuf = null;
            writeLst = null;
        }
        if (rl != null)
            rl.readComplete(new AsyncIORequest(this, iox));
        if (wl != null)
            wl.writeComplete(new AsyncIORequest(this, iox));
    }
}
