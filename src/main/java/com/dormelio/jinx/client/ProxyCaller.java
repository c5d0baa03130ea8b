package com.dormelio.jinx.client;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointSecurity;

import java.io.IOException;
import java.util.Properties;

/**
 * This class sets up a TCP tunnel through a proxy server. In the case of an
 * "ssljinx" connection, the tunneled connection is additionally secured.
 */

public class ProxyCaller extends DirectCaller {
  public static final int RESPONSE_TIMEOUT = 10000;

  private String proxyHost = null;
  private int proxyPort = -1;
  private String proxyPortStr = null;
  private String proxyOptions = null;

  /**
   * Create an endpoint caller for a proxy-based connection, taking the proxy
   * settings from the system properties for the given method.
   *
   * @param method either "jinx" or "ssljinx"
   */
  public ProxyCaller (String method) {

    this(method, null);
  }

  /**
   * Create an endpoint caller for a proxy-based connection, taking the proxy
   * settings from the system properties for the given method. If options is
   * null, the proxy options are also read from the system properties.
   *
   * @param method either "jinx" or "ssljinx"
   */
  public ProxyCaller (String method, String options) {

    this.method = method;
    Properties props = System.getProperties ();
    proxyHost = props.getProperty (method + ".proxyHost");
    proxyPortStr = props.getProperty (method + ".proxyPort");
    // Explicit options win over the "<method>.proxyOptions" property, for example
    // "ssljinx.proxyOptions".
    proxyOptions = options != null ? options :
        props.getProperty (method + ".proxyOptions");

    // A missing or non-numeric port property makes parseInt throw, which leaves proxyPort at -1.
    try {
      proxyPort = Integer.parseInt (proxyPortStr);
    } catch (Exception ignore) {}
  }

  /**
   * Create an endpoint caller for a proxy-based connection using the given
   * proxy host, port and options.
   *
   * @param method String
   * @param host String
   * @param port int
   * @param opts String
   */
  public ProxyCaller (String method, String host, int port, String opts) {

    this.method = method;
    proxyHost = host;
    // The string form is kept equal to the numeric port.
    proxyPortStr = Integer.toString (port);
    proxyOptions = opts;
    proxyPort = port;
  }

  /**
   * When run on a thread, this class attempts to establish a TCP tunnel
   * through the proxy server to the destination. When this process completes
   * successfully, the tunnel connection is available by calling
   * {@link #getEndpoint}. If an I/O error occurs, the endpoint is closed and
   * the failure is recorded.
   */
  public void run () {

    Endpoint ep = null;
    String why = null;
    try {
      ep = EndpointCaller.tunnel (host, port, proxyHost, proxyPort, method, proxyOptions);
      ep.setSoTimeout (RESPONSE_TIMEOUT); 

      // Securing is applied to the endpoint that is already tunneled, and the destination is
      // checked before the greeting is sent.
      if (url.getProtocol ().equals ("ssljinx")) {
        ep = EndpointSecurity.secureClient (ep, url.getHost (), url.getPort ());
        EndpointSecurity.verifyDestination (ep, url.getHost (), targetQuery);
      }

      sayHello (ep);
      finish (ep, null);
    } catch (IOException ex) {
      // Null here means the tunnel itself failed. Otherwise this closes the latest endpoint, which
      // is the secured one if wrapping succeeded.
      if (ep != null) {
        ep.closeForce ();
      }
      finish (ex);
    }
  }

  /**
   * Returns a string describing the target and the proxy it is reached through.
   *
   * @return String
   */
  public String getTarget () {

    // The order matters: with no target it gives "none", and with no proxy host it gives the
    // direct description.
    if (host == null) {
      return "none";
    } else if (proxyHost == null) {
      return super.getTarget ();
    } else {
      Integer iPort = new Integer (port);
      Integer pPort = new Integer (proxyPort);
      return i18n.getString ("ProxyCaller.target", method, host, iPort, proxyHost, pPort);
    }
  }

  /**
   * Returns a textual description of the caller's state
   *
   * @return String
   */
  public String toString () {

    String desc;

    // Holding the lock keeps the done flag, endpoint and reason consistent with each other.
    synchronized (getLock ()) {
      if (isDone ()) {
        if (getEndpoint () != null) {
          desc = i18n.getString ("ProxyCaller.successDesc", getTarget ());
        } else {
          desc = i18n.getString ("ProxyCaller.failedDesc", getTarget (), getReason ());
        }
      } else {
        desc = i18n.getString ("ProxyCaller.workingDesc", getTarget ());
      }
    }

    return desc;
  }
}
