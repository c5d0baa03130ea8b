package com.dormelio.platform;

import com.dormelio.util.Debug;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Static front for the platform services. The implementation is chosen once,
 * from the <code>os.name</code> system property, among
 * <code>WindowsPlatform</code>, <code>MacOSXPlatform</code>,
 * <code>MacOSPlatform</code>, <code>UnixPlatform</code> and
 * <code>GenericPlatform</code>; the static methods hand their calls on to it.
 * <p>
 * Platform IDs: 1 Windows, 2 Mac, 3 Unix. OS IDs: 201 Mac OS, 202 Mac OS X,
 * 203 Windows 95, 204 Windows 98, 205 Windows ME, 206 Windows NT,
 * 207 Windows 2000, 208 Windows XP, 209 Windows Vista, 210 Solaris,
 * 211 Linux. Architecture IDs: 101 x86, 102 PowerPC, 103 SPARC. Look and
 * feel IDs: 501 Metal, 502 Aqua, 503 Windows. 0 always means unknown.
 * <p>
 * The version checks take a pattern: <code>"1.4+"</code> is that version or
 * later, <code>"1.3*"</code> any version that starts with those parts, and a
 * plain <code>"1.5.0_01"</code> exactly that version. Versions are compared
 * part by part, split at '.', '_', '-' and '+', numbers by value, so
 * "17.0.2" is later than "1.4".
 */
public final class Platform
{
    /** The OS ID of Windows XP. */
    public static final int OS_WINDOWS_XP = 208;

    /**
     * The implementation for this system. Version checks don't use it, since
     * the implementations' static initializers call them while this is set.
     */
    private static final PlatformAPI impl = createImplementation();

    /** Cannot construct. */
    private Platform()
    {
    }

    /**
     * Creates the implementation named by <code>os.name</code>, falling back
     * on <code>GenericPlatform</code> if it cannot be loaded.
     */
    private static PlatformAPI createImplementation()
    {
        String os = System.getProperty("os.name", "");
        String name;

        if (os.startsWith("Windows"))
            name = "WindowsPlatform";
        else if (os.startsWith("Mac OS X"))
            name = "MacOSXPlatform";
        else if (os.startsWith("Mac OS"))
            name = "MacOSPlatform";
        else if (File.separatorChar == '/')
            name = "UnixPlatform";
        else
            name = "GenericPlatform";

        try
        {
            Class cls = Class.forName("com.dormelio.platform." + name);
            return (PlatformAPI)cls.getDeclaredConstructor().newInstance();
        }
        catch (Throwable t)
        {
            Debug.exception(Platform.class, "<clinit>", t, true, "Loading " + name);
        }
        return new GenericPlatform();
    }

    /**
     * Returns the implementation in use.
     */
    static PlatformAPI getImplementation()
    {
        return impl;
    }

    //
    // Version checks
    //

    /**
     * Checks the Java version (<code>java.version</code>) against a pattern.
     *
     * @param pattern A version pattern such as "1.4+".
     *
     * @return true if the version matches.
     */
    public static boolean checkJavaVersion(String pattern)
    {
        return checkVersion(System.getProperty("java.version"), pattern);
    }

    /**
     * Checks the Java runtime version (<code>java.runtime.version</code>)
     * against a pattern.
     *
     * @param pattern A version pattern such as "1.4.1_01-69+".
     *
     * @return true if the version matches.
     */
    public static boolean checkJREVersion(String pattern)
    {
        return checkVersion(System.getProperty("java.runtime.version"), pattern);
    }

    /**
     * Checks the Java VM version (<code>java.vm.version</code>) against a
     * pattern.
     *
     * @param pattern A version pattern such as "1.4.1+".
     *
     * @return true if the version matches.
     */
    public static boolean checkJVMVersion(String pattern)
    {
        return checkVersion(System.getProperty("java.vm.version"), pattern);
    }

    /**
     * Checks the OS version (<code>os.version</code>) against a pattern.
     *
     * @param os      The OS ID the pattern is meant for.
     * @param pattern A version pattern such as "10.4+".
     *
     * @return true if this is that OS and its version matches.
     */
    public static boolean checkOSVersion(int os, String pattern)
    {
        if (getOS() != os)
            return false;
        return checkVersion(System.getProperty("os.version"), pattern);
    }

