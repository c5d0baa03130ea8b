package com.dormelio.groupware.whiteboard;

import com.dormelio.groupware.ApplicationBean;

/**
 * The context that the parts of a whiteboard share: the bean that shows the
 * whiteboard.
 */
public class WhiteboardContext
{
   private ApplicationBean bean = null;

   /**
    * Creates the context of a whiteboard.
    *
    * @param bean The bean that shows the whiteboard
    */
   public WhiteboardContext(ApplicationBean bean)
   {
      this.bean = bean;
   }

   /**
    * Returns the bean that shows the whiteboard. Dialogs of the whiteboard
    * are placed over it.
    */
   public ApplicationBean getBean()
   {
      return bean;
   }
}
