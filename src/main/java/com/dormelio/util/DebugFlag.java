package com.dormelio.util;

import java.beans.PropertyChangeListener;

/**
 * The internal representation of a single debug flag.
 * <p>
 * Provides both the enabled/disabled state and the user-visible name,
 * and fires property change events when the state changes.
 * </p>
 */

public final class DebugFlag
{
   // ---- Constants ----------------------------------

   /** Name of the property fired when the flag is turned on or off. */
   public static final String SHOW_PROPERTY = "debugEnabled"; //$NON-NLS$

   // ---- Members ------------------------------------

   private boolean enabled = false;
   /**
    * Identity of the flag: equality and hashing use only this name.
    */
   private String name = null;
   private CPropertyChangeSupport pcs = null;

   // ---- Initialization -----------------------------

   /** Allow creation by package only. Use Debug instead. */
   DebugFlag(String nm)
   {
      name = nm;
      pcs = new CPropertyChangeSupport(this);
   }

   // ---- Bean Properties ----------------------------

   public void addPropertyChangeListener(PropertyChangeListener lst)
   {
      pcs.addPropertyChangeListener(lst);
   }

   public void addPropertyChangeListener(String prop, PropertyChangeListener lst)
   {
      pcs.addPropertyChangeListener(prop, lst);
   }

   public void removePropertyChangeListener(PropertyChangeListener lst)
   {
      pcs.removePropertyChangeListener(lst);
   }

   public void removePropertyChangeListener(String prop,
         PropertyChangeListener lst)
   {
      pcs.removePropertyChangeListener(prop, lst);
   }

   public String getName()
   {
      return name;
   }

   // ---- Public Methods -----------------------------

   /** Convert to a readable string with name and enablement. */
   public String toString()
   {
      // Produces, for example, "net=ON".
      return new StringBuffer().append(name).append("=") //$NON-NLS$
            .append(enabled ? "ON" : "OFF").toString(); //$NON-NLS$

   }

   /**
    * Returns whether this debug flag is on or off.
    *
    * @return <code>true</code> if the debug flag is on (i.e. enabled)
    */
   public boolean show()
   {
      return enabled;
   }

   /**
    * Returns whether this debug flag is on or off.
    *
    * @return <code>true</code> if the debug flag is on (i.e. enabled)
    */
   public boolean isEnabled()
   {
      return enabled;
   }

   /**
    * Sets whether this flag is enabled (i.e. on) or disabled (i.e. off) and
    * fires a change event.
    *
    * @param state <code>true</code> if the flag should be enabled (turned
    *              on), <code>false</code> if it should be disabled (turned off).
    */
   public void setEnabled(boolean state)
   {
      boolean prev = enabled;

      enabled = state;

      // Events and the log message happen only on an actual change; setting the current state
      // again is silent.
      if(prev != enabled)
      {
         // Listeners receive SHOW_PROPERTY with the old and new state.
         pcs.firePropertyChange(SHOW_PROPERTY, prev, enabled);
         Debug.message(this, "setEnabled", toString()); //$NON-NLS$
      }
   }

   /**
    * Tests for equality with another debug flag object. Two debug flags
    * are considered equal if their names are the same.
    *
    * @param o another object to test against this debug flag.
    *
    * @return true if object is a <code>DebugFlag</code> and the same
    *         name.
    */
   public boolean equals(Object o)
   {
      // Flags with the same name are equal whatever their enabled state.
      if(o instanceof DebugFlag)
      {
         return name.equals(((DebugFlag)o).getName());
      }
      else
      {
         return false;
      }
   }

   /**
    * Generate a hashcode for this object, based on name.
    *
    * @return the objects hashcode.
    */
   public int hashCode()
   {
      return name.hashCode();
   }
}