    /**
     * Matches a version against a pattern ending in '+' (that version or
     * later), '*' (starts with those parts) or neither (that version).
     */
    static boolean checkVersion(String version, String pattern)
    {
        if (version == null || pattern == null)
            return false;

        String want = pattern.trim();
        char mode = ' ';
        if (want.endsWith("+") || want.endsWith("*"))
        {
            mode = want.charAt(want.length() - 1);
            want = want.substring(0, want.length() - 1);
        }

        String[] have = splitVersion(version);
        String[] need = splitVersion(want);

        if (mode == '*')
        {
            if (have.length < need.length)
                return false;
            for (int ix = 0; ix < need.length; ix++)
            {
                if (comparePart(have[ix], need[ix]) != 0)
                    return false;
            }
            return true;
        }

        // Missing parts count as 0, so "1.4" equals "1.4.0".
        int result = 0;
        int count = Math.max(have.length, need.length);
        for (int ix = 0; ix < count && result == 0; ix++)
        {
            result = comparePart(ix < have.length ? have[ix] : "0",
                                 ix < need.length ? need[ix] : "0");
        }
        return (mode == '+') ? result >= 0 : result == 0;
    }

    /**
     * Splits a version into its parts.
     */
    private static String[] splitVersion(String version)
    {
        StringTokenizer parser = new StringTokenizer(version, "._-+ ");
        String[] parts = new String[parser.countTokens()];
        for (int ix = 0; ix < parts.length; ix++)
            parts[ix] = parser.nextToken();
        return parts;
    }

    /**
     * Compares two version parts: by value when both are numbers, else as
     * text.
     */
    private static int comparePart(String a, String b)
    {
        if (isNumber(a) && isNumber(b))
        {
            String x = stripZeros(a);
            String y = stripZeros(b);
            if (x.length() != y.length())
                return x.length() - y.length();
            return x.compareTo(y);
        }
        return a.compareToIgnoreCase(b);
    }

    private static boolean isNumber(String s)
    {
        for (int ix = 0; ix < s.length(); ix++)
        {
            if (!Character.isDigit(s.charAt(ix)))
                return false;
        }
        return s.length() > 0;
    }

    private static String stripZeros(String s)
    {
        int ix = 0;
        while (ix < s.length() - 1 && s.charAt(ix) == '0')
            ix++;
        return s.substring(ix);
    }

    //
    // System identification
    //

    /**
     * @return The platform ID: 1 Windows, 2 Mac, 3 Unix, 0 unknown.
     */
    public static int getPlatform()
    {
        return impl.getPlatform();
    }

    /**
     * @return The OS ID, 0 if unknown.
     */
    public static int getOS()
    {
        return impl.getOS();
    }

    /**
     * @return The name of the running OS.
     */
    public static String getOSName()
    {
        return getOSName(impl.getOS());
    }

    /**
     * Gets the name of an OS ID.
     *
     * @param os An OS ID.
     *
     * @return Its name.
     */
    public static String getOSName(int os)
    {
        switch (os)
        {
            case 201: return "Mac OS";
            case 202: return "Mac OS X";
            case 203: return "Windows 95";
            case 204: return "Windows 98";
            case 205: return "Windows ME";
            case 206: return "Windows NT";
            case 207: return "Windows 2000";
            case 208: return "Windows XP";
            case 209: return "Windows Vista";
            case 210: return "Solaris";
            case 211: return "Linux";
            default: return "Unknown OS";
        }
    }

    /**
     * @return The name of the running architecture.
     */
    public static String getArchName()
    {
        return getArchName(impl.getArch());
    }

    /**
     * Gets the name of an architecture ID.
     *
     * @param arch An architecture ID.
     *
     * @return Its name.
     */
    public static String getArchName(int arch)
    {
        switch (arch)
        {
            case 101: return "x86";
            case 102: return "PowerPC";
            case 103: return "SPARC";
            default: return "Unknown CPU";
        }
    }

