package com.dormelio.platform;

/**
 * The application as seen by the platform. The application registers itself
 * with <code>Platform.setApplication()</code> so that platform menus (such as
 * the Mac OS application menu) can reach its About, Preferences and Quit
 * commands.
 */
public interface PlatformApp
{
    /**
     * Shows the About box.
     */
    public void doAbout();

    /**
     * Shows the preferences dialog.
     */
    public void doPreferences();

    /**
     * Quits the application.
     *
     * @return false if the quit was refused.
     */
    public boolean doQuit();
}
