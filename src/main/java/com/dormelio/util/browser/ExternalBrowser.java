package com.dormelio.util.browser;

import java.io.IOException;

/**
 * Interface representing an external web browser.
 * 
 */
public interface ExternalBrowser
{
    /**
     * Checks the system to determine if this external browser can be loaded or
     * not.
     * 
     * @return true if the external browser can be loaded
     */
    boolean isAvailable();

    /**
     * Launch the external browser with the specified URL.
     * 
     * @param url
     *            The URL to launch this browser with.
     * @throws IOException
     *             On failure for any reason.
     */
    void launch(String url) throws IOException;
}
