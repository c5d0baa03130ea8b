package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * A generic local property store.  Can use it directly or subclass to implement
 * specialized operations.
 */
public class DefaultPropertyStore extends AbstractPropertyStore
{
  /**
   * Creates the store.
   *
   * @param connection Connection instance currently responsible for this
   * store.
   * @param scope Scope of the store.
   */
  public DefaultPropertyStore(Connection connection, byte scope)
  {
    // The short argument is fixed at -1 for every store built through this class.
    super(connection, scope, (short) -1);

  }

  /**
   * {@inheritDoc}
   */
  public void copy(AbstractPropertyStore to)
  {
    // Every registration is replayed on the target with the same property filter, including
    // duplicates. This happens before the base copy runs, so the listeners are already attached by
    // then.
    synchronized (listeners) {
      for (int i = 0; i < listeners.size(); i++) {
        ListenerInfo info = (ListenerInfo) listeners.get(i);

        // A null property marks an all-properties listener. It goes through the one-argument form
        // to keep that scope on the target.
        if (info.prop == null) {
          to.addPropertyChangeListener(info.listener);
        }
        else {
          to.addPropertyChangeListener(info.prop, info.listener);
        }
      }
    }

    super.copy(to);
  }

  /**
   * {@inheritDoc}
   */
  public void addPropertyChangeListener(PropertyChangeListener lst)
  {
    if (DebugFlags.PROPERTIES.show()) {
      Debug.message(this, "addPropertyChangeListener", "added listener " + lst);
    }

    synchronized (listeners) {
      // Duplicates are not checked. Adding the same listener twice leaves two entries, and one
      // remove call takes out only the first of them.
      listeners.add(new ListenerInfo(lst));
    }
  }

  /**
   * {@inheritDoc}
   */
  public void addPropertyChangeListener(String prop, PropertyChangeListener lst)
  {
    if (DebugFlags.PROPERTIES.show()) {
      Debug.message(this, "addPropertyChangeListener", "added listener for " + prop + ": " + lst);
    }

    synchronized (listeners) {
      listeners.add(new ListenerInfo(prop, lst));
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removePropertyChangeListener(PropertyChangeListener lst)
  {
    if (DebugFlags.PROPERTIES.show()) {
      Debug.message(this, "removePropertyChangeListener", "removed listener " + lst);
    }

    synchronized (listeners) {
      // The match goes through ListenerInfo.equals. Removing the all-properties form leaves any
      // per-property registration of the same listener in place.
      listeners.remove(new ListenerInfo(lst));
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removePropertyChangeListener(String prop, PropertyChangeListener lst)
  {
    if (DebugFlags.PROPERTIES.show()) {
      Debug.message(this, "removePropertyChangeListener", "removed listener for " + prop + ": " + lst);
    }

    synchronized (listeners) {
      listeners.remove(new ListenerInfo(prop, lst));
    }
  }

  /**
   * {@inheritDoc}
   */
  protected void firePropertyChange(PropertyChangeEvent e)
  {
  }

  /**
   * Class for keeping track of listeners that want to be notified about a
   * property change.
   *
   */
  class ListenerInfo {
    public String prop;
    public PropertyChangeListener listener;

    /**
     * Creates the listener info.
     *
     * @param prop The property name.  Can be <code>null</code> to listen for
     * <i>all</i> property changes.
     *
     * @param lst The listener instance.
     */
    public ListenerInfo(String prop, PropertyChangeListener lst)
    {
      this.prop = prop;
      listener = lst;
    }

    /**
     * Creates the listener info that listens to <i>all</i> property changes.
     *
     * @param lst The listener instance.
     */
    public ListenerInfo(PropertyChangeListener lst)
    {
      prop = null;
      listener = lst;
    }

    /**
     * Determines whether two listener info instances are for the <i>same</i>.
     * property listener.
     *
     * @param o The other listener info.
     *
     * @return <code>true</code> if both infos are for the same property
     * (meaning they have the same name or they are purely for a
     * listener-for-all instance), and the same listener.  Otherwise,
     * <code>false</code>.
     */
    public boolean equals(Object o)
    {
      ListenerInfo other = (ListenerInfo) o;

      if (o == null) {
        return false;
      }

      if (prop == null) {
        if (other.prop != null) {
          return false;
        }
      }
      else {
        if (other.prop == null) {
          return false;
        }

        if (!prop.equals(other.prop)) {
          return false;
        }
      }

      // Listeners match by identity, not by their own equals(), to agree with identityHashCode in
      // hashCode().
      return listener == other.listener;
    }

    /**
     * Obtain the hash code for this listener info.  The hash code is based on
     * the hash code for the listener instance, combined with the hash code for
     * the property name.
     *
     * @return The combined hash code.
     */
    public int hashCode()
    {
      // Mixing in the property hash only when a name is set means an all-properties entry and a
      // named entry for one listener usually hash apart.
      int code = System.identityHashCode(listener) + 1;

      if (prop != null) {
        code ^= prop.hashCode();
      }

      return code;
    }
  }

  /**
   * Holds ListenerInfo entries and is guarded by synchronizing on the list itself.
   */
  ArrayList listeners = new ArrayList();
}
