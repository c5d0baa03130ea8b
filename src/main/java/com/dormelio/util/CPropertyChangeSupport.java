package com.dormelio.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * CPropertyChangeSupport
 *
 * Functional clone of {@link java.beans.PropertyChangeSupport}.
 *
 * CPropertyChangeSupport is a utility class that helps objects
 * manage specific property changes.<p>
 *
 * A CPropertyChangeSupport instance is constructed with a "source" object.
 * This is the "source" for any property change events that it emits.<p>
 *
 * Once you have a CPropertyChangeSupport instance, you can forward appropriate
 * property change requests to it, for example: <pre>
 *   public void addPropertyChangeListener(PropertyChangeListener listener) {
 *       changes.addPropertyChangeListener(listener);
 *   }
 *   public void removePropertyChangeListener(PropertyChangeListener listener) {
 *       changes.removePropertyChangeListener(listener);
 *   }
 *   public void firePropertyChange(String property, Object oldval, Object newval) {
 *       changes.firePropertyChange(property, oldvalue, newvalue);
 *   }
 * </pre><p>
 *
 * A CPropertyChangeSupport instance is thread-safe.<p>
 *
 */
public class CPropertyChangeSupport
{
/*
 * Implementation Notes:
 *
 * Using CopyOnWriteArrayList would eliminate the locks used below and
 * simplify the code and passing the old and new values to the
 * listeners currently require several allocations related to Boolean,
 * Integer, etc: those allocations could also be eliminated with a
 * more extensive API for example: fireBooleanPropertyChange
 */

