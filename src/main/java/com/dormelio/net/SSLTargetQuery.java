package com.dormelio.net;

import java.security.cert.X509Certificate;

/**
 * Asks the user whether to go on with a TLS connection whose server
 * certificate is not trusted or was not made for the host that was called.
 *
 * @see EndpointSecurity#verifyDestination
 */
public interface SSLTargetQuery
{
    /**
     * @param host         the host that was called
     * @param chain        the server's certificate chain, server first
     * @param trusted      true if the chain is trusted by the platform
     * @param hostMatches  true if the certificate names the host
     * @return true to accept the server and go on.
     */
    public boolean acceptTarget(String host, X509Certificate[] chain, boolean trusted, boolean hostMatches);
}
