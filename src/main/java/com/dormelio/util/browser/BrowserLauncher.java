package com.dormelio.util.browser;

import com.dormelio.platform.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to launch a browser.
 * 
 * <pre>
 * <code>
 * BrowserLauncher.openURL(&quot;http://www.google.com&quot;);
 * 
 * // or
 * 
 * try
 * {
 *     BrowserLauncher.openURL(&quot;http://www.google.com&quot;);
 * } catch (IOException iox)
 * {
 *     Debug.exception(iox);
 * }
 * </code>
 * </pre>
 * 
 */
public class BrowserLauncher
{
    /**
     * Initialised before the static block below, because static initialisers run in textual order.
     */
    private static int os = Platform.getOS();

    private static ExternalBrowser browser = null;

    static
    {
        // Runs once, at class load. A result of null is never probed again.
        browser = locateBrowser();
    }

    /**
     * Make constructor private so this class cannot be instantiated
     */
    private BrowserLauncher()
    {
        // do nothing
    }

    /**
     * Locates a browser and returns an appropriate ExternalBrowser to launch it
     * appropriately.
     * 
     * @return The best ExternalBrowser to use for the native locale, or
     *         <code>null</code> if no appropriate browser is availabe.
     */
    private static ExternalBrowser locateBrowser()
    {
        if (BrowserLauncher.browser != null)
        {
            return BrowserLauncher.browser;
        }

        // OS codes as returned by Platform.getOS()
        switch (os)
        {
            // Each OS code maps to one browser class. Those classes check the same codes in their
            // own isAvailable.
            case 202:
                BrowserLauncher.browser = new MacOSXExternalBrowser();
                break;
            case 207:
            case 208:
            case 209:
                BrowserLauncher.browser = new WindowsExternalBrowser();
                break;
            case 210:
            case 211:
                // Candidates are tried in list order, and the first one found on PATH wins. Each
                // probe may wait up to 1 s, so several misses can slow class loading by seconds.
                List possibleBrowsers = new ArrayList();

                possibleBrowsers.add(new SdtWebClientUnixExternalBrowser());
                possibleBrowsers.add(new FirefoxUnixExternalBrowser());
                possibleBrowsers.add(new OperaUnixExternalBrowser());
                possibleBrowsers.add(new KonquerorUnixExternalBrowser());
                possibleBrowsers.add(new NetscapeUnixExternalBrowser());

                ExternalBrowser b = null;
                while ((BrowserLauncher.browser == null) && (possibleBrowsers.size() > 0))
                {
                    b = (ExternalBrowser) possibleBrowsers.remove(0);
                    if (b.isAvailable())
                    {
                        BrowserLauncher.browser = b;
                    }
                }

                break;
            default:
                // Don't know which OS this is, so we're not going to be able to
                // deal with it, oh well.
                BrowserLauncher.browser = null;
                break;
        }

        return BrowserLauncher.browser;
    }

    /**
     * Convenience method to open a URL in the appropriate native external
     * browser.
     * 
     * @param url
     *            The URL to open
     * 
     * @throws IOException
     *             On failure to launch the browser wioth the given URL
     */
    public static void openURL(String url) throws IOException
    {
        if (BrowserLauncher.browser == null)
        {
            // Thrown when class loading found no browser.
            throw new IOException("Unable to locate browser");
        }

        BrowserLauncher.browser.launch(url);

    }
}