    /** Used as a lock for synchronization */
    private              Object               lock               = new Object();
    /** The object used as the "source" for PropertyChangeEvents */
    private              Object               src                = null;
    /** List of all registered PropertyChangeListeners */
    private volatile     ArrayList            listeners          = new ArrayList();
    /** HashMap of name to ArrayList of registered PropertyChangeListeners */
    private              HashMap              filteredListeners  = new HashMap();

/**
 * Constructs a CPropertyChangeSupport object.
 *
 * @param sourceBean The source bean object.
 */
public CPropertyChangeSupport(Object sourceBean)
{
    // A null source is accepted here, but PropertyChangeEvent throws IllegalArgumentException when
    // an event is fired.
    this.src = sourceBean;
}

/**
 * Adds a PropertyChangeListener to the listener list. The listener is
 * registered for all properties.
 *
 * @param listener The PropertyChangeListener to be added
 */
public void addPropertyChangeListener(PropertyChangeListener listener)
{
    // Null listeners are silently ignored, both here and in the remove methods.
    if (listener == null)
        return;

    Debug.lockEnter(this, "addPropertyChangeListener", "lock", lock);
    synchronized (lock)
    {
        // The list is copied on write. An iterator already taken by fireEvent keeps walking the
        // old list, which is never modified afterwards.
        ArrayList newList = new ArrayList(listeners);
        newList.add(listener);
        listeners = newList;
    }
    Debug.lockLeave(this, "addPropertyChangeListener", "lock", lock);
}

/**
 * Adds a PropertyChangeListener for a specific property. The listener
 * will be invoked using the same thread on which the event was originated.
 *
 * @param propertyName The name of the property to listen on.
 * @param listener The PropertyChangeListener to be added
 */
public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
{
    if (listener == null)
        return;

    Debug.lockEnter(this, "addPropertyChangeListener", "lock", lock);
    synchronized (lock)
    {
        // HashMap allows a null key, so listeners registered under a null name receive events
        // whose property name is null.
        ArrayList origList = (ArrayList) filteredListeners.get(propertyName);
        if (origList == null)
            origList = new ArrayList();
        ArrayList newList = new ArrayList(origList);
        // Duplicates are kept, so a listener added twice is called twice per event.
        newList.add(listener);
        filteredListeners.put(propertyName, newList);
    }
    Debug.lockLeave(this, "addPropertyChangeListener", "lock", lock);
}

/**
 * Removes a PropertyChangeListener from the listener list. This removes
 * a PropertyChangeListener that was registered for all properties.
 *
 * @param listener The PropertyChangeListener to be removed
 */
public void removePropertyChangeListener(PropertyChangeListener listener)
{
    if (listener == null)
        return;

    Debug.lockEnter(this, "removePropertyChangeListener", "lock", lock);
    synchronized (lock)
    {
        ArrayList newList = new ArrayList(listeners);
        // ArrayList.remove drops only the first equal entry. If the listener is absent, the list
        // is still replaced with an identical copy.
        newList.remove(listener);
        listeners = newList;
    }
    Debug.lockLeave(this, "removePropertyChangeListener", "lock", lock);
}

/**
 * Removes a PropertyChangeListener for a specific property.
 *
 * @param propertyName The name of the property that was listened on.
 * @param listener The PropertyChangeListener to be removed
 */
public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
{
    if (listener == null)
        return;

    Debug.lockEnter(this, "removePropertyChangeListener", "lock", lock);
    synchronized (lock)
    {
        ArrayList origList = (ArrayList) filteredListeners.get(propertyName);
        if (origList != null)
        {
            ArrayList newList = new ArrayList(origList);
            newList.remove(listener);
            // An emptied list stays in the map under its name.
            filteredListeners.put(propertyName, newList);
        }
    }
    Debug.lockLeave(this, "removePropertyChangeListener", "lock", lock);
}

/**
 * Used to dispatch the PropertyChangeEvent to all registered listeners.  Each
 * PropertyChangeListener that should be notified is notified with the given event.
 *
 * @param event The PropertyChangeEvent that is sent to all registered listeners.
 */
private void fireEvent(PropertyChangeEvent event)
{
    //  Always fire global listeners before filtered listeners...
    //  The global list is replaced on write, so its iterator is taken outside the lock.
    Iterator global = listeners.iterator();
    Iterator filtered;

    Debug.lockEnter(this, "fireEvent", "lock", lock);
    synchronized (lock)
    {
        // The map lookup is done under the lock because HashMap is not synchronized. The list
        // found is never changed after being put, so iterating it outside the lock sees a fixed
        // snapshot.
        ArrayList l = ((ArrayList) filteredListeners.get(event.getPropertyName()));
        filtered = (l == null) ? null : l.iterator();
    }
    Debug.lockLeave(this, "fireEvent", "lock", lock);

    // Listeners run with the lock released, so a listener may add or remove listeners. The change
    // applies from the next event.
    while (global.hasNext())
    {
        try
        {
            // A throwing listener is logged, and the remaining global and filtered listeners still
            // receive the event.
            PropertyChangeListener cpl = (PropertyChangeListener) global.next();
            cpl.propertyChange(event);
        }
        catch (Throwable t)
        {
            //  Prevent bad listeners from causing problems...
            Debug.exception(this,"fireEvent", t, true);
        }
    }
    while (filtered != null && filtered.hasNext())
    {
        try
        {
            PropertyChangeListener cpl = (PropertyChangeListener) filtered.next();
            cpl.propertyChange(event);
        }
        catch (Throwable t)
        {
            //  Prevent bad listeners from causing problems...
            Debug.exception(this,"fireEvent", t, true);
        }
    }
}

/**
 * Reports a bound property update to any registered listeners. If
 * the two longs don't differ, no event is sent.
 *
 * @param propertyName The programmatic name of the property that was changed.
 * @param oldValue     The old value of the property.
 * @param newValue     The new value of the property.
 */
public void firePropertyChange(String propertyName, long oldValue, long newValue)
{
    // Equal values send nothing, and no boxed objects are allocated.
    if (oldValue == newValue)
        return;

    fireEvent(new PropertyChangeEvent(src, propertyName, new Long(oldValue), new Long(newValue)));
}

/**
 * Reports a bound property update to any registered listeners. If
 * the two ints don't differ, no event is sent.
 *
 * @param propertyName The programmatic name of the property that was changed.
 * @param oldValue     The old value of the property.
 * @param newValue     The new value of the property.
 */
public void firePropertyChange(String propertyName, int oldValue, int newValue)
{
    if (oldValue == newValue)
        return;

    fireEvent(new PropertyChangeEvent(src, propertyName, new Integer(oldValue), new Integer(newValue)));
}

/**
 * Reports a bound property update to any registered listeners. If
 * the two booleans don't differ, no event is sent.
 *
 * @param propertyName The programmatic name of the property that was changed.
 * @param oldValue     The old value of the property.
 * @param newValue     The new value of the property.
 */
public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue)
{
    if (oldValue == newValue)
        return;

    fireEvent(new PropertyChangeEvent(src, propertyName,
                                      oldValue ? Boolean.TRUE : Boolean.FALSE,
                                      newValue ? Boolean.TRUE : Boolean.FALSE));
}

/**
 * Reports a bound property update to any registered listeners. If
 * the two objects don't differ, no event is sent.
 *
 * @param propertyName The programmatic name of the property that was changed.
 * @param oldValue     The old value of the property.
 * @param newValue     The new value of the property.
 */
public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
{
    // If either value is null, the event is always sent, even when both are null.
    if ((oldValue != null) && (newValue != null) && oldValue.equals(newValue))
        return;

    fireEvent(new PropertyChangeEvent(src, propertyName, oldValue, newValue));
}

/**
 * Reports a bound property update to any registered listeners. If
 * the two objects don't differ, no event is sent.
 *
 * @param evt The PropertyChangeEvent.
 */
public void firePropertyChange(PropertyChangeEvent evt)
{
    Object oldValue = evt.getOldValue();
    Object newValue = evt.getNewValue();

    // Same rule for a prebuilt event; its own source is kept instead of src.
    if ((oldValue != null) && (newValue != null) && oldValue.equals(newValue))
        return;

    fireEvent(evt);
}
}
