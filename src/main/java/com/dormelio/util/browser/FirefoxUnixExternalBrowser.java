/*
 * Unix browser that BrowserLauncher tries second; it counts as available when which finds firefox.
 */
package com.dormelio.util.browser;

public class FirefoxUnixExternalBrowser extends AbstractUnixExternalBrowser
{
    public FirefoxUnixExternalBrowser()
    {
        setExecCommand("firefox");
    }

    /**
     * The URL is passed as a single argument after the command.
     */
    public String[] getExecStringArray(String url)
    {
        return new String[] { this.execCommand, url };
    }
}
