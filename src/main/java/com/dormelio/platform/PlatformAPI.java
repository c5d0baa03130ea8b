package com.dormelio.platform;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;

/**
 * The services of one platform implementation. <code>Platform</code> picks
 * the implementation for the running system and hands its static calls on
 * to it.
 *
 * @see Platform
 * @see GenericPlatform
 */
public interface PlatformAPI
{
    /**
     * Get the native platform ID: 1 for Windows, 2 for Mac, 3 for Unix, 0 if
     * unknown.
     *
     * @return The platform ID.
     */
    public int getPlatform();

    /**
     * Get the native operating system ID, or 0 if unknown.
     *
     * @return The OS ID.
     */
    public int getOS();

    /**
     * Get the CPU architecture ID: 101 for x86, 102 for PowerPC, 103 for
     * SPARC, 0 if unknown.
     *
     * @return The architecture ID.
     */
    public int getArch();

    public boolean is64BitAddressable();

    /**
     * Get the major OS version number.
     *
     * @return The version.
     */
    public int getVersion();

    /**
     * Get the minor OS version number.
     *
     * @return The release.
     */
    public int getRelease();

    /**
     * Get the OS bug fix number.
     *
     * @return The bug fix.
     */
    public int getBugfix();

    public String getVersionString();

    /**
     * Get a one line description of the OS, its version and architecture.
     *
     * @return The description.
     */
    public String getInfo();

    public String getDetailedInfo();

    public String getJavaInfo();

    /**
     * Get the number of CPUs.
     *
     * @return The count, or -1 if unknown.
     */
    public int getCPUCount();

    /**
     * Get the frequency of a CPU.
     *
     * @param index The CPU index.
     *
     * @return The frequency in Hz, or -1 if unknown.
     */
    public long getCPUFrequency(int index);

    public void setApplication(PlatformApp app);

    public void applicationInit();

    public String[] getJavaFontNames();

    public String[] getAllFontNames();

    public boolean hasFont(String fontname);

    public boolean isPopupTrigger(MouseEvent e);

    public String getMimeType(File f);

    public File getDefaultDir();

    public File getTempDir();

    public File getPreferencesDir();

    public File getLogRelPathRoot();

    public String cleanFilename(String filename, boolean visible);

    public boolean isTraversableDirectory(File f);

    public String getMemoryStatus();

    public String getExtendedMemoryStatus();

    public String getKeystrokeText(int keyCode, int keyMod);

    public String getKeyName(int keyCode);

    public boolean hasHotKeys();

    public HotKey createHotKey(int keyCode, int keyModifiers, Runnable action);

    public void shutDownHotKeys();

    public File findAppByExtension(String extension);

    public boolean isDockingSupported();

    public void dockFrame(Frame frame, char mode);

    public void undockFrame(Frame frame);

    public boolean isFloatingSupported();

    public void setFloating(Window w, boolean mode);

    public Insets getScreenInsets(GraphicsConfiguration graphConfig);

    public PlatformTheme getTheme();

    public Object createNativeMutex();

    public int lockNativeMutex(Object mutex);

    public int unlockNativeMutex(Object mutex, int lockID);

    public long currentTimeMillis();
}
