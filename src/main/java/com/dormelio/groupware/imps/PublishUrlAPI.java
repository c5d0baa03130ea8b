package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * A URL publishing API.
 *
 */
public interface PublishUrlAPI extends ImpsAPI {
    /**
     * Publish a URL to the viewers.
     *
     * @param url The URL to send to viewers.
     */
    public void publishURL(String url);
}
