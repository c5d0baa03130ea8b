package com.dormelio.gui;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.CPropertyChangeSupport;

import java.beans.PropertyChangeListener;

/**
 * <P>Managed hot keys are hot keys that are known to the hot key manager.
 * This class adds binding change notifications and holds the default
 * manager-assigned binding.
 */
public class ManagedHotKey
    implements HotKey
{
    /** Property announced when the keystroke binding changes */
    public static final String KEYSTROKE_PROP = "HotKey.Keystroke";
    /** Property announced when the enabled status changes */
    public static final String ENABLED_PROP = "HotKey.Enabled";

    ////////////////////////////////////////////////////////////////////////
    // --- Private state ------------------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    private HotKey actual = null;

    /**
     * keyCode and keyMod follow the latest requested binding, even when the platform could not
     * create it.
     */
    private int keyCode = -1;
    private int keyMod = -1;

    /**
     * -1 means no default has been set. The defaults are only stored; nothing in this class
     * applies them.
     */
    private int dftKeyCode = -1;
    private int dftKeyMod = -1;

    private Runnable action = null;
    private boolean enabled = true;

    private CPropertyChangeSupport propChange = null;

    ////////////////////////////////////////////////////////////////////////
    // --- Constructor --------------------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    /**
     * Create a new hot key for the specific key code and modifier keys.
     *
     * @param key the key code to watch for.
     * @param mod the bitmask of modifier keys to watch for.
     * @param run the run target to execute when the binding is received.
     */
    ManagedHotKey(int key, int mod, Runnable run)
    {
        keyCode = key;
        keyMod = mod;
        action = run;

        // May return null. Then enabled stays true and every HotKey call is answered from the
        // local fields.
        actual = Platform.createHotKey(keyCode, keyMod, action);

        if (actual != null) enabled = actual.isEnabled();
        propChange = new CPropertyChangeSupport(this);
    }

    ////////////////////////////////////////////////////////////////////////
    // --- ManagedHotKey interface --------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    /**
     * Change the binding on this hot key.  If the platform cannot create
     * the new binding, the hot key is left without a platform binding.
     *
     * @param key the key code of the new binding.
     * @param mod the modifier mask of the new binding.
     *
     * @return true if the binding was changed; otherwise, false if the
     *      new binding could not be made by the platform.
     */
    boolean mgrChangeKey(int key, int mod)
    {
        // Captured before the old key is disposed, because getKeyDesc reads from actual.
        String prevDesc = getKeyDesc();

        if (actual != null) {
            // actual is cleared before dispose(), so even if dispose throws, this object no longer
            // refers to the old key.
            HotKey tmp = actual;
            actual = null;
            tmp.dispose();
        }

        // The old binding is always removed first. If the new one fails, no platform binding is
        // left, but key and mod are still recorded.
        HotKey candidate = Platform.createHotKey(key, mod, action);

        actual = candidate;
        keyCode = key;
        keyMod = mod;

        // Carries the local enabled state over to the new platform key.
        if (actual != null) actual.setEnabled(enabled);

        propChange.firePropertyChange(KEYSTROKE_PROP,
                                      prevDesc,
                                      getKeyDesc());

        return (candidate != null);
    }

    /**
     * Dispose of the platform hot key, removing its binding from the
     * platform.
     */
    void mgrDispose()
    {
        // Only the platform key is released. Key code, action and enabled state remain, and later
        // calls fall back to them.
        if ((actual != null) && !actual.isDisposed()) {
            HotKey tmp = actual;
            actual = null;
            tmp.dispose();
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // --- Property change support --------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        propChange.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String property,
                                          PropertyChangeListener listener)
    {
        propChange.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        propChange.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String property,
                                             PropertyChangeListener listener)
    {
        propChange.removePropertyChangeListener(property, listener);
    }

    ////////////////////////////////////////////////////////////////////////
    // --- HotKey implementation ----------------------------------------//
    ////////////////////////////////////////////////////////////////////////

    public void setDefaultKeyCode(int keyCode)
    {
        dftKeyCode = keyCode;
    }

    public int getDefaultKeyCode()
    {
        return dftKeyCode;
    }

    public void setDefaultModifiers(int modifiers)
    {
        dftKeyMod = modifiers;
    }

    public int getDefaultModifiers()
    {
        return dftKeyMod;
    }

    public int getKeyCode()
    {
        return keyCode;
    }

    public int getModifiers()
    {
        return keyMod;
    }

    public String getKeyDesc()
    {
        if (actual != null) return actual.getKeyDesc();

        return Platform.getKeystrokeText(keyCode, keyMod);
    }

    public boolean hasAction()
    {
        if (actual != null) return actual.hasAction();

        return (action != null);
    }

    public void setAction(Runnable run)
    {
        // Also stored locally so that mgrChangeKey hands the current action to a new binding.
        if (actual != null) actual.setAction(run);

        action = run;
    }

    public void runAction()
    {
        // With a platform key, the enabled check is left to that key; only the local fallback
        // tests enabled here.
        if (actual != null)
            actual.runAction();
        else if ((action != null) && enabled) action.run();
    }

    public boolean isEnabled()
    {
        if (actual != null) return actual.isEnabled();

        return enabled;
    }

    public void setEnabled(boolean enable)
    {
        boolean prevEnabled = enabled;


        if (actual != null) actual.setEnabled(enable);

        // Kept locally even when a platform key exists, so mgrChangeKey can reapply it to the next
        // binding.
        enabled = enable;

        propChange.firePropertyChange(ENABLED_PROP, prevEnabled, enabled);
    }

    public boolean isValid()
    {
        // Without a platform binding the hot key always reports itself invalid.
        if (actual != null) return actual.isValid();

        return false;
    }

    public boolean isDisposed()
    {
        if (actual != null) return actual.isDisposed();

        return false;
    }

    public void dispose()
    {
        // Only the manager may release the platform key, through mgrDispose().
        throw new RuntimeException("Managed hot keys may only be disposed by the "
                                   + "hot key manager.");
    }
}
