package com.dormelio.platform.windows;

import com.dormelio.platform.Platform;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

/**
 * This class will try to get an HWND for a given window. This is
 * dependant of the Windows platform and is not available generally.
 * Use <code>isAvailable</code> to determine if the feature is
 * available.
 */
public class WinHandle
{
    /**
     * JAWT is used for a Canvas from 1.3 and for any Window from 1.4.
     */
    private static final boolean IS_JAWT_SUPPORTED = Platform.checkJavaVersion("1.3+");
    private static final boolean IS_JAWT_WINDOW_SUPPORTED = Platform.checkJavaVersion("1.4+");
    private static boolean isAvailable = false;

    static
    {
        // Any failure, including a missing library or an error thrown by init, is caught. Class
        // loading still succeeds and isAvailable stays false.
        try
        {
            System.loadLibrary("WinPlatform");

            // initialize the native library

            init(System.getProperty("java.home"));

            // Set only after init returns, so a failing init never marks the feature available.
            isAvailable = true;
        }
        catch(Throwable th)
        {
            isAvailable = false;
        }
    }

    /** Initialize the native part. */
    private static native void init(String jHome);

    /** Get the HWND for a given frame. */
    private static native int getHWND(Component whnd);

    /** Get the HWND from a window title. */
    private static native int getHWNDFromTitle(String title);

    /** Cannot construct. */
    private WinHandle()
    {
    }

    /**
     * Check to see if this feature is available on this platform.
     *
     * @return True if the WinHandle is available on this platform.
     */
    public static boolean isAvailable()
    {
        return isAvailable;
    }

    /**
     * Gets the internal handle of a given frame.  The handle is returned
     * as an Integer.
     *
     * @param cmp The component to get the handle for.
     * @return The frame handle or null if not available.
     */
    public static Object get(Component cmp)
    {
        if(!isAvailable)
        {
            return null;
        }

        int wndHnd = 0;

        // try to get the handle using JAWT.

        if(IS_JAWT_SUPPORTED &&
               (cmp instanceof Canvas || (IS_JAWT_WINDOW_SUPPORTED && cmp instanceof Window)))
        {
            // A zero from JAWT is final: components that took this branch never fall through to
            // the title match.
            wndHnd = getHWND(cmp);

            // Zero becomes null, so callers never receive an Integer of zero from this method.
            return wndHnd == 0 ? (Object)null : new Integer(wndHnd);
        }

        // if all else fails, we'll just try to match a title to a window
        // that will work for Frames and Dialogs.  If this doesn't work,
        // then we are out of luck.
        String title = null;

        if(cmp instanceof Frame)
        {
            title = ((Frame)cmp).getTitle();
        }
        else if(cmp instanceof Dialog)
        {
            title = ((Dialog)cmp).getTitle();
        }

        // A null or empty title is not matched. Untitled frames and other component types give
        // null.
        if(title != null && title.length() > 0)
        {
            wndHnd = getHWNDFromTitle(title);

            return wndHnd == 0 ? (Object)null : new Integer(wndHnd);
        }

        return null;
    }
}
