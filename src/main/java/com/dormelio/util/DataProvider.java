package com.dormelio.util;

/**
 * Objects that want to provide a "current" data value might implement this to
 * establish basic conventions for such values.  The provider may be asked
 * for its data value at any time, but when the value of that data changes,
 * it will notify all of its registered listeners.  The mechanism for detecting
 * "when" the value changes is implementation dependent.
 */
public interface DataProvider {
    

    /**
     * Obtain the data value from this provider.  This might be polled
     * periodically, at fixed intervals, on demand, or when an observed
     * resource changes.  Clients should be prepared to be notified of
     * this change in case the frequency with which this is called is
     * impractically low.
     */
    Object getData();
    
    
    /**
     * Return the class of data returned from the {@link #getData()} method.
     * Each value returned from that method should be an instance of this
     * class except for a <code>null</code> value return that may occur at
     * startup.
     */
    Class getType();
    
    
    /**
     * Register a listener to be notified of new data.  Unless implementations
     * establish clear contracts that build on this interface, the calling
     * process cannot assume that the listener will be notified immediately.
     */
    void addDataChangeListener(DataChangeListener l);
    
    
    /**
     * Remove the listener from this observed provider.
     */
    void removeDataChangeListener(DataChangeListener l);
}
