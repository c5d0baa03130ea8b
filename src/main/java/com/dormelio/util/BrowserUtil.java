/*
 * Opens a URL in a browser, preferring the JNLP BasicService and falling back to BrowserLauncher.
 * The static initializer looks up the service once through reflection on
 * javax.jnlp.ServiceManager, and keeps it in basicService, or null if the lookup fails. gotoURL
 * uses that service unless it is absent, a debug flag forces the external launcher, the string
 * does not parse as a URL, or the target is mailto: on Windows. Any path that does not end with
 * showDocument returning Boolean.TRUE reaches BrowserLauncher, unless an IOException is thrown
 * directly.
 */
package com.dormelio.util;

import com.dormelio.platform.Platform;
import com.dormelio.util.browser.BrowserLauncher;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * BrowserUtil
 *
 * Simple browser launching using the JNLP BasicService.
 */
public class BrowserUtil
{
    /**
     * Null when no BasicService could be looked up, and gotoURL then goes straight to
     * BrowserLauncher.
     */
    private static final Object         basicService;
    private static final boolean        isWindows;

    /**
     * Class objects are cached lazily through classForName the first time an expression needs
     * them.
     */
    static Class stringClass;
    static Class browserUtilClass;
    static Class urlClass;

    static
    {
        Object bs = null;

        // Any Throwable, such as the JNLP classes being absent or the lookup failing, leaves bs
        // null.
        try
        {
            Class sm = Class.forName("javax.jnlp.ServiceManager");
            Method lookup = sm.getMethod("lookup",
                                         (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass);
            bs = lookup.invoke(null, "javax.jnlp.BasicService");
        }
        catch (Throwable t)
        {
            //  No JNLP BasicService available...
        }
        basicService = bs;
        //  Platform 1 is Windows...
        isWindows = Platform.getPlatform() == 1;
    }

    /** Don't let anyone instantiate this class */
    private BrowserUtil()
    {
    }

    /**
     * Open the given URI using the web-browser associated with this JVM.
     *
     * @param uriStr The uri string.
     *
     * @exception IOException thrown during an exception while loading a URL.
     */
    public static final void gotoURL(String uriStr)
        throws IOException
    {
        boolean useJNLP = (basicService != null);

        // When the BROWSER_EXTERN debug flag shows, the service is bypassed even if present.
        if (useJNLP && (!UtilDebug.BROWSER_EXTERN.show()))
        {
            URL uri = null;

            //  Create a URI from the String form...
            try
            {
                uri = new URL(uriStr);
            }
            catch (MalformedURLException badURI)
            {
                // A malformed URL is only logged; uri stays null, so the service block is skipped
                // and BrowserLauncher receives the raw string.
                Debug.exception((browserUtilClass == null) ? (browserUtilClass = classForName("com.dormelio.util.BrowserUtil")) : browserUtilClass,
                                "gotoURL", badURI, true,
                                "Processing URI: " + uriStr);
            }

            //  Use the JNLP BasicService unless the URI is mailto: on Windows,
            //  or if the BROWSER_SERVICE debug flag is set...
            if ((uri != null) && (!(isWindows && "mailto".equalsIgnoreCase(uri.getProtocol())) || UtilDebug.BROWSER_SERVICE.show()))
            {
                // Reflection is used here so the class has no compile-time dependency on
                // javax.jnlp.
                try
                {
                    Class c = basicService.getClass();
                    Method m = c.getMethod("showDocument",
                                           (urlClass == null) ? (urlClass = classForName("java.net.URL")) :
                                            urlClass);
                    if (UtilDebug.BROWSER_URL.show())
                    {
                        Debug.message("Opening URL: " + uri);
                        Debug.message("    service: " + c.getName());
                    }
                    Object shown = m.invoke(basicService, uri);
                    if (UtilDebug.BROWSER_URL.show())
                    {
                        Debug.message("   returned: " + shown);
                    }
                    // Only Boolean.TRUE ends the call; false or null falls through to
                    // BrowserLauncher.
                    if (Boolean.TRUE.equals(shown))
                        return;
                }
                catch (Throwable t)
                {
                    // An IOException thrown directly propagates to the caller and BrowserLauncher
                    // is not tried.
                    if (t instanceof IOException)
                    {
                        //  Wrapped IOException -- toss it...
                        throw (IOException) t;
                    }

                    Throwable tr = null;
                    // The target's own exception is unwrapped so the log shows the real cause;
                    // execution then falls through to BrowserLauncher.
                    if (t instanceof InvocationTargetException)
                        tr = t.getCause();

                    Debug.exception((browserUtilClass == null) ? (browserUtilClass = classForName("com.dormelio.util.BrowserUtil")) : browserUtilClass,
                                    "gotoURL", (tr != null) ? tr : t, true,
                                    "Processing URL: " + uriStr);
                }
            }
        }

        Debug.message("Launching '" + uriStr + "' using BrowserLauncher");
        BrowserLauncher.openURL(uriStr);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can be used
     * inline inside expressions.
     */
    static Class classForName(String name)
    {
        try { return Class.forName(name); }
        catch (ClassNotFoundException e)
        { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
