package com.dormelio.util;

import com.dormelio.net.EndpointCaller;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Utility class for dealing with outgoing proxies.
 *
 * @see EndpointCaller
 */
public class ProxyUtils
{
    /** Possible proxy type - inherit from the browser or other wrapper */
    public static final String INHERIT = "inherit";

    /** Possible proxy type - no proxy (direct internet connection) */
    public static final String DIRECT = "direct";

    /** Possible proxy type - SOCKS proxy */
    public static final String SOCKS = "socks";

    /** Possible proxy type - HTTPS proxy */
    public static final String HTTPS = "https";

    /** Possible proxy type - HTTP proxy */
    public static final String HTTP = "http";

    /** Name used for proxy host if user did not provide one */
    public static final String DEFAULT_HOST = "proxy";

    /** Port used for SOCKS proxy if user did not provide one */
    public static final int SOCKS_PORT = 1080;

    /** Port used for HTTPS proxy if user did not provide one */
    public static final int HTTPS_PORT = 8080;

    /** Port used for HTTP proxy if user did not provide one */
    public static final int HTTP_PORT = 8080;

    /** Internal system property name for SOCKS proxy host */
    public static final String SOCKS_HOST_PROP = "socksProxyHost";

    /** Internal system property name for SOCKS proxy port */
    public static final String SOCKS_PORT_PROP = "socksProxyPort";

    /** Internal system property name for HTTPS proxy host */
    public static final String HTTPS_HOST_PROP = "https.proxyHost";

    /** Internal system property name for HTTPS proxy port */
    public static final String HTTPS_PORT_PROP = "https.proxyPort";

    /** Internal system property name for HTTPS proxy options */
    public static final String HTTPS_OPTS_PROP = "https.proxyOptions";

    /** Internal system property name for HTTP proxy host */
    public static final String HTTP_HOST_PROP = "http.proxyHost";

    /** Internal system property name for HTTP proxy port */
    public static final String HTTP_PORT_PROP = "http.proxyPort";

    /** Internal system property name for HTTP proxy options */
    public static final String HTTP_OPTS_PROP = "http.proxyOptions";

    /** Internal system property name for HTTP proxy host */
    public static final String OLD_HOST_PROP = "proxyHost";

    /** Internal system property name for HTTP proxy port */
    public static final String OLD_PORT_PROP = "proxyPort";

    /** Internal flag (set to "true") to indicate HTTP proxy enabled */
    public static final String OLD_SET_PROP = "proxySet";

    /** Internal system property name for host used for SOCKS */
    public static final String FW_HOST_PROP = "firewallHost";

    /** Internal system property name for port used for SOCKS */
    public static final String FW_PORT_PROP = "firewallPort";

    /** Internal flag (set to "true") to indicate SOCKS proxy in use */
    public static final String FW_SET_PROP = "firewallSet";

    /** Property-based flag marking that the proxy settings were overridden */
    public static final String OVERRIDE_PROP = "proxyOverride";

    /**
     * Array of all of the internal proxy system property names for use with
     * System.getProperties() and its proxies.
     */
    private static final String [] PROXY_PROPS = {HTTPS_HOST_PROP,
        HTTPS_PORT_PROP, HTTPS_OPTS_PROP,
        HTTP_HOST_PROP, HTTP_PORT_PROP, HTTP_OPTS_PROP,
        SOCKS_HOST_PROP, SOCKS_PORT_PROP, OLD_HOST_PROP, OLD_PORT_PROP,
        OLD_SET_PROP, FW_HOST_PROP, FW_PORT_PROP, FW_SET_PROP};

    /** Prefix used to save off current settings */
    private static final String SAVE_PREFIX = "ProxyDialog.save.";

    /** Flag to know whether we've already saved off proxy settings */
    private static boolean saved = false;

    /** Static class no instantiation. */
    private ProxyUtils() {}

