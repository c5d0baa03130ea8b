package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS for endpoints. {@link #secureClient} layers a TLS client connection
 * over a connected endpoint (direct or tunnelled) and completes the
 * handshake; the server's certificate is taken whatever it is, and
 * {@link #verifyDestination} then checks that it is trusted by the platform
 * and names the host that was called, asking the user through an
 * {@link SSLTargetQuery} when it does not.
 */
public class EndpointSecurity
{
    private EndpointSecurity()
    {
    }

    /**
     * Returns the cipher suite of a TLS endpoint, or null if the endpoint is
     * not enciphered.
     */
    public static String getCipher(Endpoint ep)
    {
        Socket s = ep.getSocket();
        if (s instanceof SSLSocket)
            return (((SSLSocket) s).getSession().getCipherSuite());
        return (null);
    }

    /**
     * Layers a TLS client connection to host:port over ep and completes the
     * handshake.
     *
     * @return the secured endpoint.
     */
    public static Endpoint secureClient(Endpoint ep, String host, int port) throws IOException
    {
        SSLContext ctx;
        try
        {
            ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { new RecordingTrustManager() }, null);
        }
        catch (GeneralSecurityException gsx)
        {
            throw new IOException("TLS is not available: " + gsx);
        }
        SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(ep.getSocket(), host, port, true);
        s.setUseClientMode(true);
        s.startHandshake();
        return (new Endpoint(s));
    }

    /**
     * Checks that the server of a TLS endpoint has a certificate trusted by
     * the platform and made for host. If not, query is asked whether to go on.
     *
     * @throws IOException if the endpoint is not enciphered, or the server is
     * not verified and the query (or its absence) refuses it.
     */
    public static void verifyDestination(Endpoint ep, String host, SSLTargetQuery query) throws IOException
    {
        Socket s = ep.getSocket();
        if (!(s instanceof SSLSocket))
            throw new SSLPeerUnverifiedException("Connection to " + host + " is not enciphered.");

        Certificate[] certs = ((SSLSocket) s).getSession().getPeerCertificates();
        X509Certificate[] chain = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++)
            chain[i] = (X509Certificate) certs[i];

        boolean trusted = isTrusted(chain);
        boolean matches = chain.length > 0 && hostMatches(chain[0], host);
        if (trusted && matches)
            return;
        if (query != null && query.acceptTarget(host, chain, trusted, matches))
            return;
        throw new SSLPeerUnverifiedException("The server's certificate for " + host
            + (trusted ? "" : " is not trusted") + (trusted || matches ? "" : " and")
            + (matches ? "" : " does not name this host") + ".");
    }

    /**
     * Returns true if the platform's trust store trusts the chain.
     */
    private static boolean isTrusted(X509Certificate[] chain)
    {
        try
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] tms = tmf.getTrustManagers();
            for (int i = 0; i < tms.length; i++)
            {
                if (tms[i] instanceof X509TrustManager)
                {
                    ((X509TrustManager) tms[i]).checkServerTrusted(chain, "UNKNOWN");
                    return (true);
                }
            }
        }
        catch (Exception ex)
        {
            // Not trusted.
        }
        return (false);
    }

    /**
     * Returns true if the certificate names the host: a DNS or IP subject
     * alternative name, or else the common name; "*." matches one label.
     */
    static boolean hostMatches(X509Certificate cert, String host)
    {
        String h = host.toLowerCase(Locale.ROOT);
        boolean hasDns = false;
        try
        {
            Collection names = cert.getSubjectAlternativeNames();
            if (names != null)
            {
                for (Iterator i = names.iterator(); i.hasNext();)
                {
                    List n = (List) i.next();
                    int type = ((Integer) n.get(0)).intValue();
                    String v = String.valueOf(n.get(1));
                    if (type == 2)
                    {
                        hasDns = true;
                        if (nameMatches(v.toLowerCase(Locale.ROOT), h))
                            return (true);
                    }
                    else if (type == 7 && sameAddress(v, host))
                    {
                        return (true);
                    }
                }
            }
        }
        catch (CertificateParsingException cpx)
        {
            return (false);
        }
        if (hasDns)
            return (false);

        String dn = cert.getSubjectX500Principal().getName();
        String[] parts = dn.split(",");
        for (int i = 0; i < parts.length; i++)
        {
            String p = parts[i].trim();
            if (p.regionMatches(true, 0, "CN=", 0, 3))
                return (nameMatches(p.substring(3).toLowerCase(Locale.ROOT), h) || sameAddress(p.substring(3), host));
        }
        return (false);
    }

    private static boolean nameMatches(String pattern, String host)
    {
        if (pattern.startsWith("*."))
        {
            int dot = host.indexOf('.');
            return (dot > 0 && host.substring(dot).equals(pattern.substring(1)));
        }
        return (pattern.equals(host));
    }

    private static boolean sameAddress(String a, String b)
    {
        try
        {
            if (!Character.isDigit(a.charAt(0)) && a.indexOf(':') < 0)
                return (false);
            if (!Character.isDigit(b.charAt(0)) && b.indexOf(':') < 0)
                return (false);
            return (InetAddress.getByName(a).equals(InetAddress.getByName(b)));
        }
        catch (Exception ex)
        {
            return (false);
        }
    }

    /**
     * Takes any server chain, so that the handshake completes and
     * verifyDestination can decide with the user.
     */
    private static class RecordingTrustManager implements X509TrustManager
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            throw new CertificateException("Client certificates are not taken.");
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            if (chain == null || chain.length == 0)
                throw new CertificateException("The server sent no certificate.");
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return (new X509Certificate[0]);
        }
    }
}
