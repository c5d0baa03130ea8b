package com.dormelio.platform.macos;

import com.dormelio.util.Debug;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * A set of native window services offered at the Java Abstract Windowing Toolkit level on Mac OS X.
 * <p>
 * At the JAVA level the services built at this level are:
 * <ul>
 * <li>Make a window floating on top
 * </ul>
 *
 */
public class JAWTServices
{
   private static final String LIB_NAME = "CocoaWindowServices";

   private static final ComponentListener deferredFloater;

   static
   {
      // Load up the JNI library and report its version
      System.loadLibrary(LIB_NAME);
      int vers = getVersionNative();
      // Same version packing as the hot key library: 0x00010203 is logged as 1.2.3.
      Debug.message(JAWTServices.class, "<clinit>", "Loaded cocoa window services lib version " + (vers >> 16) + "."
            + ((vers >> 8) & 0xFF) + "." + (vers & 0xFF));

      // One listener instance is shared by every floating window. It keeps no per-window state and
      // takes the window from each event.
      deferredFloater = new ComponentAdapter()
      {
         public void componentShown(ComponentEvent ev)
         {
            Window w = null;
            try
            {
               // A component that is not a Window makes the cast fail, leaving w null so the event
               // is ignored.
               w = (Window) ev.getComponent();
            }
            catch (Throwable ignored)
            {
               w = null;
            }
            if (w != null)
            {
               final Window win = w;
               Runnable floatAction = new Runnable()
               {
                  public void run()
                  {
                     // Checked again because the window may have been hidden before this deferred
                     // run happens.
                     if (win.isShowing()) try
                     {
                        floatWindowNative(win, true);
                     }
                     catch (Throwable t)
                     {
                        Debug.exception(this, "componentShown", t, true, "During deferred show of " + win);
                     }
                  }
               };
               Debug.swingInvokeLater(floatAction);
            }
         }
      };
   }

   // Native entry point holders


   /**
    * Get the version of the native JNI library.
    *
    * @return The major version in the upper 16 bits, the minor version in bits 8-15 and the
    *         revision in the lowest 8 bits.
    */
   private static native int getVersionNative();

   /**
    * Try to get a window to become a system-level floating window.  The best result is achieved if
    * this is called after the window has been shown (which is why the call is deferred until the
    * component-shown event is driven for the window).
    *
    * @param w window to set to floating status
    * @param floating flag indicating if the window should become floating or not.
    * @return 0 if all goes well, error code otherwise.
    */
   private static native int floatWindowNative(Window w, boolean floating);


   /**
    * Try to engage/disengage the specified window as a Mac-specific floating window.
    *
    * @param w window to get floating status.
    * @param mode <code>true</code> to declare that this window should float above other
    * app-level windows that are below it in the desktop level ordering, <code>false</code> to
    * send it back to normal.
    */
   public static void setFloatingWindow(Window w, boolean mode)
   {
      // Removing first means repeated calls with true never add a second copy of the shared
      // listener. With false the listener is simply dropped.
      w.removeComponentListener(deferredFloater);
      if (mode) w.addComponentListener(deferredFloater);
      // A window that is already showing changes now. A window shown later is floated by the
      // listener each time it is shown.
      if (w.isShowing()) floatWindowNative(w, mode);
   }

   /**
    * Load a class by name, converting a missing class into a NoClassDefFoundError.
    */
   static Class loadClass(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