    /**
     * Determine the current proxy type (one of {@link #DIRECT}, {@link #HTTPS}
     * {@link #HTTP}, or {@link #SOCKS}, sniffing over all appropriate proxy
     * configuration settings.  This call will automatically call
     * {@link #setSaved()} to prepare for later calls to {@link #applyProxy }
     * to alter the settings, but it will not alter the current proxy settings.
     *
     * @return the proxy type being used.
     */
    public static String getCurrentProxyType()
    {
        Properties props = System.getProperties();
        String result;

        // The snapshot is taken before anything is read, so later applyProxy calls can restore the
        // settings in effect now. On a 1.1 JRE it also copies the old property names to the
        // standard ones before the checks below. SOCKS wins when several types are set, and HTTPS
        // or HTTP only count when EndpointCaller can tunnel through them.
        setSaved();

        // Check host/port combinations:
        if (props.getProperty(SOCKS_HOST_PROP) != null
            && props.getProperty(SOCKS_PORT_PROP) != null)
        {
            result = SOCKS;
        }
        else if (
            props.getProperty(HTTPS_HOST_PROP) != null
            && props.getProperty(HTTPS_PORT_PROP) != null
            && EndpointCaller.isTunnelMethodAvailable(HTTPS))
        {
            result = HTTPS;
        }
        else if (
            props.getProperty(HTTP_HOST_PROP) != null
            && props.getProperty(HTTP_PORT_PROP) != null
            && EndpointCaller.isTunnelMethodAvailable(HTTP))
        {
            result = HTTP;
        }
        else if (
            props.getProperty(HTTP_OPTS_PROP) != null
            && EndpointCaller.isTunnelMethodAvailable(HTTP))
        {
            // Options without a host come from the route=direct case in applyProxy, which stores
            // the options but leaves host and port unset; that state still reports HTTP.
            result = HTTP;
        }
        else
        {
            result = DIRECT; // No proxy!
        }

        return result;
    }

    /**
     * Help the code decide whether the user wanted to override the normal
     * assumed proxy settings with an application specific setting.
     */
    public static boolean isOverride()
    {
        // A missing property reads as "false", so the override is off until clearProps runs; the
        // match ignores case.
        String override = System.getProperty(OVERRIDE_PROP, "false");
        return override.equalsIgnoreCase("true");
    }

    /**
     * Save off the current proxy settings so they can be restored if the user's
     * currently selected proxy doesn't work to permit lesser impact on other
     * proxies and non tunneled connections.  Does nothing if the settings have
     * already been saved.
     */
    public static void setSaved()
    {
        Properties props = System.getProperties();

        // The flag is static, so the snapshot is taken once per VM and later changes by applyProxy
        // never overwrite it. A missing java.version is treated as a 1.1 JRE.
        if (!saved)
        {
            // 1.1.* JREs use their own property names instead of the
            // standard ones, so copy those over to the standard names.
            if (System.getProperty("java.version", "1.1.8").startsWith("1.1."))
            {
                // Does it look like we've got a proxy?
                if (props.getProperty(OLD_SET_PROP, "false")
                    .equalsIgnoreCase("true"))
                {
                    // The old pair is only used when proxySet is "true" and both host and port are
                    // present; a half-set pair is ignored.
                    String host = props.getProperty(OLD_HOST_PROP);
                    String port = props.getProperty(OLD_PORT_PROP);

                    // Yes.  Use it for both HTTP and HTTPS.
                    if (host != null && port != null)
                    {
                        props.put(HTTP_HOST_PROP, host);
                        props.put(HTTP_PORT_PROP, port);
                        props.put(HTTPS_HOST_PROP, host);
                        props.put(HTTPS_PORT_PROP, port);
                    }
                }

                // Does the user have a firewall host?
                if (props.getProperty(FW_SET_PROP, "false")
                    .equalsIgnoreCase("true"))
                {
                    // Yes, set it as the SOCKS host instead
                    String host = props.getProperty(FW_HOST_PROP);
                    String port = props.getProperty(FW_PORT_PROP);

                    // As above, the firewall pair is copied only when both host and port are set.
                    if (host != null && port != null)
                    {
                        props.put(SOCKS_HOST_PROP, host);
                        props.put(SOCKS_PORT_PROP, port);
                    }
                }
            }

            // Now save off all properties if they're not null.
            for (int i=0 ; i < PROXY_PROPS.length ; i++)
            {
                String value = props.getProperty(PROXY_PROPS[i]);

                if (value != null)
                {
                    // Copies live in the system properties under SAVE_PREFIX, e.g. http.proxyHost
                    // is saved as ProxyDialog.save.http.proxyHost. An unset property gets no copy,
                    // which applySaved treats as "remove".
                    props.put(SAVE_PREFIX + PROXY_PROPS[i], value);
                }
            }

            // Only saved once.
            saved = true;
        }
    }

