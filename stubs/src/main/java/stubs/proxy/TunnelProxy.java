/*
 * STAND-IN for an HTTP proxy, a host that can't be had on this machine. It serves CONNECT
 * requests on 127.0.0.1: when it was started with a user and password, a request without the
 * right Basic credentials gets "407 Proxy Authentication Required" with a realm; otherwise it
 * connects to the target and relays bytes both ways until either side closes.
 *
 * Start: java -cp target/vclass.jar stubs.proxy.TunnelProxy [port [user password]]
 * (port 0 or none: a free port, printed at start.)
 */
package stubs.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class TunnelProxy implements Runnable
{
    public static final String REALM = "stand-in proxy";

    private final ServerSocket server;
    private final String credentials;
    private int tunnels = 0;

    /**
     * @param user the user a client must give, or null to ask for none.
     */
    public TunnelProxy(int port, String user, String password)
        throws IOException
    {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        credentials = (user == null) ? null
            : Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /**
     * Gets the number of tunnels opened so far.
     */
    public synchronized int getTunnelCount()
    {
        return tunnels;
    }

    public void start()
    {
        Thread t = new Thread(this, "TunnelProxy");
        t.setDaemon(true);
        t.start();
    }

    public void close()
        throws IOException
    {
        server.close();
    }

    public void run()
    {
        while (!server.isClosed())
        {
            try
            {
                Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "TunnelProxy client");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException ioe)
            {
                return;
            }
        }
    }

    private void serve(Socket client)
    {
        try
        {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] head = readHead(in).split("\r\n");
            String[] request = head[0].split(" ");

            if (request.length < 3 || !request[0].equalsIgnoreCase("CONNECT"))
            {
                reply(out, "405 Method Not Allowed", null);
                client.close();
                return;
            }
            if (credentials != null && !hasCredentials(head))
            {
                reply(out, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"" + REALM + "\"");
                client.close();
                return;
            }

            int colon = request[1].lastIndexOf(':');
            Socket target;
            try
            {
                target = new Socket(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)));
            }
            catch (IOException | RuntimeException ex)
            {
                reply(out, "502 Bad Gateway", null);
                client.close();
                return;
            }
            synchronized (this)
            {
                tunnels++;
            }
            reply(out, "200 Connection established", null);
            relay(target.getInputStream(), out, client, target);
            relay(in, target.getOutputStream(), target, client);
        }
        catch (IOException ioe)
        {
            try
            {
                client.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    private boolean hasCredentials(String[] head)
    {
        for (int i = 1; i < head.length; i++)
        {
            String line = head[i];
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Proxy-Authorization"))
            {
                String value = line.substring(colon + 1).trim();
                if (value.regionMatches(true, 0, "Basic ", 0, 6) && value.substring(6).trim().equals(credentials))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the request line and headers, up to the blank line that ends them.
     */
    private static String readHead(InputStream in)
        throws IOException
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        byte[] end = { '\r', '\n', '\r', '\n' };

        while (matched < 4)
        {
            int b = in.read();
            if (b < 0)
            {
                throw new IOException("request ended early");
            }
            head.write(b);
            matched = (b == end[matched]) ? matched + 1 : ((b == '\r') ? 1 : 0);
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static void reply(OutputStream out, String status, String header)
        throws IOException
    {
        String text = "HTTP/1.0 " + status + "\r\n" + (header != null ? header + "\r\n" : "") + "\r\n";
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * Copies from one side to the other on a thread of its own, closing both when either ends.
     */
    private static void relay(InputStream from, OutputStream to, Socket a, Socket b)
    {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try
            {
                for (int n; (n = from.read(buffer)) >= 0;)
                {
                    to.write(buffer, 0, n);
                    to.flush();
                }
            }
            catch (IOException ignored)
            {
            }
            try
            {
                a.close();
                b.close();
            }
            catch (IOException ignored)
            {
            }
        }, "TunnelProxy relay");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args)
        throws IOException
    {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 0;
        TunnelProxy proxy = (args.length > 2) ? new TunnelProxy(port, args[1], args[2]) : new TunnelProxy(port, null, null);

        System.out.println("HTTP proxy stand-in on 127.0.0.1:" + proxy.getPort()
            + ((args.length > 2) ? " (asks for user " + args[1] + ")" : " (asks for no credentials)"));
        proxy.run();
    }
}
