package com.dormelio.util;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * This Java object breaks an URL String into its component elements.
 * This piece of code is not a java.net.URL in order to avoid the static JVM
 * URL protocol tables.
 *
 * This class processes a VClassify request URL that looks something like that:
 *
 * https://host.example:443/class_name/arbitrary_path
 * http://host.example:80/class_name/arbitrary_path
 * news://host.example:55/class_name/arbitrary_path
 * ftp://host.example:56/class_name/arbitrary_path
 * mailto:user@host.example:57/class_name/arbitrary_path
 *
 * The constructor throws a MalformedURLException if the token is not
 * properly formed.
 * <p>
 * <b><u>Class Type:</u></b> Java URL string splitter.
 */
public class VClassURI
{
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             Public statics
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public static final String[]        SCHEMES = { "http",   // 0
                                                    "https",  // 1
                                                    "news",   // 2
                                                    "ftp",    // 3
                                                    "mailto", // 4
                                                    };
    /**
     * This array is indexed by schemeIndex in parallel with SCHEMES. A new scheme needs an entry
     * in both arrays and a matching constant below.
     */
    static final boolean[]              HAS_SLASHES = { true, // http
                                                    true,     // https
                                                    true,     // news
                                                    true,     // ftp
                                                    false,    // mailto
                                                    };
    /**
     * Each constant equals the position of its scheme in SCHEMES, and getSchemeIndex returns these
     * values.
     */
    public static final int             UNKNOWN_SCHEME = -1;
    public static final int             HTTP_SCHEME = 0;
    public static final int             HTTPS_SCHEME = 1;
    public static final int             NEWS_SCHEME = 2;
    public static final int             FTP_SCHEME = 3;
    public static final int             MAILTO_SCHEME = 4;


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             Private attributes
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Original URI string, trimmed.
     */
    private String                      uriString;

    /**
     * Scheme (index into VClassURI.SCHEMES) broken out from original URL.
     * holds VClassURI.UNKNOWN_SCHEME if the scheme could not be parsed.
     */
    private int                         schemeIndex = UNKNOWN_SCHEME;

    /**
     * Host portion of the original URL.
     */
    private String                      host = "";

    /**
     * Port portion of the original URL as a String.
     */
    private String                      port = "";

    /**
     * Port portion of the original URL as an integer, or -1 if no port
     * is present.
     */
    private int                         portNumber = -1;

    /**
     * Remaining arguments of the URL.
     */
    private String                      arguments = "";

    /**
     * User string for mailto:.
     */
    private String                      user = "";

    /**
     * hostValid is always false until explicitly tested. The state
     * hostValidTested is used to determine whether a test has been performed
     * or not.
     */
    private boolean                     hostValid = false;
    /**
     * The host is resolved at most once, and the result, success or failure, is cached for later
     * calls.
     */
    private boolean                     hostValidTested = false;

    /**
     * True if the URL provided had // after the :.
     */
    private boolean                     hasSlashes = false;

    /**
     * Result string. May differ from the provided URI in the case of
     * the scheme.
     */
    private StringBuffer                    resultString = new StringBuffer();


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    //
    //                             Public methods
    //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    /**
     * Constructs a new URL. The Data is populated from a String.
     */
    public VClassURI(String uriString) throws MalformedURLException
    {
        int portIndex;      /* location of first colon */
        int processingIndex = 0;    /* processing index *in the uriString argument* */

        // A null argument throws NullPointerException here. Later offsets are all taken from the
        // trimmed string.
        this.uriString = uriString.trim();

            // Use this URI for canonicalization of input argument
        URI uri = null;
        try
        {
            // java.net.URI is used only to check the syntax and extract the scheme. Any string it
            // rejects is reported as "Unknown scheme", even when the scheme itself is listed.
            uri = new URI(this.uriString);
        }
        catch(URISyntaxException ex2)
        {
            throw new MalformedURLException("Unknown scheme: " + uriString);
        }

        String lowerURI;
        // The lower-case copy is used only to search for "//" and "@". Substrings are cut from
        // uriString, so the user, host and arguments keep their case.
        lowerURI = this.uriString.toLowerCase();

        boolean foundScheme = false;
        // The match ignores case, and the loop leaves schemeIndex at the matching entry.
        for (schemeIndex = 0; schemeIndex < SCHEMES.length; schemeIndex++)
        {
            String prefix = SCHEMES[schemeIndex];
            if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(prefix))
            {
                foundScheme = true;
                break;
            }
        }
        if (!foundScheme)
        {
            schemeIndex = UNKNOWN_SCHEME;
            throw new MalformedURLException("Unknown scheme: " + uriString);
        }

            // The protocol always ends in colon.
        processingIndex = SCHEMES[schemeIndex].length() + 1;

            // See if her URL has two slashes, like http://.
            // mailto: doesn't have two slashes.
        if (lowerURI.substring(processingIndex).startsWith("//"))
        {
            processingIndex += 2;
            hasSlashes = true;
        }

