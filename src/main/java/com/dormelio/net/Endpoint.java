package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLSocket;

/**
 * One end of a connected stream connection: a TCP socket, or a TLS socket
 * layered over one (see {@link EndpointSecurity}).
 *
 * @see EndpointCaller
 */
public class Endpoint
{
    private Socket socket;

    /**
     * Wraps a connected socket.
     */
    public Endpoint(Socket s)
    {
        socket = s;
    }

    /**
     * Returns the socket under this endpoint.
     */
    Socket getSocket()
    {
        return (socket);
    }

    /**
     * Returns the channel of a plain TCP endpoint made over one, which an
     * {@link AsyncEndpoint} can take over, or null.
     */
    public SocketChannel getChannel()
    {
        return ((socket instanceof SSLSocket) ? null : socket.getChannel());
    }

    /**
     * Returns true: a stream connection carries data both ways at once.
     */
    public boolean isFullDuplex()
    {
        return (true);
    }

    public void setSoLinger(boolean on, int secs) throws IOException
    {
        socket.setSoLinger(on, secs);
    }

    public void setTcpNoDelay(boolean on) throws IOException
    {
        socket.setTcpNoDelay(on);
    }

    /**
     * Sets the time (ms) a read may wait before it fails; 0 waits for ever.
     */
    public void setSoTimeout(int ms) throws IOException
    {
        socket.setSoTimeout(ms);
    }

    public InputStream getInputStream() throws IOException
    {
        return (socket.getInputStream());
    }

    public OutputStream getOutputStream() throws IOException
    {
        return (socket.getOutputStream());
    }

    /**
     * Closes the connection, letting unsent data go out as the linger
     * setting allows.
     */
    public void close() throws IOException
    {
        socket.close();
    }

    /**
     * Closes the connection at once, dropping unsent data. Errors are ignored.
     */
    public void closeForce()
    {
        try
        {
            socket.setSoLinger(true, 0);
        }
        catch (IOException ignored)
        {
        }
        try
        {
            socket.close();
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Returns the address of the far end.
     */
    public InetAddress getInetAddress()
    {
        return (socket.getInetAddress());
    }

    /**
     * Returns the port of the far end.
     */
    public int getPort()
    {
        return (socket.getPort());
    }

    public String toString()
    {
        return ("Endpoint[" + socket + "]");
    }
}
