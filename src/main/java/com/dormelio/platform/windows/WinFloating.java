package com.dormelio.platform.windows;

import com.dormelio.platform.Platform;

import java.awt.Window;

/**
 * Makes windows float above other windows on Windows.
 */
public abstract class WinFloating
{
    private static final String LIB_NAME = "WinPlatform";

    static
    {
        // The version check runs before loading, so an old JVM fails class initialization with
        // this message instead of a link error.
        if(!Platform.checkJavaVersion("1.4+"))
        {
            throw new RuntimeException("Inadequate JVM, 1.4+ required: " +
                System.getProperty("java.version"));
        }

        System.loadLibrary(LIB_NAME);
    }

    /**
     * Sets a given window to a floating window.
     *
     * @param whnd The handle for the window to set a floating window.
     * @param fload The float value for the window, true to make it float,
     *   false to turn off floating.
     */
    private static native void nativeFloatWindow(int whnd, boolean fload);

    /**
     * Sets a given window to a floating window.  Floating windows
     * 'float' over other windows to insure that they are 'always on
     * top'.
     *
     * @param w The window to set as a floating window.
     * @param flt The float value for the window, true to make it float,
     *   false to turn off floating.
     */
    public static void setFloatingWindow(Window w, boolean flt)
    {
        if(w == null)
        {
            // Only a null window throws. A missing or zero handle below is ignored and the window
            // is left unchanged.
            throw new NullPointerException("Window is null");
        }

        Integer whnd = (Integer)WinHandle.get(w);

        // if there is no handle, just ignore the call.

        if(whnd == null)
        {
            return;
        }

        if(whnd.intValue() == 0)
        {
            return;
        }

        nativeFloatWindow(whnd.intValue(), flt);
    }
}
