package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base implementation for all property stores.  A Property Store maintains informationabout
 * various portions of a conference. Some properties are shared so that changes in one process
 * are reflected in all other processes participating in the conference. Shared properties should
 * be defined on the server process and referred to by their shared ID.
 */
public abstract class AbstractPropertyStore 
{
    /**
     * The scope byte decides the dbWhich label; the three-argument constructor rejects any other
     * value.
     */
    public static final byte CLIENT_SCOPE = 0;
    public static final byte GLOBAL_SCOPE = 1;
    public static final byte GROUP_SCOPE = 2;
    
    private Connection connection;
    private short address;
    private byte scope;
    
    protected String dbWhich;

    private HashMap byName = new HashMap();
    private HashMap byID = new HashMap();
    
    /**
     * Counter for shared property IDs. IDs start at 1, and resetProperties treats -1 as "no ID".
     */
    private short propertyID = 1;
    /**
     * While true, declare, define, set and onSetProperty return without effect. It is read without
     * the lock.
     */
    private volatile boolean resetting = false;
    /**
     * Writers hold this lock, clone a map, change the clone and then replace the field. Readers
     * such as getProperty use the current reference without locking.
     */
    private Object propertyLock = new Object();
    
    /**
     * Base level constructor.  Uses an invalid address and the global scope.
     * 
     * @param	connection - The parent connection for this property store
     */
    public AbstractPropertyStore(Connection connection)
    {
        this.connection = connection;
        // Marks the invalid address described above.
        this.address = -32767;
        this.scope = GLOBAL_SCOPE;
        
        this.dbWhich = "";
    }
    
    /**
     * Construct a property store with information about the connection address and scope of the item
     * represented.
     * 
     * @param	connection - The parent connection for this property store
     * @param	scope - What scope this property store represents (GLOBAL, CLIENT, etc...)
     * @param	address - The address this property store represents
     */
    public AbstractPropertyStore(Connection connection, byte scope, short address)
    {
        this.connection = connection;
        this.address = address;
        this.scope = scope;
        
        // dbWhich is a suffix for debug message labels. For example, CLIENT_SCOPE with address 7
        // gives "client[7]", and GLOBAL_SCOPE gives an empty suffix.
        switch (scope)
        {
            case CLIENT_SCOPE:
                dbWhich = new StringBuffer().append("client[").append(address).append("]").toString();
                break;
                
            case GLOBAL_SCOPE:
                dbWhich = "";
                break;
                
            case GROUP_SCOPE:
                dbWhich = new StringBuffer().append("group[").append(address).append("]").toString();
                break;
                
            default:
                throw new IllegalArgumentException(new StringBuffer().append("Invalid property store scope - ").append(scope).toString());                
        }
    }
    
    public byte getScope()
    {
        return scope;
    }
    
    /**
     * @return	Whether or not this connection represents the server
     */
    protected boolean isOnServer()
    {
        // Address 0 is the server; setProperty also uses 0 as the origin for changes the server
        // makes.
        return connection.getAddress() == 0;
    }
    
    /**
     * Is the property with the name present in this property store
     * 
     * @param	name - The name to check for in the property store
     * @return	Whether or not the name is contained in this property store
     */
    protected boolean contains(String name)
    {
        return byName.containsKey(name);
    }
    
    /**
     * Is the property, with the supplied name a shared property in this property store
     * 
     * @param	name - The property name to check
     * @return	Whether or not this property is a shared property
     */
    protected boolean isShared(String name)
    {
        Property prop = (Property)byName.get(name);
        if (prop == null)
        {
            return false;
        }
        
        return prop.isShared();
    }
    
    /**
     * Fetch the address of the owner for this property store.
     * 
     * @return	The short containing address of this property store's owner
     */
    protected short getPropertyStoreOwner()
    {
        return address;
    }
    
