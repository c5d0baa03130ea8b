package com.dormelio.platform;

/**
 * A system-wide key binding. A hot key fires its action when its keystroke
 * is pressed, even when the application does not have the keyboard focus.
 * Instances are created through <code>Platform.createHotKey()</code>.
 *
 * @see Platform#createHotKey(int, int, Runnable)
 */
public interface HotKey
{
    /**
     * Returns the <code>KeyEvent</code> VK code of the hot key.
     *
     * @return The key code.
     */
    public int getKeyCode();

    /**
     * Returns the <code>InputEvent</code> modifier mask of the hot key.
     *
     * @return The modifiers.
     */
    public int getModifiers();

    /**
     * Returns a display-friendly description of the keystroke.
     *
     * @return The keystroke text.
     */
    public String getKeyDesc();

    /**
     * Checks if there is an action for this hot key.
     *
     * @return True if there is an action.
     */
    public boolean hasAction();

    /**
     * Sets the action run when the hot key is pressed.
     *
     * @param action The action, or null for none.
     */
    public void setAction(Runnable action);

    /**
     * Runs the action of this hot key, if it has one and is enabled.
     */
    public void runAction();

    /**
     * Returns whether the hot key is enabled.
     *
     * @return The enabled state.
     */
    public boolean isEnabled();

    /**
     * Enables or disables the hot key.
     *
     * @param enabled The new enabled state.
     */
    public void setEnabled(boolean enabled);

    /**
     * Returns whether the hot key is registered with the system.
     *
     * @return True if the hot key is valid.
     */
    public boolean isValid();

    /**
     * Releases the system registration of the hot key.
     */
    public void dispose();

    /**
     * Returns whether the hot key has been disposed.
     *
     * @return True once disposed.
     */
    public boolean isDisposed();
}