    /**
     * Gets the ID of the current Swing look and feel.
     *
     * @return 501 Metal, 502 Aqua, 503 Windows, 0 for any other.
     */
    public static int getLAF()
    {
        LookAndFeel laf = UIManager.getLookAndFeel();
        if (laf == null)
            return 0;
        String id = laf.getID();
        if ("Metal".equals(id))
            return 501;
        if ("Aqua".equals(id))
            return 502;
        if ("Windows".equals(id))
            return 503;
        return 0;
    }

    public static int getVersion()
    {
        return impl.getVersion();
    }

    public static int getRelease()
    {
        return impl.getRelease();
    }

    public static String getVersionString()
    {
        return impl.getVersionString();
    }

    public static boolean is64BitAddressable()
    {
        return impl.is64BitAddressable();
    }

    public static String getInfo()
    {
        return impl.getInfo();
    }

    public static String getDetailedInfo()
    {
        return impl.getDetailedInfo();
    }

    public static String getJavaInfo()
    {
        return impl.getJavaInfo();
    }

    public static String getMemoryStatus()
    {
        return impl.getMemoryStatus();
    }

    public static String getExtendedMemoryStatus()
    {
        return impl.getExtendedMemoryStatus();
    }

    public static long currentTimeMillis()
    {
        return impl.currentTimeMillis();
    }

    //
    // Application
    //

    public static void setApplication(PlatformApp app)
    {
        impl.setApplication(app);
    }

    public static void applicationInit()
    {
        impl.applicationInit();
    }

    //
    // Files
    //

    public static String getMimeType(File f)
    {
        return impl.getMimeType(f);
    }

    public static File getDefaultDir()
    {
        return impl.getDefaultDir();
    }

    public static File getTempDir()
    {
        return impl.getTempDir();
    }

    public static File getPreferencesDir()
    {
        return impl.getPreferencesDir();
    }

    public static File getLogRelPathRoot()
    {
        return impl.getLogRelPathRoot();
    }

    public static String cleanFilename(String filename, boolean visible)
    {
        return impl.cleanFilename(filename, visible);
    }

    public static boolean isTraversableDirectory(File f)
    {
        return impl.isTraversableDirectory(f);
    }

    public static File findAppByExtension(String extension)
    {
        return impl.findAppByExtension(extension);
    }

    //
    // Fonts and theme
    //

    public static String[] getJavaFontNames()
    {
        return impl.getJavaFontNames();
    }

    public static String[] getAllFontNames()
    {
        return impl.getAllFontNames();
    }

    public static boolean hasFont(String fontname)
    {
        return impl.hasFont(fontname);
    }

    public static PlatformTheme getTheme()
    {
        return impl.getTheme();
    }

    //
    // Keys
    //

    public static boolean isPopupTrigger(MouseEvent e)
    {
        return impl.isPopupTrigger(e);
    }

    public static String getKeystrokeText(int keyCode, int keyMod)
    {
        return impl.getKeystrokeText(keyCode, keyMod);
    }

    public static String getKeyName(int keyCode)
    {
        return impl.getKeyName(keyCode);
    }

    public static boolean hasHotKeys()
    {
        return impl.hasHotKeys();
    }

    public static HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
    {
        return impl.createHotKey(keyCode, keyModifiers, action);
    }

    public static void shutDownHotKeys()
    {
        impl.shutDownHotKeys();
    }

    //
    // Windows
    //

    public static boolean isDockingSupported()
    {
        return impl.isDockingSupported();
    }

    public static void dockFrame(Frame frame, char mode)
    {
        impl.dockFrame(frame, mode);
    }

    public static void undockFrame(Frame frame)
    {
        impl.undockFrame(frame);
    }

    public static boolean isFloatingSupported()
    {
        return impl.isFloatingSupported();
    }

    public static void setFloating(Window w, boolean mode)
    {
        impl.setFloating(w, mode);
    }

    public static Insets getScreenInsets(GraphicsConfiguration graphConfig)
    {
        return impl.getScreenInsets(graphConfig);
    }

    //
    // Native mutexes
    //

    public static Object createNativeMutex()
    {
        return impl.createNativeMutex();
    }

    public static int lockNativeMutex(Object mutex)
    {
        return impl.lockNativeMutex(mutex);
    }

    public static int unlockNativeMutex(Object mutex, int lockID)
    {
        return impl.unlockNativeMutex(mutex, lockID);
    }
}
