package com.dormelio.jinx;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;

/**
 * One property of a property store. A local property has the ID -1; a
 * shared property has the ID the server gave it and is sent in
 * SET_PROPERTIES messages under that ID.
 */
public class Property implements Cloneable
{
    private String name;
    private Object value;
    private short id;
    private PropertyAccessController controller = null;

    /**
     * A local property.
     */
    public Property(String name, Object value)
    {
        this.name = name;
        this.value = value;
        id = -1;
    }

    /**
     * A shared property with the given ID.
     */
    public Property(String name, Serializable value, short id)
    {
        this.name = name;
        this.value = value;
        this.id = id;
    }

    public String getName()
    {
        return (name);
    }

    public Object getValue()
    {
        return (value);
    }

    public short getID()
    {
        return (id);
    }

    public boolean isShared()
    {
        return (id != -1);
    }

    public void setAccessController(PropertyAccessController ctl)
    {
        controller = ctl;
    }

    /**
     * Changes the value on behalf of the client at address from, if the access
     * controller allows it, and fires the change on the store.
     *
     * @return true if the value changed.
     */
    public boolean set(AbstractPropertyStore store, short from, Object v)
    {
        Object old;

        synchronized (this)
        {
            old = value;
            if (old == null ? v == null : old.equals(v))
                return (false);

            if (controller != null
                && !controller.propertyChangeAllowed(from, new PropertyChangeEvent(store, name, old, v)))
                return (false);

            value = v;
        }

        store.firePropertyChange(name, old, v);
        return (true);
    }

    public Object clone()
    {
        try
        {
            return (super.clone());
        }
        catch (CloneNotSupportedException ex)
        {
            throw new InternalError(ex.toString());
        }
    }

    public String toString()
    {
        return (name + "(" + id + ")=" + value);
    }
}
