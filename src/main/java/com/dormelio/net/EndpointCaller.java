package com.dormelio.net;

import com.dormelio.jinx.client.ProxyAuthInfo;
import com.dormelio.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

/**
 * Places the calls that give an {@link Endpoint}: a direct connection (the
 * JDK's SOCKS settings, socksProxyHost and socksProxyPort, apply to it), or a
 * tunnel through an HTTP proxy with the CONNECT method. A proxy that asks for
 * credentials (407) is answered with Basic credentials from the installed
 * {@link ProxyAuthInfo}.
 */
public class EndpointCaller
{
    /** The tunnel methods: the proxies of the "http" and "https" settings. */
    private static final String[] TUNNEL_METHODS = { "http", "https" };

    private static ProxyAuthInfo authInfo = null;

    private EndpointCaller()
    {
    }

    /**
     * Sets the source of proxy credentials; null answers no proxy challenge.
     */
    public static synchronized void setProxyAuthInfo(ProxyAuthInfo info)
    {
        authInfo = info;
    }

    public static synchronized ProxyAuthInfo getProxyAuthInfo()
    {
        return (authInfo);
    }

    /**
     * Connects to host:port, over a channel unless a SOCKS proxy is set.
     */
    public static Endpoint direct(String host, int port) throws IOException
    {
        if (port < 1 || port > 65535)
            throw new IOException("Invalid port " + port + " for " + host + ".");
        if (System.getProperty("socksProxyHost") != null)
            return (new Endpoint(new Socket(host, port)));
        InetSocketAddress addr = new InetSocketAddress(host, port);
        if (addr.isUnresolved())
            throw new UnknownHostException(host);
        return (new Endpoint(SocketChannel.open(addr).socket()));
    }

    /**
     * Returns true if tunnels can be made through proxies of the given kind.
     */
    public static boolean isTunnelMethodAvailable(String method)
    {
        for (int i = 0; i < TUNNEL_METHODS.length; i++)
        {
            if (TUNNEL_METHODS[i].equals(method))
                return (true);
        }
        return (false);
    }

    /**
     * Connects to host:port through the proxy at proxyHost:proxyPort with
     * CONNECT. With no proxy host the connection is direct.
     *
     * @param method  the name the proxy settings were found under (such as
     *                "jinx", "ssljinx", "http" or "https"); every tunnel uses
     *                CONNECT
     * @param opts    the proxy options (comma-separated), as set for the proxy;
     *                none changes the tunnel
     */
    public static Endpoint tunnel(String host, int port, String proxyHost, int proxyPort,
        String method, String opts) throws IOException
    {
        if (proxyHost == null)
            return (direct(host, port));
        if (proxyPort < 1 || proxyPort > 65535)
            throw new IOException("Invalid proxy port " + proxyPort + " for " + proxyHost + ".");

        String target = host + ":" + port;
        String credentials = null;
        int serial = -1;
        String realm = null;

        while (true)
        {
            Socket s = new Socket(proxyHost, proxyPort);
            boolean ok = false;
            try
            {
                OutputStream out = s.getOutputStream();
                StringBuffer req = new StringBuffer();
                req.append("CONNECT ").append(target).append(" HTTP/1.0\r\n");
                req.append("Host: ").append(target).append("\r\n");
                if (credentials != null)
                    req.append("Proxy-Authorization: Basic ").append(credentials).append("\r\n");
                req.append("\r\n");
                out.write(req.toString().getBytes("ISO-8859-1"));
                out.flush();

                InputStream in = s.getInputStream();
                String status = readLine(in);
                String[] f = status.split(" ", 3);
                if (f.length < 2 || !f[0].startsWith("HTTP/"))
                    throw new IOException("Bad reply from proxy " + proxyHost + ": " + status);
                int code;
                try
                {
                    code = Integer.parseInt(f[1]);
                }
                catch (NumberFormatException nfx)
                {
                    throw new IOException("Bad reply from proxy " + proxyHost + ": " + status);
                }

                String challenge = null;
                String line;
                while ((line = readLine(in)).length() > 0)
                {
                    if (line.regionMatches(true, 0, "Proxy-Authenticate:", 0, 19))
                        challenge = line.substring(19).trim();
                }

                if (code == 200)
                {
                    ok = true;
                    return (new Endpoint(s));
                }
                if (code != 407)
                    throw new IOException("Proxy " + proxyHost + " refused the tunnel to " + target + ": " + status);

                ProxyAuthInfo info = getProxyAuthInfo();
                if (info == null || challenge == null || !challenge.regionMatches(true, 0, "Basic", 0, 5))
                    throw new IOException("Proxy " + proxyHost + " requires authentication: " + status);
                realm = realmOf(challenge, proxyHost);
                String user = info.getUser(realm, serial);
                String pass = user == null ? null : info.getPass(realm, serial);
                int now = info.getSerialNo(realm);
                // No new credentials since the ones refused: give up.
                if (pass == null || (credentials != null && now == serial))
                    throw new IOException("Proxy " + proxyHost + " refused the credentials for " + realm + ".");
                serial = now;
                credentials = Base64.encode((user + ":" + pass).getBytes("ISO-8859-1"));
            }
            finally
            {
                if (!ok)
                    s.close();
            }
        }
    }

    /**
     * Returns the realm of a Basic challenge, or the proxy host if it names none.
     */
    private static String realmOf(String challenge, String dft)
    {
        int i = challenge.toLowerCase().indexOf("realm=");
        if (i < 0)
            return (dft);
        String r = challenge.substring(i + 6).trim();
        if (r.startsWith("\""))
        {
            int e = r.indexOf('"', 1);
            return (e < 0 ? r.substring(1) : r.substring(1, e));
        }
        int e = r.indexOf(',');
        return (e < 0 ? r : r.substring(0, e).trim());
    }

    /**
     * Reads one header line (without its end) a byte at a time, so that no
     * byte after the reply is taken from the stream.
     */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer buf = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n')
        {
            if (c < 0)
                throw new IOException("Proxy closed the connection.");
            if (c != '\r')
                buf.append((char) c);
        }
        return (buf.toString());
    }
}
