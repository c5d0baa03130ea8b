package com.dormelio.platform.macos;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.SerializerThread;

import java.awt.event.KeyEvent;

/**
 * Encapsulation of a Carbon API level hot key on MacOS X. In order to operate correctly this class
 * must be linked with {@link CarbonHotKeyManager}, which contains the event handler for Carbon
 * hot key events.
 * 
 */
public final class CarbonHotKey implements HotKey
{
   // Various constants defined internally by this class
   /**
    * The name of the JNI library built from the CarbonHotKey and CarbonHotKeyManager native method
    * implementations.
    */
   private static final String JNI_LIB_NAME = "carbonhotkeys";

   /**
    * Signature of this class.
    */
   private static final String vClassSignatureStr = "vCls";

   /**
    * Long constant encoded from the class signature string. This value is used in hot-key
    * identifiers.
    */
   private static final long vClassSignature = MacCommonBase
         .convertFileType(vClassSignatureStr);

   /**
    * Lock object used for the Carbon resources on non-Carbon threads.
    */
   private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();

   /**
    * SerializerThread for invoking actions, so they do not run on the Carbon event handler callback.
    */
   private static final SerializerThread actionThread = new SerializerThread(
         "HotKey Action Thread");
   // Data members

   /**
    * The Runnable to execute when this class is triggered.
    */
   private Runnable action = null;

   /**
    * Flag indicating whether or not the keystroke requested is enabled.
    */
   private boolean enabledFlag = false;

   /**
    * Carbon API level reference for the hot key registered with the system.
    */
   private long hotKeyRef = 0;

   /**
    * The Java keyCode requested for this accelerator. Values are just as provided in the
    * Keystroke.
    */
   private int javaKeyCode = 0;

   /**
    * The Java modifiers requested for this accelerator. Values are just as provided in the
    * Keystroke.
    */
   private int javaKeyMod = 0;

   /**
    * The Carbon API level keyCode mapped from {@link #javaKeyCode}. Must not be -1 before we'll
    * try to register with the OS.
    */
   private int carbonKeyCode = 0;

   /**
    * The Carbon API level modifier flags mapped from {@link #javaKeyMod}. May be zero and still
    * allow system hot-key registration.
    */
   private int carbonKeyMod = 0;

   /**
    * The unique ID for this hot key. Generated from the class signature and this object's hashCode.
    */
   private long id = 0;

