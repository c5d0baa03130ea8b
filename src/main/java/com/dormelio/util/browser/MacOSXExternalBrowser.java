package com.dormelio.util.browser;

import com.dormelio.platform.Platform;
import com.dormelio.util.ProcessUtils;

import java.io.IOException;

/**
 * Mac OSX external browser.
 * 
 */
public class MacOSXExternalBrowser implements ExternalBrowser
{
    /**
     * @return If platform is a valid OS X
     * @see com.dormelio.util.browser.ExternalBrowser#isAvailable()
     */
    public boolean isAvailable()
    {
        // Matches the code that locateBrowser maps to this class.
        return (Platform.getOS() == 202);
    }

    /**
     * @param url
     * @see com.dormelio.util.browser.ExternalBrowser#launch(String)
     */
    public void launch(String url) throws IOException
    {
        // Passes the URL as the single argument to `open`; the process output is discarded.
        ProcessUtils.ignoreProcessOutput(Runtime.getRuntime().exec(new String[] { "open", url })); //$NON-NLS-1$
    }
}