    /**
     * Return the default proxy settings based on the environment settings
     * saved by setSaved().  Returns the first proxy type found in preference
     * order: HTTPS, SOCKS, HTTP.
     */
    public static String getSaved()
    {
        Properties props = System.getProperties();
        String result;
        String host;
        String port;

        setSaved();

        // Check in order of 'it will work for requests through it'.
        host = props.getProperty(SAVE_PREFIX + HTTPS_HOST_PROP);
        port = props.getProperty(SAVE_PREFIX + HTTPS_PORT_PROP);

        // HTTPS is preferred here, ahead of SOCKS, while getCurrentProxyType checks SOCKS first.
        if (host != null)
        {
            result = HTTPS + "://" + host
                + (port == null ? "" : (":" + port));
        }
        else
        {
            host = props.getProperty(SAVE_PREFIX + SOCKS_HOST_PROP);
            port = props.getProperty(SAVE_PREFIX + SOCKS_PORT_PROP);

            if (host != null)
            {
                result = SOCKS + "://" + host
                    + (port == null ? "" : (":" + port));
            }
            else
            {
                host = props.getProperty(SAVE_PREFIX + HTTP_HOST_PROP);
                port = props.getProperty(SAVE_PREFIX + HTTP_PORT_PROP);

                if (host != null)
                {
                    result = HTTP + "://" + host
                        + (port == null ? "" : (":" + port));
                }
                else
                {
                    // No proxy!
                    result = DIRECT;
                }
            }
        }

        return result;
    }

    /**
     * Apply the saved (local JRE environment) proxy settings saved by
     * setSaved().
     */
    private static void applySaved()
    {
        Properties props = System.getProperties();

        // If no snapshot exists yet, the current values become the snapshot and are reapplied
        // unchanged.
        setSaved();

        for (int i=0 ; i < PROXY_PROPS.length ; i++)
        {
            String value =
                props.getProperty(SAVE_PREFIX + PROXY_PROPS[i]);

            if (value == null)
            {
                // Removing names with no saved copy undoes any that applyProxy added, so the
                // result matches the snapshot exactly.
                props.remove(PROXY_PROPS[i]);
            }
            else
            {
                props.put(PROXY_PROPS[i], value);
            }
        }

        // Marks that the JRE's own settings are back in effect, so isOverride returns false.
        props.put(OVERRIDE_PROP, "false");
    }

    /** Clear all of the proxy property stuff */
    private static void clearProps()
    {
        Properties props = System.getProperties();

        for (int i=0 ; i < PROXY_PROPS.length ; i++)
        {
            // Only the live names are removed; the SAVE_PREFIX copies survive so applySaved can
            // still restore them.
            props.remove(PROXY_PROPS[i]);
        }

        // Every explicit choice made through applyProxy, including DIRECT, passes here, so
        // isOverride reports true.
        props.put(OVERRIDE_PROP, "true");
    }