   // Constructors
   static
   {
      // Load up the JNI library, if necessary
      System.loadLibrary(JNI_LIB_NAME);

      // Report the version of the loaded library
      int vers = CarbonHotKey.getHotKeysVersionNative();
      // The native version packs major, minor and revision into one int. For example, 0x00010203
      // is logged as 1.2.3.
      Debug
            .message(CarbonHotKey.class, "<clinit>", "Loaded native hot keys library: " + //$NON-NLS-1$ //$NON-NLS-2$
                  ((vers >> 16) & 0xFFFF) + "." + ((vers >> 8) & 0xFF) + "." + (vers & 0xFF)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
   }

   /**
    * Test if this class loaded OK and is ready for use.
    * 
    * @return <b>true</b> if static init ran OK, <b>false</b> if not.
    */
   public static boolean loadedOK()
   {
      // If System.loadLibrary fails in the static block, class initialisation is aborted. So once
      // this method can run, the library is loaded, and there is no failure case left to report
      // here.
      return true;
   }

   /**
    * Construct a hot key given the keyboard settings and summary.
    * 
    * @param keyCode
    *            The Java key code used for this hot key.
    * @param modifiers
    *            Modifier keys required for this hot key. This uses the same bit mappings provided by
    *            AWT.
    * @param anAction
    *            The Runnable which is executed. Execution is queued on the hot key action thread.
    */
   public CarbonHotKey(int keyCode, int modifiers, Runnable anAction)
   {
      super();
      if (!loadedOK())
      {
         throw new RuntimeException("CarbonHotKey failed to load correctly, hot keys unavailable."); //$NON-NLS-1$
      }
      // This call forces the manager's static initialiser, which installs the single Carbon event
      // handler. Without that handler a registered key would never be dispatched.
      if (!CarbonHotKeyManager.loadedOK())
      {
         throw new RuntimeException(
               "CarbonHotKeyManager failed to load correctly, hot keys unavailable."); //$NON-NLS-1$
      }

      this.javaKeyCode = keyCode;
      this.javaKeyMod = modifiers;
      this.action = anAction;

      // The identifier should be unique for each registration. We force
      // these events to be the same signature and use this object's
      // hashCode as a unique ID.
      this.id = (vClassSignature << 32) | (hashCode());

      // Register this hot key with the OS, abort if unable to do so
      int err = registerHotKey();
      // On failure hotKeyRef is still 0 and the key was never added to the manager, so nothing has
      // to be undone before throwing.
      if (err != 0)
      {
         throw new RuntimeException("Mac error " + err + //$NON-NLS-1$
               " registering hot key: " + Long.toHexString(getUniqueID()) + //$NON-NLS-1$
               " (key=" + keyCode + //$NON-NLS-1$
               ", mod=" + modifiers + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      // This is reached only after a successful registration, so every constructed key starts
      // enabled.
      this.enabledFlag = true;
      if (PlatformDebug.HOT_KEYS.show())
         Debug.message(this, "<init>", "Registered hot key: " + //$NON-NLS-1$ //$NON-NLS-2$
               "ID=" + Long.toHexString(getUniqueID()) + //$NON-NLS-1$
               " key=" //$NON-NLS-1$
               + ((modifiers != 0) ? (KeyEvent.getKeyModifiersText(modifiers) + "+") : "") + //$NON-NLS-1$ //$NON-NLS-2$
               KeyEvent.getKeyText(keyCode) + " (CarbonKey=" + carbonKeyCode + //$NON-NLS-1$
               " CarbonMod=" + carbonKeyMod + ")"); //$NON-NLS-1$ //$NON-NLS-2$
   }

   // HotKey interface methods

   public int getKeyCode()
   {
      // Returns the Java values exactly as given, not the Carbon translation.
      return javaKeyCode;
   }

   public int getModifiers()
   {
      return javaKeyMod;
   }

   public String getKeyDesc()
   {
      return Platform.getKeystrokeText(javaKeyCode, javaKeyMod);
   }

   public boolean hasAction()
   {
      return action != null;
   }

   public void setAction(Runnable anAction)
   {
      // The action may be replaced or cleared at any time. With a null action a trigger does
      // nothing, but the key stays registered.
      action = anAction;
   }

   public void runAction()
   {
      execute();
   }

   public boolean isEnabled()
   {
      return enabledFlag;
   }

   public void setEnabled(boolean enabled)
   {
      // This flag only gates execute(). A disabled key stays registered with the OS and listed in
      // the manager, so its keystroke is still consumed and simply does nothing.
      enabledFlag = enabled;
   }

   public boolean isValid()
   {
      // Validity depends only on the native reference, so a disabled key is still valid.
      return !isDisposed();
   }

   public void dispose()
   {
      // Repeated calls do nothing, because unregisterHotKey returns at once when hotKeyRef is 0.
      unregisterHotKey();
   }

   public boolean isDisposed()
   {
      // Also true for a key whose OS registration failed, because hotKeyRef is set only on
      // success.
      return hotKeyRef == 0;
   }

   public long getUniqueID()
   {
      return id;
   }

   // Other public methods

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      return getClass().getName() + ": " + //$NON-NLS-1$
            "key=" + KeyEvent.getKeyText(javaKeyCode) + //$NON-NLS-1$
            " mod=" + KeyEvent.getKeyModifiersText(javaKeyMod) + //$NON-NLS-1$
            " id=" + Long.toHexString(getUniqueID()) + //$NON-NLS-1$
            " enabled=" + enabledFlag + //$NON-NLS-1$
            " action=" + ((action == null) ? "NONE" : action.toString()); //$NON-NLS-1$ //$NON-NLS-2$
   }

   // Private and protected methods

   /**
    * Execute the command Runnable for this hot key, if any. The action should operate only on the
    * event thread if it is to make effective UI changes.
    */
   private void execute()
   {
      // The action always runs on the shared action thread, never on the caller's. It is read at
      // trigger time, so setAction affects later triggers.
      if (enabledFlag && (action != null))
      {
         actionThread.invokeLater(action);
      }
   }

   /**
    * Install this hot key into application-level Carbon system registry and don't return until the
    * OS acknowledges the change.
    * 
    * @return 0 for no error, or non-zero Carbon error value otherwise. Also returns -1 for
    *         internal errors and -2 if the key code or modifiers have no Carbon mapping.
    */
   protected int registerHotKey()
   {
      // Key translation and RegisterEventHotKey run under the Carbon lock. The carbonKeyCode and
      // carbonKeyMod written inside are read again by the constructor's debug output.
      int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
      {
         int result = 0;

         public void run()
         {
            try
            {
               long[] tmpRef = new long[1];

               // Translate from Java keycode/modifiers into Carbon keycode and modifiers
               carbonKeyCode = MacCommonBase.translateKeyCode(javaKeyCode);
               carbonKeyMod = MacCommonBase.translateModifier(javaKeyMod);
               // A result of -1 from either translation means there is no Carbon equivalent, and
               // both must map before the OS is asked. A zero modifier mask is still accepted.
               if ((carbonKeyCode == -1) || (carbonKeyMod == -1))
               {
                  if (PlatformDebug.HOT_KEYS.show())
                  {
                     Debug.message(
                           this,
                           "registerHotKey",
                           "No carbon mapping: " + //$NON-NLS-1$ //$NON-NLS-2$
                                 "key=" + KeyEvent.getKeyText(javaKeyCode) + //$NON-NLS-1$
                                 "=" + Integer.toHexString(javaKeyCode) + //$NON-NLS-1$
                                 " mod=" + KeyEvent.getKeyModifiersText(javaKeyMod) + //$NON-NLS-1$
                                 "=" + Integer.toHexString(javaKeyMod)); //$NON-NLS-1$
                  }
                  result = -2;
                  return;
               }

               tmpRef[0] = 0;

               result = carbonRegisterEventHotKey(carbonKeyCode, carbonKeyMod, getUniqueID(),
                     tmpRef);
               if (result != 0)
               {
                  // Failed to register the key, don't remember its reference
                  return;
               }

               // The reference is stored only after a zero result, so isDisposed() reports true
               // for any failed registration.
               hotKeyRef = tmpRef[0];
            }
            catch (Throwable t)
            {
               Debug.exception(this, "run", t, true); //$NON-NLS-1$
               // A native error already stored is kept. Only an exception thrown before any result
               // was set becomes -1.
               if (result == 0)
               {
                  result = -1;
               }
            }
         }

         public int intResult()
         {
            return result;
         }
      });

      // On success, record the keystroke mapping in the manager
      if (err == 0)
      {
         // The manager learns of the key only after the OS has accepted it. A press that arrives
         // in between finds no key and is passed on to the next handler.
         CarbonHotKeyManager.registerHotKey(this);
         if (PlatformDebug.HOT_KEYS.show())
            Debug.message(this, "registerHotKey", "Created hot key: " + toString()); //$NON-NLS-1$ //$NON-NLS-2$
      }

      // Otherwise report an error if appropriate
      else if (PlatformDebug.HOT_KEYS.show() && (err != -1))
      {
         // -1 is not reported here because the exception was already logged inside the lock. -9878
         // is the code this class treats as a duplicate registration within the process.
         if (err == -2)
         {
            Debug.message(this, "registerHotKey", "Undefined keycode mapping."); //$NON-NLS-1$ //$NON-NLS-2$
         }
         else if (err == -9878)
         {
            Debug.message(this, "registerHotKey", "Hot key already in use by this process."); //$NON-NLS-1$ //$NON-NLS-2$
         }
         else
         {
            Debug.message(this, "registerHotKey", "MacOS error in RegisterEventHotKey: " + err); //$NON-NLS-1$ //$NON-NLS-2$
         }
      }

      return err;
   }

   /**
    * De-register this hot key from the Carbon system registry.
    */
   protected void unregisterHotKey()
   {
      // fast return if not registered
      if (hotKeyRef == 0)
         return;

      // First indicate to hot key manager that we are being de-registered. Those event
      // handlers could be triggered before we remove ourselves from the Carbon system.
      CarbonHotKeyManager.unregisterHotKey(this);

      // Try to remove this hot key from the Carbon list
      int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
      {
         int result = 0;

         public void run()
         {
            try
            {
               // Checked again under the Carbon lock, because another thread may have cleared it
               // after the unlocked check above.
               if (hotKeyRef != 0)
               {
                  long tmp = hotKeyRef;
                  // Cleared before the native call, so the key counts as disposed even if
                  // UnregisterEventHotKey fails or throws, and a later dispose does nothing.
                  hotKeyRef = 0;
                  result = carbonUnregisterEventHotKey(tmp);
               }
            }
            catch (Throwable t)
            {
               Debug.exception(this, "run", t, true); //$NON-NLS-1$
               if (result == 0)
               {
                  result = -1;
               }
            }
         }

         public int intResult()
         {
            return result;
         }
      });
      // Errors are only logged. The caller gets no status, and by now the key is already out of
      // the manager and marked disposed.
      if (err != 0)
      {
         if (PlatformDebug.HOT_KEYS.show())
         {
            Debug.message(this, "unregisterHotKey", "MacOS error in UnregisterEventHotKey: " + //$NON-NLS-1$ //$NON-NLS-2$
                  err);
         }
      }
      else if (PlatformDebug.HOT_KEYS.show())
      {
         Debug.message(this, "unregisterHotKey", "De-registered hot key: " + this.toString()); //$NON-NLS-1$ //$NON-NLS-2$
      }
   }

