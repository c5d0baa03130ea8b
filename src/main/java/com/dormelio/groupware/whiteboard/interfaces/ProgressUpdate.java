package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.xml.WBElement;

/**
 * Receives the progress of a long whiteboard operation, such as the
 * conversion of a whiteboard data file.
 */
public interface ProgressUpdate
{
   /**
    * Sets the value at which the operation is complete.
    */
   public void setMaximum(int value);

   /**
    * Adds to the value at which the operation is complete.
    */
   public void incrementMaximum(int increment);

   /**
    * Returns the progress made so far.
    */
   public int getValue();

   /**
    * Sets the progress made so far.
    */
   public void setValue(int value);

   /**
    * Sets the progress made so far to the instance count of the element
    * just handled.
    */
   public void setValue(WBElement element);

   /**
    * Sets the name of the file being worked on.
    */
   public void setFilename(String name);
}
