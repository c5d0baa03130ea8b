package com.dormelio.jinx;

import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * <p>
 * This is simple extension to the AbstractPropertyStore class that further
 * extends the class so that it will function as a bean as well.  This property
 * store will also fire events when local changes to the store occur.</p> 
 *
 * @see AbstractPropertyStore
 */
public class
   PropertyStore
   extends AbstractPropertyStore
{
   /**
    * <p>
    * A support class that maintains change listeners for this
    * property store.</p>
    */
   private CPropertyChangeSupport changeSupport =
      new CPropertyChangeSupport(this);
   
   /**
    * <p>
    * Constructs a new property store using the default channel identifiers.</p>
    *
    * @param connection the Connection instance that owns this property store.
    */
   public
      PropertyStore(Connection connection)
   {
      super(connection);
   }
   
   /**
    * <p>
    * Constructs a new property store using the given scope and address.</p>
    *
    * @param connection the Connection instance that owns this property store.
    * @param scope the scope of this property store.
    * @param addr the address associated with this property store.
    */
   public
      PropertyStore(Connection connection, byte scope, short addr)
   {
      super(connection, scope, addr);
   }
   
   /**
    * <p>
    * Adds a property change listener.</p>
    *
    * @param lst the listener to add to the list.
    */
   public void
      addPropertyChangeListener(PropertyChangeListener lst)
   {
      // Listeners are kept by changeSupport, which was built with this store as the event source.
      changeSupport.addPropertyChangeListener(lst);
   }

   /**
    * <p>
    * Adds property change listeners.</p>
    *
    * @param prop the property name.
    * @param lst the listener to add to the list.
    */
   public void
      addPropertyChangeListener(String prop, PropertyChangeListener lst)
   {
      changeSupport.addPropertyChangeListener(prop, lst);
   }
   
   /**
    * <p>
    * Removes property change listeners.</p>
    *
    * @param lst the listener to remove from the list.
    */
   public void
      removePropertyChangeListener(PropertyChangeListener lst)
   {
      changeSupport.removePropertyChangeListener(lst);
   }

   /**
    * <p>
    * Removes property change listeners.</p>
    *
    * @param prop the property name.
    * @param lst the listener to remove from the list.
    */
   public void
      removePropertyChangeListener(String prop, PropertyChangeListener lst)
   {
      changeSupport.removePropertyChangeListener(prop, lst);
   }
   
   /**
    * <p>
    * Fires an update to the property change listeners.</p>
    * 
    * @param e the event to fire.
    */
   protected void
      firePropertyChange(PropertyChangeEvent e)
   {
      // The message is built only when PROPERTIES debugging is shown, sparing the string work on
      // every change.
      if (DebugFlags.PROPERTIES.show())
      {
         Debug.message(
            this, "firePropertyChange" + dbWhich,
            "firing " + e.getPropertyName() + ": " +
               e.getOldValue() + " -> " + e.getNewValue()
         );
      }
      
      // Logged before firing, so the message appears even if a listener throws.
      changeSupport.firePropertyChange(e);
   }
}