    /**
     * Declare a property that can be shared with other peers. The property is added to the property
     * store and propagated to peers. The property must have a unique name within this property store.
     * Shared property values must be instances of java.io.Serializable.
     *
     * @param   prop	The name of the property to declare
     * @param   value	The initial value of the property.
     *
     * @return	The ID for the declared property, or -1 if it could not be declared
     */
    protected short declareSharedProperty(final String prop, final Serializable value)
    {
        // The checks run in this order, so a duplicate name throws even while resetting. Only
        // after both checks does resetting return -1.
        if (!isOnServer())
        {
            throw new IllegalStateException("declareSharedProperty may only be called from the server.");
        }
        
        if (contains(prop))
        {
            throw new IllegalArgumentException(
                new StringBuffer()
                        .append("Property ")
                        .append(prop)
                        .append(" is already defined.")
                        .toString()
            );
        }
        
        if (resetting)
        {
            return -1;
        }
        
        // The ID is used up before anything is sent. If the stream cannot be created below, the
        // property stays defined locally with this ID, yet -1 is returned.
        final short id = propertyID++;
        
        if (DebugFlags.PROPERTIES.show())
        {
            Debug.message(this, new StringBuffer().append("declareSharedProperty").append(dbWhich).toString(),
                new StringBuffer()
                    .append("Declared ").append(prop)
                    .append("(").append(id).append(")")
                    .append("=").append(value)
                    .toString());
        }
        
        // The local definition and its change event happen before the definition is sent to peers.
        defineSharedProperty(prop, id, value);
        
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        ObjectOutputStream str;
        try
        {
            str = new ObjectOutputStream(buf.addPayload());
        }
        catch (IOException ex)
        {
            Debug.exception(this, new StringBuffer().append("declareSharedProperty").append(dbWhich).toString(), ex, true);
            return -1;
        }
        connection.encodePropertyDef(str, prop, id, scope, value);
        connection.sendPropertyDef(str, buf, (short)-2);
        
        return id;
    }

    /**
     * Define a property that was declared by another process to which this process is connected.
     *
     * @param   prop	The name of the property to define
     * @param   id		The ID of the property to define
     * @param   value	The value of the property being defined
     */
    protected void defineSharedProperty(final String prop, final short id, final Serializable value)
    {
        if (resetting)
        {
            return;
        }

        Property p = new Property(prop, value, id);
        
        Debug.lockEnter(this, "defineSharedProperty", "propertyLock", propertyLock);
        synchronized (propertyLock)
        {
            // Both maps are cloned and replaced, so a reader never sees a partly updated map. An
            // existing entry with the same name or ID is replaced.
            HashMap byNameCopy = (HashMap)byName.clone();
            HashMap byIDCopy = (HashMap)byID.clone();
            
            byNameCopy.put(prop, p);
            byIDCopy.put(new Short(id), p);
            
            byName = byNameCopy;
            byID = byIDCopy;
        }
        Debug.lockLeave(this, "defineSharedProperty", "propertyLock", propertyLock);
        
        if (DebugFlags.PROPERTIES.show())
        {
            Debug.message(this, new StringBuffer().append("defineSharedProperty").append(dbWhich).toString(),
                    new StringBuffer()
                        .append("Defining property ").append(prop)
                        .append("(").append(id).append(")")
                        .append("=").append(value)
                        .toString());
        }

        // The old value is always null here, even when an existing entry was replaced.
        firePropertyChange(prop, null, value);
    }

