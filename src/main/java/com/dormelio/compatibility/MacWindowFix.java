package com.dormelio.compatibility;

/**
 * Window fix-up for Mac OS X with Java older than 1.4. VClass creates it
 * only there; the Java versions this program runs on need no fix, so it
 * does nothing.
 */
public class MacWindowFix
{
    public MacWindowFix()
    {
    }
}
