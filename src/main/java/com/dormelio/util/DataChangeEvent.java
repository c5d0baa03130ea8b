package com.dormelio.util;

import java.util.EventObject;

/**
 * An event indicating data in a {@link DataProvider} has changed.  The source
 * is the provider whose value has changed.
 */
@SuppressWarnings("serial")
public class DataChangeEvent extends EventObject {

    /**
     * Fixed when the event is built, not when it is delivered.
     */
    private long when = System.currentTimeMillis();


    /**
     * Create a new event.
     * 
     * @param provider  observable data source.
     */
    public DataChangeEvent(DataProvider provider) {
        super(provider);
    }


    /**
     * The data source.
     */
    public DataProvider getProvider() {
        return ((DataProvider)getSource());
    }


    /**
     * The data value.
     */
    public Object getDataValue() {
        // Reads the provider at call time, so it can differ from the value at the time of the
        // change.
        return getProvider().getData();
    }


    /**
     * When this event was created.
     */
    public long getTimeStamp() {
        return when;
    }


    /**
     * Age of this event in milliseconds.
     */
    public long getAge() {
        // For example, an event created at 1000 ms and queried at 1250 ms is 250 ms old.
        return (System.currentTimeMillis() - when);
    }


    public String toString() {
        return (getClass().getName() + ' ' +
                    getProvider().getClass().getName() +
                    '#' + getProvider().hashCode() +
                    " changed: " + getProvider());
    }
}
