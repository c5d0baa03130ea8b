package com.dormelio.jinx;

import java.util.EventObject;

/**
 * This class encapsulates information about labeled times during the
 * conference that may be of interest to interested parties.
 */
public class NotableEventEvent extends EventObject
{
    //---------------------------- Constants.
    /**
     * This constant indicates that a NotableEventEvent indicates the
     * latest known index offset into the recording file at the current
     * online time.
     */
    public static final String CAT_RECORDING_INDEX = "recording.index";


    //---------------------------- Methods.
    /**
     * <code>NotableEventEvent</code> constructor.
     *
     * @param source the object (or thread) firing the event
     * @param category the category of the fired event
     * @param data any data associated with the fired event
     */
    public NotableEventEvent(Object source, String category, Object data) {
        // EventObject rejects a null source. The category and data are stored unchecked and may be
        // null.
        super(source);
        this.category = category;
        this.data = data;
    }


    /**
     * Return the category of this event.
     */
    public String getCategory() {
        return category;
    }


    /**
     * Return the data associated with this event.
     */
    public Object getData() {
        return data;
    }


    /**
     * Return a String representation of this object.
     */
    public String toString() {
        // Null category or data is printed as "null".
        return new StringBuffer()
            .append(super.toString())
            .append(" src=").append(getSource())
            .append(" cat=").append(category)
            .append(" data=").append(data)
            .toString();
    }


    //---------------------------- Fields.
    private String category;
    private Object data;
}
