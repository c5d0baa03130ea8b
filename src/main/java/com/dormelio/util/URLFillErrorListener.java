package com.dormelio.util;

import java.util.EventListener;

/**
 * Notified when a URL data fetch (fill) fails. The listener chooses how the
 * fill goes on with {@link URLFillErrorEvent#setDisposition(int)}.
 */
public interface URLFillErrorListener extends EventListener
{
    /**
     * Called on the fill thread when an error occurs.
     */
    void fillError(URLFillErrorEvent event);
}
