// Stand-in for Apple's MRJ toolkit (Mac OS only, not available on this machine).
// It only records the handlers: without a Mac application menu nothing calls them.
package com.apple.mrj;

public final class MRJApplicationUtils
{
    private static MRJAboutHandler aboutHandler;
    private static MRJPrefsHandler prefsHandler;
    private static MRJQuitHandler quitHandler;

    private MRJApplicationUtils()
    {
    }

    public static void registerAboutHandler(MRJAboutHandler handler)
    {
        aboutHandler = handler;
    }

    public static void registerPrefsHandler(MRJPrefsHandler handler)
    {
        prefsHandler = handler;
    }

    public static void registerQuitHandler(MRJQuitHandler handler)
    {
        quitHandler = handler;
    }
}
