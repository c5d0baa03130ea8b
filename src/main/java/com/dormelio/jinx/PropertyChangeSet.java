package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Collects shared property changes and sends them as one SET_PROPERTIES
 * message when committed. Each change is written as the property ID, the
 * scope, the target address (not for the global scope) and the coded value;
 * see {@link Connection#encodeProperty}.
 */
public class PropertyChangeSet
{
    private Connection connection;
    private short to;
    private ProtocolBuffer buf = null;
    private ObjectOutputStream str = null;

    /**
     * @param connection  the connection that sends the changes
     * @param addr        the address the changes are sent to
     */
    public PropertyChangeSet(Connection connection, short addr)
    {
        this.connection = connection;
        to = addr;
    }

    /**
     * Adds a change to the set.
     *
     * @param scope  the scope of the property
     * @param which  the client or group address (ignored for the global scope)
     * @param id     the shared property ID
     * @param value  the new value
     */
    public synchronized void encodeProperty(byte scope, short which, short id, Serializable value)
    {
        if (str == null)
        {
            buf = ProtocolBuffer.getInstance();
            try
            {
                str = new ObjectOutputStream(buf.addPayload());
            }
            catch (IOException ex)
            {
                Debug.exception(this, "encodeProperty", ex, true);
                buf.dispose();
                buf = null;
                return;
            }
        }
        connection.encodeProperty(str, scope, which, id, value);
    }

    /**
     * Sends the changes collected so far, if any, and empties the set.
     */
    public synchronized void commit()
    {
        if (str == null)
            return;

        connection.sendProperty(str, buf, to);
        str = null;
        buf = null;
    }
}
