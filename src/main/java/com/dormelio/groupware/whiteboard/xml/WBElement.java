package com.dormelio.groupware.whiteboard.xml;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * An element of a whiteboard data file. Each element knows how many
 * elements of its file were read up to and including itself, so converting
 * the elements in document order can report its progress.
 */
public class WBElement
   extends Element
{
   private int instanceCount;

   /**
    * Creates an element.
    *
    * @param name The name of the element
    * @param namespace The namespace of the element
    * @param instanceCount The number of elements of the file read so far,
    * this one included
    */
   WBElement(String name, Namespace namespace, int instanceCount)
   {
      super(name, namespace);
      this.instanceCount = instanceCount;
   }

   /**
    * Returns the number of elements of the file read up to and including
    * this one.
    */
   public int getInstanceCount()
   {
      return instanceCount;
   }
}