            // See if there's data before the @
        if (schemeIndex == MAILTO_SCHEME)
        {
            // The offset is relative to processingIndex. In "mailto:bob@h:57/x" endUser is 3, user
            // becomes "bob" and processingIndex moves from 7 to 11.
            int endUser = lowerURI.substring(processingIndex).indexOf("@");
            if (endUser < 0)
            {
                throw new MalformedURLException("mailto without @");
            }

            user = this.uriString.substring(processingIndex, processingIndex + endUser);
            processingIndex += endUser + 1;
        }

            // Now we start rebuilding the result value.
        resultString.append(SCHEMES[schemeIndex] + ":");

            // Check for required slashes: the scheme and slash requirements
            // are listed in two separate arrays.
        if (HAS_SLASHES[schemeIndex] && !hasSlashes)
        {
            // This check runs after any user part has been split off. A mailto written with "//"
            // is still accepted.
            throw new MalformedURLException("Scheme requires slashes." + uriString);
        }

            // Append the user.
        if (!user.equals(""))
        {
            resultString.append(user + "@");
        }

            // And append the slashes if they exist
        if (HAS_SLASHES[schemeIndex])
        {
            resultString.append("//");
        }

            // Append the rest of the URI starting from the current processing
            // point.
        resultString.append(this.uriString.substring(processingIndex));

            // Extract the host name, the port number, and the arguments
        portIndex = this.uriString.substring(processingIndex).indexOf(":");
        int slashIndex = this.uriString.substring(processingIndex).indexOf("/");
        if (slashIndex >= 0 && portIndex > slashIndex)
        {
            portIndex = -1;
        }

        // The first colon before any slash after the host start is taken as the port separator. A
        // colon directly at that start leaves an empty host.
        if (portIndex == 0)
        {
            throw new MalformedURLException("zero-length host part");
        }
        else if (portIndex > 0)
        {
            host = this.uriString.substring(processingIndex, processingIndex + portIndex);
            processingIndex += portIndex + 1;

            int portEnd = this.uriString.substring(processingIndex).indexOf("/");
            if (portEnd < 0)
            {
                port = this.uriString.substring(processingIndex);
                processingIndex = this.uriString.length();
            }
            else
            {
                port = this.uriString.substring(processingIndex, processingIndex + portEnd);
                processingIndex += portEnd + 1;
            }

                // Load up portNumber as an Integer if possible. If not,
                // reject the URI.
            try
            {
                // An empty port, as in "h:/x", fails here and is rejected.
                portNumber = Integer.parseInt(port);
            }
            catch(NumberFormatException ex)
            {
                throw new MalformedURLException("non-integer port number: " + port);
            }
        }
        else    /* not a port number */
        {
            // With no colon, portNumber stays at -1 and port stays empty.
            int hostEnd = this.uriString.substring(processingIndex).indexOf("/");
            if (hostEnd < 0)
            {
                host = this.uriString.substring(processingIndex);
                processingIndex = this.uriString.length();
            }
            else
            {
                host = this.uriString.substring(processingIndex, processingIndex + hostEnd);
                processingIndex += hostEnd + 1;
            }
        }

            // Stash the remaining args
        arguments = this.uriString.substring(processingIndex);
    }

    /**
     * Returns the arguments portion of the URI, the stuff after the host
     * and port.
     */
    public String getArguments()
    {
        return arguments;
    }

    /**
     * Returns the host portion of the URI.
     */
    public String getHost()
    {
        return host;
    }

    /**
     * Returns true if the host portion of the URI resolves to a known
     * address.
     */
    public boolean isHostValid()
    {
        // The first call may block on a name lookup. An empty host is never looked up, and the
        // result is cached as false.
        if (!hostValidTested)
        {
            if ((host != null) && !host.equals(""))
            {
                try
                {
                    InetAddress.getByName(host);
                    hostValid = true;
                }
                catch(UnknownHostException ex)
                {
                    hostValid = false;
                }
            }
            hostValidTested = true;
        }
        return hostValid;
    }

    /**
     * Returns the port as a string.
     */
    public String getPort()
    {
        return port;
    }

    /**
     * Returns the port as an integer, or -1 if no port is present.
     */
    public int getPortNumber()
    {
        return portNumber;
    }

    /**
     * Returns the scheme as a string. The string is lower case.
     */
    public String getScheme()
    {
        if (schemeIndex < 0)
        {
            return "UNKNOWN_SCHEME";
        }
        return SCHEMES[schemeIndex];
    }

    /**
     * Returns the scheme as an integer. This can be used to select one
     * of a set of static constants as per the _SCHEME names.
     */
    public int getSchemeIndex()
    {
        return schemeIndex;
    }

    /**
     * Returns the user portion of the URL, if this is a mailto scheme.
     * It has no meaning for any other URL scheme.
     */
    public String getUser()
    {
        return user;
    }

    /**
     * Return the result URI as a string, with the scheme in normalized
     * case.
     */
    public String toString()
    {
        // Only the scheme is normalised to lower case. The remainder is copied verbatim from the
        // trimmed input.
        return resultString.toString();
    }



}
