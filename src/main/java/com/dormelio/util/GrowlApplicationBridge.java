package com.dormelio.util;

import java.net.URL;

/**
 * Stand-in for the bridge to Growl, a notification program of Mac OS X.
 * Growl cannot be reached from this build, so the bridge reports Growl as
 * neither installed nor running, and its other calls do nothing. VClass
 * then shows notifications its own way.
 */
public class GrowlApplicationBridge
{
    //  Do not allow any instances...
    private GrowlApplicationBridge()
    {
    }

    /** Growl is not available. */
    public static boolean isGrowlInstalled()
    {
        return false;
    }

    /** Growl is not available. */
    public static boolean isGrowlRunning()
    {
        return false;
    }

    public static void setApplicationName(String name)
    {
    }

    public static void setApplicationIcon(URL icon)
    {
    }

    public static void setAllowedNotifications(String[] names)
    {
    }

    public static void setDefaultNotifications(String[] names)
    {
    }

    public static void register()
    {
    }

    public static void notify(String name, String title, String message, boolean sticky)
    {
    }
}
