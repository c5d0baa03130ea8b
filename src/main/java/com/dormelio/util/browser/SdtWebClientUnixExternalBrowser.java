/*
 * Unix browser that BrowserLauncher tries first, so it wins whenever which finds sdtwebclient.
 */
package com.dormelio.util.browser;

public class SdtWebClientUnixExternalBrowser extends AbstractUnixExternalBrowser
{
    public SdtWebClientUnixExternalBrowser()
    {
        setExecCommand("sdtwebclient");
    }

    /**
     * The command comes first, then the URL.
     */
    public String[] getExecStringArray(String url)
    {
        return new String[] { this.execCommand, url };
    }
}
