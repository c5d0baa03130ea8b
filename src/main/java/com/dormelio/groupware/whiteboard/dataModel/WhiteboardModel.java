package com.dormelio.groupware.whiteboard.dataModel;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * The content of a whiteboard read from a whiteboard data file: its
 * screens, in order, each with the objects drawn on it.
 */
public class WhiteboardModel
{
   private ArrayList screens = new ArrayList();

   /**
    * Creates the model from the screen elements of a whiteboard data file.
    * The elements are detached from their document, so the document itself
    * need not be kept.
    *
    * @param screenElements The screen elements, in order
    */
   public WhiteboardModel(List screenElements)
   {
      // Copied first, since detaching changes a live list of children.
      Object[] elements = screenElements.toArray();
      for (int i = 0; i < elements.length; i++)
      {
         screens.add(((Element)elements[i]).detach());
      }
   }
}
