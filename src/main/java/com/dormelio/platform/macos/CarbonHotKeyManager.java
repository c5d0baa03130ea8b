package com.dormelio.platform.macos;

import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Carbon API level manager for hot key registration and events on MacOS X.  This class
 * relies on the native methods of {@link CarbonHotKey} in order to operate correctly.
 * Individual hot keys should be declared in instances of the {@link CarbonHotKey} class.
 *
 */
public final class CarbonHotKeyManager
   implements CarbonHotKey.CarbonEventHandlerInterface, PropertyChangeListener
{

   /** Debug flag name for this class. */
   public static final String DEBUG_FLAG = "HotKey";

   // Various constants defined internally by this class

   // Carbon Event names that we handle from the format:  Class.Kind

   /** Keyboard event class. */
   private static final int kEventClassKeyboard = MacCommonBase.convertFileType("keyb"); //$NON-NLS-1$

   /** Key-Pressed kind of keyboard event */
   private static final int kEventHotKeyPressed = 5;

   /** Key-Released kind of keyboard event */
   private static final int kEventHotKeyReleased = 6;

   /** HotKeyID parameter name. */
   private static final int kEventParamDirectObject = MacCommonBase.convertFileType("----"); //$NON-NLS-1$

   /** HotKeyID event type */
   private static final int kTypeEventHotKeyID = MacCommonBase.convertFileType("hkid"); //$NON-NLS-1$

   // OSErr constants returned by actions in this class.

   /**
    * Carbon operation status code -- no error occurred.
    */
   private static final int noErr = 0;

   /**
    * Carbon operation status code -- EventHandler did not handle this event.
    */
   private static final int eventNotHandledErr = -9874;

   //
   // Other constants
   //

   /** Lock object used for all Carbon resources on non-Carbon threads */
   private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();

   // Data members

   /** Carbon API level reference for the hot key event handler registered with the system */
   private static long handlerRef = 0;

   /** Hot key manager instance which is valid if successfully initialized */
   private static CarbonHotKeyManager instance = null;

   /** List of accelerator key bindings (CarbonHotKey objects) */
   private static ArrayList keyList = new ArrayList();

   /** Priority queue for scheduling key hits into application level change events */
   private MTPriorityQueue queue = null;

   // Public and protected methods

   static
   {
      try
      {
         // Installing the Carbon handler can fail. The error is swallowed here and shows up only
         // as loadedOK() returning false, which makes every CarbonHotKey constructor throw.
         instance = new CarbonHotKeyManager();
      }
      catch (Throwable t)
      {
         if (PlatformDebug.HOT_KEYS.show()) Debug.exception(CarbonHotKeyManager.class, "<static>", t, true); //$NON-NLS-1$
         instance = null;
      }
   }

   /**
    * Test if this class loaded OK and is ready for use.
    *
    * @return <b>true</b> if static init ran OK, <b>false</b> if not.
    */
   public static boolean loadedOK()
   {
      return (instance != null);
   }

   /**
    * Registers a key binding with the list of currently active accelerators.
    *
    * @param key the key hot key to register
    *
    * @return <b>true</b> if the entry added to keyList, <b>false</b> otherwise.
    */
   public static boolean registerHotKey(CarbonHotKey key)
   {
      boolean result = false;

      if (key == null) return result;

      Debug.lockEnter(null, "registerHotKey", "hotKeyList", keyList); //$NON-NLS-1$ //$NON-NLS-2$
      try
      {
         synchronized (keyList)
         {
            // Duplicates are rejected and false is returned for them. CarbonHotKey keeps Object
            // identity equality, so only the same instance counts as a duplicate.
            if (!keyList.contains(key)) result = keyList.add(key);
         }
      }
      finally
      {
         Debug.lockLeave(null, "registerHotKey", "hotKeyList", keyList); //$NON-NLS-1$ //$NON-NLS-2$
      }

      return result;
   }

   /**
    * Unregister a hot key binding from the current list of active global accelerators.
    *
    * @param key the key to unregister
    */
   public static void unregisterHotKey(CarbonHotKey key)
   {
      if (key == null) return;

      Debug.lockEnter(null, "unregisterHotKey", "hotKeyList", keyList); //$NON-NLS-1$ //$NON-NLS-2$
      try
      {
         synchronized (keyList)
         {
            int which = keyList.indexOf(key);
            // A key that is not listed is ignored, so unregistering twice is a no-op.
            if (which >= 0) keyList.remove(which);
         }
      }
      finally
      {
         Debug.lockLeave(null, "unregisterHotKey", "hotKeyList", keyList); //$NON-NLS-1$ //$NON-NLS-2$
      }
   }

   /**
    * Remove all of the hot key bindings for this application and clear the manager registration
    * list.  All active hot keys are disposed.
    */
   public static void removeHotKeys()
   {
      Debug.lockEnter(null, "removeHotKeys", "hotKeyList", keyList); //$NON-NLS-1$ //$NON-NLS-2$

      try
      {
         // keyList stays locked across every dispose. Each dispose re-enters this lock in
         // unregisterHotKey, which Java allows for the same thread, and takes the Carbon lock
         // while this one is still held.
         synchronized (keyList)
         {
            // Iterate over a copy, since disposing a key removes it from keyList
            Iterator it = new ArrayList(keyList).iterator();
            while (it.hasNext())
            {
               Object candidate = it.next();
               try
               {
                  ((CarbonHotKey) candidate).dispose();
               }
               catch (Throwable t)
               {
                  // Be sure this list is clear
               }
            }
            // The list is cleared even if some dispose threw, because those failures are swallowed
            // above.
            keyList.clear();
         }
      }
      finally
      {
         Debug.lockLeave(null, "removeHotKeys", "hotKeyList", keyList); //$NON-NLS-1$ //$NON-NLS-2$
      }
   }

   /**
    * Retrieve a particular key binding from the list of the active global accelerators.
    *
    * @param uid the unique accelerator ID
    * @return the key binding on success, <b>null</b> on failure. 
    */
   public static CarbonHotKey findHotKey(long uid)
   {
      CarbonHotKey result = null;
      Debug.lockEnter(null, "findHotKey", "hotKeyList", keyList); //$NON-NLS-1$ //$NON-NLS-2$
      try
      {
         synchronized (keyList)
         {
            // Linear scan where the first key with a matching ID wins. Entries that are not
            // CarbonHotKey are skipped, and null is returned when nothing matches.
            Iterator it = keyList.iterator();
            while (it.hasNext())
            {
               Object candidate = it.next();
               try
               {
                  if (((CarbonHotKey) candidate).getUniqueID() != uid) continue;
                  result = (CarbonHotKey) candidate;
                  break;
               }
               catch (Throwable t)
               {
                  // ok, don't match
               }
            }
         }
      }
      finally
      {
         Debug.lockLeave(null, "findHotKey", "hotKeyList", keyList); //$NON-NLS-1$ //$NON-NLS-2$
      }

      return result;
   }

   // Constructors. Private. Only one instance per running system.

   /**
    * Construct an instance of this hot key manager.
    */
   private CarbonHotKeyManager()
   {
      // The handler is installed before the queue exists. No key can be listed until the static
      // initialiser finishes, because CarbonHotKey checks loadedOK first, so an early event finds
      // nothing and never reaches the queue.
      super();

      // Register our application level event handler, abort if unable to do so
      int err = createHandler();
      if (err != 0)
      {
         throw new RuntimeException("Mac OS error installing hot key Carbon event handler: " + err); //$NON-NLS-1$
      }

      // Start up the processing queue
      queue = new MTPriorityQueue("Carbon Hot Key Queue", //$NON-NLS-1$
            new QueuedProcessorAdapter()
            {
               public void process(Object o, Object context)
               {
                  doProcess(o);
               }
            });
      // "Start" is not a CarbonHotKey, so doProcess ignores it.
      queue.process("Start"); //$NON-NLS-1$
   }

   /**
    * Get rid of the registered event hot keys and our application level event hot key handler
    * with Carbon.
    */
   public void dispose()
   {
      // Keys are removed first, while the event handler is still installed.
      removeHotKeys();
      disposeHandler();
   }

   /*
    * Attempt to handle an accelerator event. 
    */
   public int carbonEventHandler(long handlerRef, long eventRec, int userData)
   {
      try
      {

         // Get the hot key ID from the event, otherwise bail from this and chain on from here.
         long[] hotKeyID = new long[1];
         int err = CarbonHotKey.carbonGetEventParameterHotKeyID(eventRec, kEventParamDirectObject, hotKeyID);
         // Only a readable ID that matches a listed key counts as handled. Anything else,
         // including a failed parameter read, is passed to the next handler.
         if ((err == noErr) && processHotKeyEvent(hotKeyID[0])) return noErr;

         // Not handled here, pass the event on to the next handler
         return CarbonHotKey.carbonCallNextEventHandler(handlerRef, eventRec);
      }
      catch (Throwable t)
      {
         // No Throwable is allowed to escape into the native callback. eventNotHandledErr lets
         // Carbon try other handlers.
         return eventNotHandledErr;
      }
   }

   /**
    * Attempt to locate and fire the hot key command Runnable from the
    * hot-key global eventID value which is passed from the event handler.
    *
    * @param uid The unique ID for the hot-key which was triggered
    * @return <b>true</b> on success, <b>false</b> on failure.
    */
   private boolean processHotKeyEvent(long uid)
   {
      CarbonHotKey target = CarbonHotKeyManager.findHotKey(uid);
      // A found key counts as handled even when it is disabled or has no action. That decision is
      // made later, in execute().
      if (target == null) return false;

      // Avoid triggering the action on the Carbon event handler thread
      queue.process(target);

      // The event was handled
      return true;
   }

   /**
    * Invoke the queued action for this hot key.
    *
    * @param obj Object which triggers this action (ideally a
    * CarbonHotKey type, but errors checked here).
    */
   private void doProcess(Object obj)
   {
      // Be sure we can use this object
      if (!(obj instanceof CarbonHotKey)) return;
      // This runs on the queue thread, and runAction hands the action on again to CarbonHotKey's
      // action thread.
      CarbonHotKey target = (CarbonHotKey) obj;

      // Log some stats for debugging
      if (PlatformDebug.HOT_KEYS.show())
         Debug.message(this, "doProcess", "Triggered hot key: " + Long.toHexString(target.getUniqueID())); //$NON-NLS-1$ //$NON-NLS-2$

      // Now let the hot key object deal with invoking its action.
      target.runAction();
   }

   /**
    * Install the required application level EventHandler for Carbon events. This routine registers
    * the handler callback method and provides some misc. information for use when that event fires
    * within an event record.
    */
   private int createHandler()
   {
      final CarbonHotKey.CarbonEventHandlerInterface eventHandler = this;
      int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
      {
         int result = 0;

         public void run()
         {
            try
            {
               long[] tmpRef = new long[1];

               tmpRef[0] = 0;

               // Only the pressed kind is installed, so release events never arrive here. The
               // userData passed is this manager's hashCode.
               result = CarbonHotKey.carbonInstallEventHandler(eventHandler, kEventClassKeyboard, kEventHotKeyPressed,
                     eventHandler.hashCode(), tmpRef);
               // handlerRef stays 0 on failure, and disposeHandler relies on that to skip removal.
               if (result == noErr) handlerRef = tmpRef[0];

               if (PlatformDebug.HOT_KEYS.show()) Debug.message(this, "createHandler", //$NON-NLS-1$
                     "Registered event handler: " + kEventClassKeyboard + ":" + kEventHotKeyPressed + //$NON-NLS-1$ //$NON-NLS-2$
                           " ref=0x" + Long.toHexString(handlerRef) + //$NON-NLS-1$
                           " result=" + result); //$NON-NLS-1$
            }
            catch (Throwable t)
            {
               Debug.exception(this, "run (for CarbonHotKeyManager.createHandler)", t, true); //$NON-NLS-1$
               if (result == 0) result = -1;
            }
         }

         public int intResult()
         {
            return result;
         }
      });

      // The debug listener is attached only when installation succeeded. The native flag is synced
      // once here and afterwards only through propertyChange.
      if (err == noErr) PlatformDebug.HOT_KEYS.addPropertyChangeListener(this);
      CarbonHotKey.setDebugIONative(PlatformDebug.HOT_KEYS.show());

      // Log debug info or report error
      if ((err != noErr) && PlatformDebug.HOT_KEYS.show())
      {
         Debug.message(this, "createHandler", "MacOS error in InstallEventHandler: " + err); //$NON-NLS-1$ //$NON-NLS-2$
      }
      else if (PlatformDebug.HOT_KEYS.show())
      {
         Debug.message(this, "createHandler", "Installed HotKey Carbon Event handler: " + handlerRef); //$NON-NLS-1$ //$NON-NLS-2$
      }

      return err;
   }

   /**
    * Remove the application level event handler from Carbon.
    */
   private void disposeHandler()
   {
      final CarbonHotKey.CarbonEventHandlerInterface eventHandler = this;
      // The listener is detached before the early return, so it is removed even when no handler
      // was ever installed.
      PlatformDebug.HOT_KEYS.removePropertyChangeListener(this);
      if (handlerRef == 0) return;

      // Try to remove the Carbon entry for this event handler
      int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
      {
         int result = 0;

         public void run()
         {
            try
            {
               if (handlerRef != 0)
               {
                  long tmp = handlerRef;
                  // Cleared before the native call, so a failed removal is not attempted again.
                  handlerRef = 0;
                  result = CarbonHotKey.carbonRemoveEventHandler(tmp);
                  if (PlatformDebug.HOT_KEYS.show()) Debug.message(this, "createHandler", //$NON-NLS-1$
                        "Registered event handler: " + //$NON-NLS-1$
                              " ref=0x" + Long.toHexString(tmp) + //$NON-NLS-1$
                              " result=" + result); //$NON-NLS-1$
               }
            }
            catch (Throwable t)
            {
               Debug.exception(this, "run (for CarbonHotKeyManager.disposeHandler)", t, true); //$NON-NLS-1$
               if (result == 0) result = -1;
            }
         }

         public int intResult()
         {
            return result;
         }
      });
      if ((err != noErr) && PlatformDebug.HOT_KEYS.show())
      {
         Debug.message(this, "disposeHandler", "MacOS error in RemoveEventHandler: " //$NON-NLS-1$ //$NON-NLS-2$
               + err);
      }
   }

   /**
    * Handle changes in JAVA debug flag settings
    * 
    * @param ev
    *           The <code>PropertyChangeEvent</code> describing what changed.
    * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
    */
   public void propertyChange(PropertyChangeEvent ev)
   {
      // Pass the state of this debug flag on to our JNI world view
      if (ev.getSource() == PlatformDebug.HOT_KEYS) CarbonHotKey.setDebugIONative(PlatformDebug.HOT_KEYS.show());
   }

   /**
     * Load a class by name, converting a missing class into a NoClassDefFoundError.
     * 
     * @param className
     *           Name of the class to load
     * @return Reference for the class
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