   /**
    * Cached KeyEvent class reference.
    */
   static Class keyEventClass;

   /**
    * Look up the integer value of a KeyEvent constant.
    * 
    * @param name
    *            The name of the constant as found within the KeyEvent class.
    * @return The integer value corresponding to that KeyEvent value, or 0 if the name could not be
    *         located.
    */
   private static int findKeyCode(String name)
   {
      try
      {
         // The KeyEvent class is loaded once and then cached. An unknown name, a non-int field or
         // any other failure yields 0.
         return (keyEventClass == null ? (keyEventClass = loadClass("java.awt.event.KeyEvent")) //$NON-NLS-1$
               : keyEventClass).getField(name).getInt(null);
      }
      catch (Throwable t)
      {
         return 0;
      }
   }

   /**
    * Test if two Java keycodes translate to the same underlying Carbon keycode.
    * 
    * @param a
    *            First Java keycode to compare.
    * @param b
    *            Second Java keycode to compare.
    * @returns true if the two keycodes translate to the same underlying Carbon keycode, false if
    *          not (or if either keycode is 0).
    */
   private static boolean checkAlias(int a, int b)
   {
      // 0 is findKeyCode's "not found" value, so it never counts as an alias, even when both
      // arguments are 0.
      if (a == 0)
         return false;
      if (b == 0)
         return false;
      return (MacCommonBase.translateKeyCode(a) == MacCommonBase.translateKeyCode(b));
   }

