/*
 * Unix browser that BrowserLauncher tries fourth, after Opera; it is available when which finds
 * konqueror.
 */
package com.dormelio.util.browser;

public class KonquerorUnixExternalBrowser extends AbstractUnixExternalBrowser
{
    public KonquerorUnixExternalBrowser()
    {
        setExecCommand("konqueror");
    }

    /**
     * The command comes first, then the URL.
     */
    public String[] getExecStringArray(String url)
    {
        return new String[] { this.execCommand, url };
    }
}
