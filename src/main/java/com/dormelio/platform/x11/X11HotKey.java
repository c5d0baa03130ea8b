package com.dormelio.platform.x11;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.WorkerThread;

import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Per-JVM hotkeys on X11.
 */
public class X11HotKey
    implements HotKey
{
    /** Actions are serialized on their own thread. */
    private static final SerializerThread actionThread = new SerializerThread("X11HotKey Action Thread");

    /** Event processing thread. */
    private static Thread xEventThread = null;

    /**
     * Order matters: the library loads before setDebugMode calls native code, and the event thread
     * starts before any hot key can register.
     */
    static
    {
        // Load the native library

        System.loadLibrary("X11HotKeys");

        // Track debug state changes, and set the initial debug state.

        PlatformDebug.HOT_KEYS.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent ev)
                {
                    // Forwards every change of the HOT_KEYS debug flag to the native library.
                    X11HotKey.setDebugMode(PlatformDebug.HOT_KEYS.show());
                }
            });

        X11HotKey.setDebugMode(PlatformDebug.HOT_KEYS.show());

        // Start up a thread to call the event-loop JNI level.  All events will
        // be routed into the JVM from this thread.

        xEventThread = new WorkerThread("X11 HotKey Event Thread")
            {
                public void run()
                {
                    if (PlatformDebug.HOT_KEYS.show())
                    {
                        Debug.message(this, "run", "X11 HotKey event thread starting");
                    }

                    // Cludge the startup check down to 1 thread-barrier.  Just
                    // notify the owner and go.

                    synchronized(this)
                    {
                        // This runs only after the starter's wait releases the monitor, since the
                        // starter holds it across start(). The notify cannot be lost.
                        notify();
                    }

                    // Runs the native event loop on this thread. Every hot key event enters the
                    // JVM from here.
                    X11HotKey.processEventsNative();

                    if (PlatformDebug.HOT_KEYS.show())
                    {
                        Debug.message(this, "run", "X11 HotKey event thread exiting");
                    }
                }
            };

        // Fire-up the thread and wait for its start message.

        synchronized(xEventThread)
        {
            xEventThread.setDaemon(true);
            xEventThread.start();

            try
            {
                // Waits at most one second. If the thread has not signalled, class initialization
                // continues anyway, and register checks isAlive later.
                xEventThread.wait(1000);
            }
            catch(Throwable th)
            {}
        }
    }

    /** Hotkey key code. */
    private int keyCode = KeyEvent.VK_UNDEFINED;

    /** Hotkey modifiers. */
    private int modifiers = 0;

    /** Hotkey action. */
    private Runnable action = null;

    /** Hotkey enablement. */
    private boolean enabled = true;

    /** Hotkey validity. */
    private boolean valid = false;

    /** Hotkey un-registration requirement. */
    private boolean needsDispose = true;

    /**
     * Shutdown the event handler thread.
     */
    public static void shutdown()
    {
        if (xEventThread != null && xEventThread.isAlive())
        {
            // Does nothing if the event thread never started or has already ended.
            shutdownNative();
        }
    }

    /**
     * Construct a new hot key.
     *
     * @param modifiers Modifiers of hot key.
     * @param keyCode Key code of hot key.
     * @param action Action to run when hot key is pressed.
     */
    public X11HotKey(int keyCode, int modifiers, Runnable action)
    {
        this.keyCode = keyCode;
        this.modifiers = modifiers;

        // A failed native registration still lets the constructor return, so callers must check
        // isValid. Only a dead event thread throws.
        this.action = action;

        // Declare intentions to the event-processor thread.

        this.register();
    }

    /**
     * <code>toString()</code> provides a text description of hotkey.
     *
     * @return The state of the hotkey.
     */
    public String toString()
    {
        return
            new StringBuffer
            (
                getClass().getName()
            ).append
            (
                ": "
            ).append
            (
                "key="
            ).append
            (
                KeyEvent.getKeyText(keyCode)
            ).append
            (
                " mod="
            ).append
            (
                KeyEvent.getKeyModifiersText(modifiers)
            ).append
            (
                " valid="
            ).append
            (
                valid
            ).append
            (
                " enabled="
            ).append
            (
                enabled
            ).append
            (
                " action="
            ).append
            (
                action
            ).toString();
    }

    /**
     * Return the keycode of the hot key.
     *
     * @return The keycode of the hot key.
     */
    public int getKeyCode()
    {
        return keyCode;
    }

    /**
     * Returns the modifiers of the hot key.
     *
     * @return The modifiers of the hot key.
     */
    public int getModifiers()
    {
        return modifiers;
    }

    /**
     * The description of the hotkey.
     *
     * @return description of the key sequence.
     */
    public String getKeyDesc()
    {
        return Platform.getKeystrokeText(keyCode, modifiers);
    }

    /**
     * Checks if there is an action for this hot key.
     *
     * @return True if there is an action.
     */
    public boolean hasAction()
    {
        return action != null;
    }

    /**
     * Sets the action for this hot key.
     *
     * @param action The action to set or null.
     */
    public void setAction(Runnable action)
    {
        this.action = action;
    }

    /**
     * Run the action for this hot key (if there is one).
     */
    public void runAction()
    {
        // Enabled is checked only when fired. A disabled hot key stays registered.
        if (enabled && action != null)
        {
            if (PlatformDebug.HOT_KEYS.show())
            {
                Debug.message(this, "runAction", "firing hot key: " + this.toString());
            }

            // Actions are queued on the shared action thread, so runAction returns at once and
            // actions from all hot keys run one at a time.
            actionThread.invokeLater(action);
        }
    }

    /**
     * Returns whether the hot key is enabled.
     *
     * @return Current enabled state.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Sets whether the hot key is enabled.
     *
     * @param enabled Whether it should be enabled.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * The validity of the hotkey.
     *
     * @return True if hotkey is valid.
     */
    public boolean isValid()
    {
        return valid;
    }

    /**
     * Free the hot key for future use.
     */
    public void dispose()
    {
        if (needsDispose)
        {
            if (valid)
            {
                // An invalid hot key is only marked disposed. Later calls do nothing.
                unregister();
            }

            needsDispose = false;
        }
    }

    /**
     * The disposed state of the hotkey.
     *
     * @return True if hotkey has been disposed.
     */
    public boolean isDisposed()
    {
        return !needsDispose;
    }

    /**
     * Call native registration.
     */
    private void register()
    {
        if (valid)
        {
            return;
        }

        if (xEventThread != null && xEventThread.isAlive())
        {
            // The class lock serializes native register and unregister calls across all hot keys
            // of this class.
            synchronized(getClass())
            {
                if (registerNative(keyCode, modifiers))
                {
                    valid = true;
                }
            }
        }
        else
        {
            throw new RuntimeException("X11 Event Processor is not running.");
        }
    }

    /**
     * Call native un-registration.
     */
    private void unregister()
    {
        if (!valid)
        {
            return;
        }

        if (xEventThread != null && xEventThread.isAlive())
        {
            synchronized(getClass())
            {
                // Cleared before the native call, so a throwing unregisterNative still leaves the
                // hot key invalid.
                valid = false;
                unregisterNative();
            }
        }
        else
        {
            throw new RuntimeException("X11 Event Processor is not running.");
        }
    }

    /**
     * Set the debugging mode for the native library.  Passes the request on to
     * the native entry point.
     *
     * @param state True for debugging mode, false for standard operation.
     */
    static void setDebugMode(boolean state)
    {
        try
        {
            // Failures are swallowed so that class initialization and the debug listener never
            // fail on this call.
            setDebugModeNative(state);
        }
        catch (Throwable th)
        {
            if (PlatformDebug.HOT_KEYS.show())
            {
                Debug.message(X11HotKey.class, "setDebugMode", Debug.getStackTrace(th));
            }
        }
    }

    /**
     * JNI entry point for the <code>setDebugMode</code> method.
     */
    private static native void setDebugModeNative(boolean state);

    /**
     * JNI entry point for the <code>register</code> method.
     *
     * @param key The key code to register.
     * @param modifiers The modifiers to register.
     * @return True if the hot key was registered.
     */
    private native boolean registerNative(int key, int modifiers);

    /**
     * JNI entry point for the <code>unregister</code> method.
     */
    private native void unregisterNative();

    /**
     * JNI entry point for the <code>processEvents</code> method.
     */
    private static native void processEventsNative();

    /**
     * JNI entry point for the <code>shutdown</code> method.
     */
    private static native void shutdownNative();

    /**
     * Gets the screen insets on a given display.
     *
     * @param displayName Identification name of the display to use.
     * @return Insets of the screen.
     */
    public static native Insets getScreenInsetsNative(String displayName);
}
