package com.dormelio.gui.macosx;

import apple.laf.AquaScrollListBorder;

import java.awt.Component;
import java.lang.reflect.Method;

import javax.swing.JScrollPane;

/**
 * A subclass of Apple's
 * <code>apple.laf.AquaScrollListBorder</code>
 * <BR>
 * This subclass changes <code>isFocused</code> so that the Component
 * passed to it is not required to be a <code>JScrollPane</code>. The
 * focus state is looked up reflectively through
 * <code>Component.hasFocus()</code>.
 */
public class CAquaScrollListBorder
        extends AquaScrollListBorder
{
    /** reflected method handle to hasFocus */
    private static Method hasFocusMethod = null;
    /**
     * set once the reflective lookup of the hasFocus method handle
     * has been attempted (whether or not it was found).
     */
    private static boolean hasFocusReflected = false;
    /** java.awt.Component */
    static Class componentClass;


    /**
     * Modifies the superclass behavior so that the
     * <code>Component</code> passed to this method is not required
     * to be a <code>JScrollpane</code>; if not, the bare parameter
     * <code>Component</code> is used to determine whether or not it
     * has the keyboard focus.
     *
     * @param  c  the <code>Component</code> to use to discern the
     *            keyboard focus.
     */
    @Override
    protected boolean isFocused(Component c)
    {
        Component comp = c;

        // for a JScrollPane the focus of its view is used
        if (comp instanceof JScrollPane)
        {
            // If the viewport has no view, comp becomes null. Invoking hasFocus on null then
            // throws, the catch below handles it, and the result is false.
            comp = ((JScrollPane) comp).getViewport().getView();
        }

        // if reflected method handle hasn't been looked up yet, check
        // to see that we can find (reflectively) Component.hasFocus()
        if (!hasFocusReflected)
        {
            // The flag is set before the lookup, so a failed lookup is never retried. After that,
            // hasFocusMethod stays null and every call returns false.
            hasFocusReflected = true;
            try
            {
                // componentClass is cached in a static field on first use. classForName reports
                // failure as NoClassDefFoundError, which is an Error and is not caught by catch
                // (Exception).
                hasFocusMethod =
                        ((componentClass == null)
                         ? (componentClass =
                                classForName("java.awt.Component"))
                         : componentClass).
                        getMethod("hasFocus", (java.lang.Class[]) null);
            }
            catch (Exception e)
            {
            }
        }

        // just call via reflection the hasFocus method returned
        // by java.lang.reflect.Method
        if (hasFocusMethod != null)
        {
            try
            {
                // hasFocus takes no arguments and returns a primitive boolean, which invoke hands
                // back boxed as a Boolean.
                Boolean result = (Boolean) hasFocusMethod.
                        invoke(comp, (Object[]) null);
                return result.booleanValue();
            }
            catch (Exception e)
            {
            }
        }
        // A failed lookup, a failed invocation and an unfocused component all end up here as
        // false.
        return false;
    }


    /**
     * A wrapper around the <code>Class</code> method <code>forName</code>
     * that discards the <code>java.lang.ClassNotFoundException</code>
     * needing to be thrown.  (In this case, it is converted into a
     * <code>NoClassDefFoundError</code>, so that the code constructs
     * in which it is embedded appropriately report a fairly reasonable
     * failure should the class loading of the named class actually not
     * succeed.)
     *
     * @param  className  the fully qualified name of the desired class
     * @return the <code>Class</code> object for the class with the
     *         specified name
     * @throws NoClassDefFoundError  on failure to load class
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // This turns the checked exception into an unchecked Error, so field initializers and
            // ternary expressions can call this without a try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
