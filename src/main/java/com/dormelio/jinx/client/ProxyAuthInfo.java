package com.dormelio.jinx.client;

/**
 * The source of the user names and passwords a proxy asks for, one pair per
 * realm. Each new pair of a realm gets a higher serial number; a caller whose
 * pair (of serial n) was refused asks again with n to get a newer one, and
 * asks with a lower number to get the stored pair.
 *
 * @see com.dormelio.net.EndpointCaller#setProxyAuthInfo
 */
public interface ProxyAuthInfo
{
    /**
     * Returns the user name for the realm, newer than serial, or null if
     * there is none (the user cancelled).
     */
    public String getUser(String realm, int serial);

    /**
     * Returns the password for the realm, newer than serial, or null.
     */
    public String getPass(String realm, int serial);

    /**
     * Returns the serial number of the stored pair of the realm, or -1.
     */
    public int getSerialNo(String realm);
}