    /**
     * Delete a local property from this store.  Shared properties cannot
     * currently be deleted once defined.
     * <p>
     * If the property had a non-null value, a change is fired with that
     * value as the old value and <code>null</code> as the new value.
     * 
     * @param	prop - The name of the property to delete from this property store
     */
    public void deleteProperty(String prop)
    {
        Object value = null;

        // The checks run before the lock is taken.
        if (!contains(prop))
        {
            return;
        }
        
        if (isShared(prop))
        {
            throw (new IllegalStateException("Shared properties cannot currently be deleted."));
        }

        Debug.lockEnter(this, "deleteProperty", "propertyLock", propertyLock);
        synchronized (propertyLock)
        {
            HashMap byNameCopy = (HashMap)byName.clone();
            // Only byName changes here; byID is left as it is.
            Property p = (Property)byNameCopy.remove(prop);
            
            if (p != null)
            {
                byName = byNameCopy;
                value = p.getValue();
            }
        }
        Debug.lockLeave(this, "deleteProperty", "propertyLock", propertyLock);
        
        // No event fires when the stored value was null. A listener's exception is logged instead
        // of being thrown to the caller.
        if (value != null)
        {
            try
            {
                firePropertyChange(prop, value, null);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "deleteProperty", ex, true);
            }
        }
    }

    /**
     * Set a controller that can partially control changes being made to
     * a shared property. This may be used, for instance, to prevent some
     * clients from making certain types of changes to a property.
     */
    protected void setAccessController(final String prop, final PropertyAccessController ctl)
    {
        // Does nothing for an unknown name.
        Property p = (Property)byName.get(prop);
        if (p != null)
        {
            p.setAccessController(ctl);
        }
    }

    /**
     * Get the current value of a property.
     * 
     * @param	prop - The name of the property to retrieve
     * @return	The value of the property or null if the property is not defined
     */
    public Object getProperty(String prop)
    {
        // A missing property and a property holding null both give null.
        Property p = (Property)byName.get(prop);
        if (p == null)
        {
            return null;
        }
            
        return p.getValue();
    }

    /**
     * Get the current value of a boolean property.
     * 
     * @param	prop - The name of the property to retrieve
     * @param	dft - The default value to return if the property is not stored
     * @return	The boolean property value or dft if not found in the property store.
     */
    public boolean getProperty(String prop, boolean dft)
    {
        // The typed getters cast the stored value; a value of another type throws
        // ClassCastException. dft is used only when the value is missing or null.
        Boolean value = (Boolean)getProperty(prop);
        if (value == null)
        {
            return dft;
        }
        
        return value.booleanValue();
    }

    /**
     * Get the current value of a byte property.
     * 
     * @param	prop - The name of the property to retrieve
     * @param	dft - The default value to return if the property is not stored
     * @return	The byte property value or dft if not found in the property store.
     */
    public byte getProperty(String prop, byte dft)
    {
        Byte value = (Byte)getProperty(prop);
        if (value == null)
        {
            return dft;
        }
        
        return value.byteValue();
    }

    /**
     * Get the current value of a char property.
     * 
     * @param	prop - The name of the property to retrieve
     * @param	dft - The default value to return if the property is not stored
     * @return	The char property value or dft if not found in the property store.
     */
    public char getProperty(String prop, char dft)
    {
        Character value = (Character)getProperty(prop);
        if (value == null)
        {
            return dft;
        }
        
        return value.charValue();
    }

    /**
     * Get the current value of a short property.
     * 
     * @param	prop - The name of the property to retrieve
     * @param	dft - The default value to return if the property is not stored
     * @return	The short property value or dft if not found in the property store.
     */
    public short getProperty(String prop, short dft)
    {
        Short value = (Short)getProperty(prop);
        if (value == null)
        {
            return dft;
        }
        
        return value.shortValue();
    }

    /**
     * Get the current value of an int property.
     * 
     * @param	prop - The name of the property to retrieve
     * @param	dft - The default value to return if the property is not stored
     * @return	The int property value or dft if not found in the property store.
     */
    public int getProperty(String prop, int dft)
    {
        Integer value = (Integer)getProperty(prop);
        if (value == null)
        {
            return dft;
        }
        
        return value.intValue();
    }

    /**
     * Get the current value of a long property.
     * 
     * @param	prop - The name of the property to retrieve
     * @param	dft - The default value to return if the property is not stored
     * @return	The long property value or dft if not found in the property store.
     */
    public long getProperty(String prop, long dft)
    {
        Long value = (Long)getProperty(prop);
        if (value == null)
        {
            return dft;
        }
        
        return value.longValue();
    }

    /**
     * Get the current value of a string property.
     * 
     * @param	prop - The name of the property to retrieve
     * @param	dft - The default value to return if the property is not stored
     * @return	The string property value or dft if not found in the property store.
     */
    public String getProperty(String prop, String dft)
    {
        String value = (String)getProperty(prop);
        if (value == null)
        {
            return dft;
        }
        
        return value;
    }

    /**
     * Called from Connection when a connection wants to change the property.  On the server, a change
     * that modified the property is encoded into the change set for the other peers.
     *
     * @param	changeSet - The change set to use for replays.
     * @param	id - The id of the property to be set
     * @param	from - The address where the property change originated
     * @param	value - The raw value of the property being changed
     */
    protected void onSetProperty(PropertyChangeSet changeSet, short id, short from, Object value)
    {
        if (resetting)
        {
            return;
        }
        
        Short key = new Short(id);
        Property p = (Property)byID.get(key);
        
        // This cast runs even when the ID is unknown, so a value that is not Serializable throws
        // before the lookup result is checked.
        Serializable s = (Serializable)value;
        if (p != null)
        {
            if (DebugFlags.PROPERTIES.show())
            {
                Debug.message(this, new StringBuffer().append("onSetProperty").append(dbWhich).toString(),
                    new StringBuffer()
                        .append("Received ").append(p.getName())
                        .append("(").append(id).append(")")
                        .append("=").append(value)
                        .toString());
            }
            
            // from is the originating address. Only the server puts a change into the change set,
            // and only when set reports that the value changed.
            boolean modified = p.set(this, from, value);
            if (modified && isOnServer())
            {
                changeSet.encodeProperty(scope, address, id, s);
            }
        }
        else
        {
            if (DebugFlags.PROPERTIES.show())
            {
                Debug.message(this, new StringBuffer().append("onSetProperty").append(dbWhich).toString(),
                        new StringBuffer()
                            .append("Shared property ").append(id).append(" not found.")
                            .toString());
            }
        }
    }
    
    /**
     * Set the value of a property in this property store.
     * 
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(String prop, Object value)
    {
        // This overload commits its own change set. The overloads that take a change set leave the
        // commit to the caller, so several sets can go out together.
        PropertyChangeSet changeSet = connection.getPropertyChangeSet();
        setProperty(changeSet, prop, value);
        changeSet.commit();
    }
    
    /**
     * Set the value of a property in this property store.
     * 
     * @param	changeSet - The change set to use for replays
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(PropertyChangeSet changeSet, String prop, Object value)
    {        
        if (resetting)
        {
            return;
        }

        // An unknown name becomes a new local, unshared property. The name is looked up again
        // under the lock so that racing callers create a single entry.
        Property p = (Property)byName.get(prop);
        if (p == null)
        {
            boolean created = false;
            Debug.lockEnter(this, "setProperty", "propertyLock", propertyLock);
            synchronized (propertyLock)
            {
                p = (Property)byName.get(prop);
                if (p == null)
                {
                    HashMap copy = (HashMap)byName.clone();
                    p = new Property(prop, value);
                    copy.put(prop, p);
                    byName = copy;
                    created = true;
                }
            }
            Debug.lockLeave(this, "setProperty", "propertyLock", propertyLock);

            if (created)
            {
                firePropertyChange(prop, null, value);
                return;
            }
        }
        
        if (p.isShared())
        {
            // A shared property needs a non-null value, since equals is called on it. An equal
            // value sends nothing.
            if (value.equals(p.getValue()))
            {
                return;
            }
            
            Serializable ser = (Serializable)value;
            // The server applies the change itself with origin 0 and encodes it. A client only
            // encodes it, so its own value is not changed here.
            if (isOnServer())
            {
                p.set(this, (short)0, ser);
                changeSet.encodeProperty(scope, address, p.getID(), ser);
            }
            else
            {
                changeSet.encodeProperty(scope, address, p.getID(), ser);
            }
        }
        else
        {
            // Local properties record this connection's address as the origin.
            p.set(this, connection.getAddress(), value);
        }
    }
    
    /**
     * Set the value of a boolean property in this property store.
     * 
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(String prop, boolean value)
    {
        setProperty(prop, (value) ? Boolean.TRUE : Boolean.FALSE);
    }
    
    /**
     * Set the value of a boolean property in this property store.
     * 
     * @param	changeSet - The change set to use for replays
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(PropertyChangeSet changeSet, String prop, boolean value)
    {
        setProperty(changeSet, prop, ((value) ? Boolean.TRUE : Boolean.FALSE));
    }
    
    /**
     * Set the value of a byte property in this property store.
     * 
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(String prop, byte value)
    {
        setProperty(prop, new Byte(value));
    }
    
    /**
     * Set the value of a byte property in this property store.
     * 
     * @param	changeSet - The change set to use for replays
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(PropertyChangeSet changeSet, String prop, byte value)
    {
        setProperty(changeSet, prop, new Byte(value));
    }
    
    /**
     * Set the value of a int property in this property store.
     * 
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(String prop, int value)
    {
        setProperty(prop, new Integer(value));
    }
    
    /**
     * Set the value of a int property in this property store.
     * 
     * @param	changeSet - The change set to use for replays
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(PropertyChangeSet changeSet, String prop, int value)
    {
        setProperty(changeSet, prop, new Integer(value));
    }

    
    /**
     * Set the value of a long property in this property store.
     * 
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(String prop, long value)
    {
        setProperty(prop, new Long(value));
    }
    
    /**
     * Set the value of a long property in this property store.
     * 
     * @param	changeSet - The change set to use for replays
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(PropertyChangeSet changeSet, String prop, long value)
    {
        setProperty(changeSet, prop, new Long(value));
    }

    
    /**
     * Set the value of a short property in this property store.
     * 
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(String prop, short value)
    {
        setProperty(prop, new Short(value));
    }
    
    /**
     * Set the value of a short property in this property store.
     * 
     * @param	changeSet - The change set to use for replays
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(PropertyChangeSet changeSet, String prop, short value)
    {
        setProperty(changeSet, prop, new Short(value));
    }

    
    /**
     * Set the value of a char property in this property store.
     * 
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(String prop, char value)
    {
        setProperty(prop, new Character(value));
    }
    
    /**
     * Set the value of a char property in this property store.
     * 
     * @param	changeSet - The change set to use for replays
     * @param	prop - The name of the property to set
     * @param	value - The value of the property to set.
     */
    public void setProperty(PropertyChangeSet changeSet, String prop, char value)
    {
        setProperty(changeSet, prop, new Character(value));
    }
    
    /**
     * @return	Fetch the connection this property store is linked to.
     */
    protected Connection getConnection()
    {
        return connection;
    }
    
    
    /**
     * Write the definitions of all shared properties, with their current values,
     * to the specified stream.
     * 
     * @return the number of definitions written
     */
    protected int encodePropertyDefs(ObjectOutputStream str)
    {
        // Iterates the current map without the lock; only shared properties are written.
        Iterator i = byName.values().iterator();
        int count = 0;
        
        while (i.hasNext())
        {
            Property p = (Property)i.next();
            
            if (p.isShared())
            {
                connection.encodePropertyDef(str, p.getName(), p.getID(), scope, (Serializable)p.getValue());
                ++count;
            }
        }
        
        return count;
    }

    /**
     * Write all shared property id's/values to the stream.
     * 
     * @param   str	The stream to write to.
     * 
     * @return the number of values written
     */
    protected int encodeProperties(ObjectOutputStream str)
    {
        Iterator i = byName.values().iterator();
        int count = 0;
    
        while (i.hasNext())
        {
            Property p =  (Property)i.next();
            
            if (p.isShared())
            {
                connection.encodeProperty(str, scope, address, p.getID(), (Serializable)p.getValue());
                ++count;
            }
        }
        
        return count;
    }

    /**
     * Skips shared values equal to dft's value for the same name. For example, a value of 5 with a
     * default of 5 is not written, so the return counts only differing values.
     */
    protected int encodeProperties(ObjectOutputStream str, DefaultPropertyStore dft)
    {
        int count = 0;
        Iterator i = byName.values().iterator();
        while (i.hasNext())
        {
            Property p = (Property)i.next();
            if (p.isShared())
            {
                if (!p.getValue().equals(dft.getProperty(p.getName())))
                {
                    connection.encodeProperty(str, scope, address, p.getID(), (Serializable)p.getValue());
                    ++count;
                }
            }
        }
        return count;
    }
    
    /**
     * Copy the shared properties of this property store into the destination, replacing its
     * properties, and fire a change on the destination for each copied property.
     * 
     * @param	to - The property store to copy into
     */
    protected void copy(AbstractPropertyStore to)
    {
        // Only shared properties are copied, each as its own clone. The destination's local
        // properties are discarded when its maps are replaced.
        HashMap idCopy = new HashMap();
        HashMap nameCopy = new HashMap();
        
        Debug.lockEnter(this, "copy", "propertyLock", propertyLock);
        synchronized (propertyLock)
        {
            Iterator i = byName.values().iterator();
            while (i.hasNext())
            {
                Property p = (Property)i.next();
                if (p.isShared())
                {
                    Property clone = (Property)p.clone();
                    Short id = ShortList.get(p.getID());
                    nameCopy.put(p.getName(), clone);
                    idCopy.put(id, clone);
                }
            }
        }
        Debug.lockLeave(this, "copy", "propertyLock", propertyLock);
        
        // The source lock is released before the destination lock is taken, so the two are never
        // held together.
        Debug.lockEnter(this, "copy", "propertyLock", to.propertyLock);
        synchronized (to.propertyLock)
        {
            to.byName = nameCopy;
            to.byID = idCopy;
        }
        Debug.lockLeave(this, "copy", "propertyLock", to.propertyLock);

        // Events fire on the destination only for names that were copied, always with a null old
        // value.
        for (Iterator i = byName.keySet().iterator(); i.hasNext(); )
        {
            String k = (String)i.next();
            Property p = (Property)nameCopy.get(k);
            if (p != null)
            {
                to.firePropertyChange(k, null, p.getValue());
            }
        }
    }
    
    /**
     * Remove all properties from the property store, firing a change for each one removed.
     */
    protected void resetProperties()
    {
        // Each pass removes one entry under the lock and fires its event after the lock is
        // released, so listeners never run holding propertyLock. The loop ends when byName is
        // empty. Like the other writers, this method replaces the maps with changed copies.
        resetting = true;
        do
        {
            Property p = null;

            Debug.lockEnter(this, "resetProperties", "propertyLock", propertyLock);
            try
            {
                synchronized (propertyLock)
                {
                    if (byName.isEmpty())
                    {
                        break;
                    }
                    
                    p = (Property)byName.values().iterator().next();
                    removeEntries(p);
                }
            }
            finally
            {
                Debug.lockLeave(this, "resetProperties", "propertyLock", propertyLock);
            }
            
            try
            {
                // Listener exceptions are ignored so that the remaining properties are still
                // removed.
                firePropertyChange(p.getName(), p.getValue(), null);
            }
            catch (Exception ex)
            {
                // ignore
            }
            finally
            {
                // The name is removed again after the event, so an entry a listener added under
                // the same name is also removed.
                Debug.lockEnter(this, "resetProperties", "propertyLock", propertyLock);
                synchronized (propertyLock)
                {
                    removeEntries(p);
                }
                Debug.lockLeave(this, "resetProperties", "propertyLock", propertyLock);
            }
        } while (true);
        resetting = false;
    }

    /**
     * Replace both maps with copies that lack the property's name and ID. The caller holds
     * propertyLock.
     */
    private void removeEntries(Property p)
    {
        HashMap byNameCopy = (HashMap)byName.clone();
        HashMap byIDCopy = (HashMap)byID.clone();
        byNameCopy.remove(p.getName());
        // -1 means the property has no ID entry.
        if (p.getID() != -1)
        {
            byIDCopy.remove(new Short(p.getID()));
        }
        byName = byNameCopy;
        byID = byIDCopy;
    }

    public abstract void addPropertyChangeListener(PropertyChangeListener l);
    
    public abstract void addPropertyChangeListener(String name, PropertyChangeListener l);
    
    public abstract void removePropertyChangeListener(PropertyChangeListener l);
    
    public abstract void removePropertyChangeListener(String name, PropertyChangeListener l);
    
    /**
     * Subclasses decide how events reach listeners; the three-argument form wraps its values with
     * this store as the source.
     */
    protected abstract void firePropertyChange(PropertyChangeEvent evt);
    
    protected void firePropertyChange(String name, Object oldValue, Object newValue)
    {
        firePropertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
    }
}