   // Native methods

   /**
    * Get the JNI library version number.
    * 
    * @return The major version in the upper 16 bits, the minor version in bits 8-15 and the
    *         revision in the lowest 8 bits.
    */
   static native int getHotKeysVersionNative();

   /**
    * Communicate a change in the debug status flag to the native code.
    * 
    * @param flag
    *            The new state of the global debug flag
    */
   static native void setDebugIONative(boolean flag);

   /**
    * Allow a JAVA event handler to chain the received event to additional event handlers in the
    * system. It's just a wrapper to CallNextEventHandler.
    */
   static native int carbonCallNextEventHandler(long handlerRef, long eventRec);

   /**
    * Extract a parameter from an EventRecord. This method is just a wrapper around GetEventParameter.
    */
   static native int carbonGetEventParameter(long handlerRef, int eventClass, int eventKind, int userData,
         byte[] eventSpec);

   /**
    * Extract a HotKeyID from an event. Just a wrapper to extract the HotKeyID from GetEventParameter().
    */
   static native int carbonGetEventParameterHotKeyID(long eventRec, int paramName, long[] hotKeyID);

   /**
    * Register an event handler. Wrapper for calling InstallEventHandler().
    */
   static native int carbonInstallEventHandler(CarbonEventHandlerInterface javaHandler, int eventClass,
         int eventKind, int userData, long[] handlerRef);

   /**
    * Remove an event handler. Wrapper for calling RemoveEventHandler().
    */
   static native int carbonRemoveEventHandler(long handlerRef);

   /**
    * Register an event hot key with the OS. Wrapper for calling RegisterEventHotKey().
    */
   static native int carbonRegisterEventHotKey(int keyCode, int modifiers, long uniqueID, long[] hotKeyRef);

   /**
    * Remove an event hot key from the OS. Wrapper for calling UnregisterEventHotKey()
    */
   static native int carbonUnregisterEventHotKey(long hotKeyRef);

   /**
    * Callback interface for Carbon event handlers.
    */
   public interface CarbonEventHandlerInterface
   {
      /**
       * The Carbon Event handler method signature. A JAVA instance can create a mapping to a JNI
       * entry point by use of <code>carbonInstallEventHandler</code>. Then when that event is
       * triggered in the Carbon system, the JNI bridge will call the entry point of that instance
       * (with the given userData value).
       * 
       * @param handlerRef
       *            The reference to the handler call (passed back to allow the user
       *            to call <em>CallNextEventHandler</em>).
       * @param eventRec
       *            The reference to the event record for the currently processing event.
       * @param userData
       *            The userData integer value passed to the <em>InstallEventHandler</em> instance
       *            within the system.
       */
      int carbonEventHandler(long handlerRef, long eventRec, int userData);
   }

   /**
    * Load a class by name, converting a missing class into a NoClassDefFoundError.
    * 
    * @param className
    *            Name of the class to load
    * @return Reference for the class
    */
   static Class loadClass(String className)
   {
      try
      {
         // The checked ClassNotFoundException becomes an unchecked error, so callers need no
         // throws clause.
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
