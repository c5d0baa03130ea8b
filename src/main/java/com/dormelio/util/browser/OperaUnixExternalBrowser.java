/*
 * Unix browser that BrowserLauncher tries third; it is available when which finds opera.
 */
package com.dormelio.util.browser;

public class OperaUnixExternalBrowser extends AbstractUnixExternalBrowser
{
    public OperaUnixExternalBrowser()
    {
        setExecCommand("opera");
    }

    /**
     * The command comes first, then the URL.
     */
    public String[] getExecStringArray(String url)
    {
        return new String[] { this.execCommand, url };
    }
}
