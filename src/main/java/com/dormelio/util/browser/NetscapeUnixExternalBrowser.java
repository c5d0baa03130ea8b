/*
 * Unix browser that BrowserLauncher tries last; it is used only when the four earlier candidates
 * fail.
 */
package com.dormelio.util.browser;

public class NetscapeUnixExternalBrowser extends AbstractUnixExternalBrowser
{
    public NetscapeUnixExternalBrowser()
    {
        setExecCommand("netscape");
    }

    /**
     * The command comes first, then the URL.
     */
    public String[] getExecStringArray(String url)
    {
        return new String[] { this.execCommand, url };
    }
}