    /**
     * Apply the settings in the URL to the system properties for the current
     * VM.  If <code>proxy</code> is null, or its protocol is unknown or not
     * available, the saved system settings are restored.
     *
     * @param proxy the URL (scheme, host and port) of the proxy to set, can be
     * null.
     */
    public static void applyProxy(URLString proxy)
    {
        Properties props = System.getProperties();
        String proxyHost;
        String proxyPort;
        String proxyOpts;

        // The snapshot must come before clearProps below, or the original settings would be lost.
        setSaved();

        if (proxy == null)
        {
            // Use local system defaults
            applySaved();
        }
        else
        {
            String protocol = proxy.getProtocol();

            proxyHost = proxy.getHost();
            // The name part is passed through as the options string for HTTPS or HTTP.
            proxyOpts = proxy.getName();

            if (proxy.getProtocol().equals(SOCKS))
            {
                // SOCKS is easy...
                clearProps();

                // A negative port means the URL gave none, so the default for the type is used:
                // 1080 for SOCKS, 8080 for HTTPS and HTTP.
                if (proxy.getPort() < 0)
                {
                    proxyPort = Integer.toString(SOCKS_PORT);
                }
                else
                {
                    proxyPort = Integer.toString(proxy.getPort());
                }

                props.put(SOCKS_HOST_PROP, proxyHost);
                props.put(SOCKS_PORT_PROP, proxyPort);
                // The firewall names are the ones setSaved reads on a 1.1 JRE, so both property
                // schemes see the proxy.
                props.put(FW_HOST_PROP, proxyHost);
                props.put(FW_PORT_PROP, proxyPort);
                props.put(FW_SET_PROP, "true");
            }
            else if (proxy.getProtocol().equals(HTTPS)
                && EndpointCaller.isTunnelMethodAvailable(HTTPS))
            {
                // Reached only when EndpointCaller can tunnel over HTTPS; otherwise the final else
                // restores the saved settings.
                clearProps();

                if (proxy.getPort() < 0)
                {
                    proxyPort = Integer.toString(HTTPS_PORT);
                }
                else
                {
                    proxyPort = Integer.toString(proxy.getPort());
                }

                props.put(HTTPS_HOST_PROP, proxyHost);
                props.put(HTTPS_PORT_PROP, proxyPort);

                if (proxyOpts != null)
                {
                    props.put(HTTPS_OPTS_PROP, proxyOpts);
                }

                // HTTPS also fills the old proxyHost/proxyPort/proxySet names, the same names
                // setSaved maps to both HTTP and HTTPS.
                props.put(OLD_HOST_PROP, proxyHost);
                props.put(OLD_PORT_PROP, proxyPort);
                props.put(OLD_SET_PROP, "true");
            }
            else if (proxy.getProtocol().equals(HTTP)
                && EndpointCaller.isTunnelMethodAvailable(HTTP))
            {
                clearProps();

                if (proxy.getPort() < 0)
                {
                    proxyPort = Integer.toString(HTTP_PORT);
                }
                else
                {
                    proxyPort = Integer.toString(proxy.getPort());
                }

                boolean setHost = true;

                if (proxyOpts != null)
                {
                    // The options are stored even when route=direct suppresses the host, so
                    // getCurrentProxyType still reports HTTP.
                    props.put(HTTP_OPTS_PROP, proxyOpts);

                    // If the user says this is a route=direct proxy, they
                    // don't want it to be used in Java.  So just leave it
                    // reset.
                    StringTokenizer st = new StringTokenizer(proxyOpts, ",");

                    while (st.hasMoreTokens())
                    {
                        // Options are split on commas only, and each token is compared whole,
                        // ignoring case, so surrounding spaces prevent a match.
                        String option = st.nextToken();

                        if (option.equalsIgnoreCase("route=direct"))
                        {
                            // Ignore.  Java will go without the proxy.
                            setHost = false;
                            break;
                        }
                    }
                }

                // With route=direct, clearProps has already removed every host and port, so Java
                // connects without a proxy.
                if (setHost)
                {
                    props.put(HTTP_HOST_PROP, proxyHost);
                    props.put(HTTP_PORT_PROP, proxyPort);
                    props.put(OLD_HOST_PROP, proxyHost);
                    props.put(OLD_PORT_PROP, proxyPort);
                    props.put(OLD_SET_PROP, "true");
                }
            }
            else if (proxy.getProtocol().equals(DIRECT))
            {
                // DIRECT clears everything and sets the override, unlike a null proxy, which
                // restores the saved settings.
                clearProps();
            }
            else
            {
                // An unknown protocol, or HTTP/HTTPS without a tunnel method, falls back to the
                // saved settings.
                applySaved();
            }
        }
    }
}
