package com.dormelio.platform.windows;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.WorkerThread;

import java.awt.event.KeyEvent;

/**
 * A Windows specific HotKey.  The hot-key is registered by a native
 * listener that runs on its own thread for the life of the hot-key.
 */
public class WinHotKey
    implements HotKey, Runnable
{
    /**
     * Control+PrintScreen cannot be registered as a hot-key on this OS,
     * so it is checked for before calling the native listener.
     */
    private static final boolean CTRL_PRSCRN_FAILS =
                                           Platform.getOS() == 204;

    /**
     * State constants.
     */
    private static final int ST_SETUP = 0; // initial state
    private static final int ST_RUN = 1; // started and running
    private static final int ST_STOP = 2; // stop request received, shutting-down
    /**
     * The constructor blocks until state leaves SETUP, which happens through setRunning or the
     * thread's exit in run.
     */
    private static final int ST_DISPOSED = 3; // thread has shut down

    /** Standard library name. */
    private static final String LIB_NAME = "WinPlatform";

    static
    {
        // A missing WinPlatform library fails class loading, so no instance can be built.
        System.loadLibrary(LIB_NAME);
    }

    /** Alias Pause with Cancel (Ctrl+Break). */
    private static final boolean ALIAS_CANCEL = true;

    /** The thread listening to the JNI Windows message queue for hotkey events. */
    private Thread messageThread = null;

    /** Code for display purposes. */
    private int displayKey;

    /** Actual hotkey. */
    private int keyCode;

    /** modifiers. */
    private int modifiers;

    /** Action to run. */
    private Runnable action;

    /** Enabled state. */
    private boolean enabled = true;

    /** Thread state. */
    private volatile int state = ST_SETUP;

    /**
     * Calls the Windows API to register the hot-key and listens for it.
     *
     * @param key The key code to register.
     * @param modifiers The modifiers to register.
     * @return The result code (zero indicates success).
     */
    private native int nativeHotKeyListener(int key, int modifiers);

    /**
     * Construct a new hot key.
     *
     * @param modifiers Modifiers of hot key.
     * @param keyCode Key code of hot key.
     * @param action Action to run when hot key is pressed.
     */
    public WinHotKey(int keyCode, int modifiers, Runnable action)
    {
        this.displayKey = keyCode;
        this.keyCode = keyCode;
        this.modifiers = modifiers;

        this.action = action;

        // Display Cancel as Pause, and register Pause as Cancel.

        if (this.displayKey == KeyEvent.VK_CANCEL)
        {
            this.displayKey = KeyEvent.VK_PAUSE;
        }

        // Registering Pause as Cancel means getKeyCode returns VK_CANCEL for a hot key built with
        // VK_PAUSE, while getKeyDesc still shows Pause.
        if (this.keyCode == KeyEvent.VK_PAUSE)
        {
            this.keyCode = KeyEvent.VK_CANCEL;
        }

        // Fire-up the message pump.

        this.messageThread = new WorkerThread(this, "HotKey Handler");
        // A daemon thread, so an undisposed hot key does not keep the JVM running.
        this.messageThread.setDaemon(true);
        this.messageThread.start();

        // Wait until the thread has attempted to register the hot-key.

        synchronized(this)
        {
            // A loop, because interrupts and spurious wakeups are ignored. The constructor cannot
            // return while the state is SETUP.
            while(state == ST_SETUP)
            {
                try
                {
                    this.wait();
                }
                catch(InterruptedException ex)
                {}
            }
        }

        // See if we were successful.  If not, bail out.

        if (state == ST_DISPOSED)
        {
            // The listener thread has already ended here, for example after a failed native
            // registration or the skipped Control+PrintScreen case.
            throw new RuntimeException("Requested hotkey is unavailable.");
        }

        // Log it for debugging if necessary.

        if (PlatformDebug.HOT_KEYS.show())
        {
            Debug.message(this, "<init>", "registered hot key: " + this);
        }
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
        return Platform.getKeystrokeText(displayKey, modifiers);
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
        // Enabled is checked only when fired. A disabled hot key stays registered and its presses
        // do nothing.
        if(enabled && action != null)
        {
            if (PlatformDebug.HOT_KEYS.show())
            {
                Debug.message(this, "runAction", "firing hot key: " + this.toString());
            }

            try
            {
                // Runs on the calling thread. Any Throwable is logged, so a failing action never
                // propagates to the caller.
                action.run();
            }
            catch(Throwable ex)
            {
                Debug.exception(this, "runAction", ex, true);
            }
        }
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
                "#"
            ).append
            (
                hashCode()
            ).append
            (
                ": key="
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
                " display="
            ).append
            (
                KeyEvent.getKeyText(displayKey)
            ).append
            (
                " state="
            ).append
            (
                getStateName()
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

    private String getStateName()
    {
        switch (state)
        {
            case ST_SETUP:
            {
                return new StringBuffer("setup(").append(state).append(")").toString();
            }

            case ST_RUN:
            {
                return new StringBuffer("running(").append(state).append(")").toString();
            }

            case ST_STOP:
            {
                return new StringBuffer("stopped(").append(state).append(")").toString();
            }

            case ST_DISPOSED:
            {
                return new StringBuffer("disposed(").append(state).append(")").toString();
            }

            default:
            {
                return new StringBuffer("unknown(").append(state).append(")").toString();
            }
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
        return !isDisposed();
    }

    /**
     * Free the hot key for future use.
     */
    public void dispose()
    {
        synchronized(this)
        {
            // Kick-off the shutdown process.

            if (state != ST_DISPOSED)
            {
                state = ST_STOP;
                notify();
            }

            // Wait-up to 1.0 second for the thread shutdown to complete.

            for (int i = 0; i < 10 && state != ST_DISPOSED; i++)
            {
                try
                {
                    wait(100);
                }
                catch(InterruptedException ex)
                {}
            }

            // Set the state.  We either shutdown normally, or 1 second
            // is up; either way we're done.

            state = ST_DISPOSED;
        }
    }

    /**
     * The disposed state of the hotkey.
     *
     * @return True if hotkey has been disposed.
     */
    public boolean isDisposed()
    {
        synchronized(this)
        {
            return state == ST_DISPOSED;
        }
    }

    /**
     * Thread loop for listening to hot-keys.
     */
    public void run()
    {
        int result = 0;

        try
        {
            // Check for the Control+PrintScreen key of doom.

            if (CTRL_PRSCRN_FAILS && modifiers == 2 &&
                    keyCode == KeyEvent.VK_PRINTSCREEN)
            {
                return;
            }

            // Call the native entry point.

            result = nativeHotKeyListener(keyCode, modifiers);

            // Log any error message (DEBUG).

            if (result != 0 && PlatformDebug.HOT_KEYS.show())
            {
                // The native call blocks for the life of the hot key. Whatever it returns, the
                // finally block marks the key disposed.
                Debug.message(this, "run", "nativeHotKeyListener failed: " + result);
            }
        }

        // Always do the normal shutdown bit.

        finally
        {
            // Setting DISPOSED and notifying releases both the constructor's wait and dispose's
            // timed wait.
            synchronized(this)
            {
                state = ST_DISPOSED;
                notify();
            }
        }
    }

    /**
     * Set the hot-key running state.
     */
    void setRunning()
    {
        // Leaving SETUP here releases the constructor's wait.
        synchronized(this)
        {
            state = ST_RUN;
            notify();
        }
    }

    /**
     * Return the hot-key complete state.
     */
    boolean isDone()
    {
        // True as soon as dispose has been requested, before the thread has actually ended.
        synchronized(this)
        {
            return state == ST_STOP || state == ST_DISPOSED;
        }
    }
}
