package com.dormelio.util;

/**
 * Clients of this listener can be notified when their respective
 * {@link DataProvider} has delivered an event.  This allows the clients
 * to avoid polling the provider.
 */
public interface DataChangeListener {

    /**
     * Called whenever the data has changed to indicate that the new data
     * is available.
     */
    void dataChanged(DataChangeEvent event);
}
