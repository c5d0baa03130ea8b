package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.ice.jni.registry.RegDWordValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Platform implementation for the Windows platform.
 */
public final class WindowsPlatform
    extends GenericPlatform
{
    /**
     * 1,000,000 nanoseconds make one millisecond. It converts between the milli and nano time
     * scales below.
     */
    private static final int NANOS_PER_MILLI = 1000000;

    /**
     * Fully-qualified name of the primary low-level windows application
     * lookup API wrapper class.  Loaded/instantiated via reflection.
     */
    private static final String LOOKUP_API =
        "com.dormelio.platform.windows.WinAppLookup";

    /**
     * Fully-qualified name of the windows docking API wrapper class. Loaded
     * via reflection.
     */
    private static final String DOCK_API =
    	"com.dormelio.platform.windows.WinDock";

    /**
     * Fully-qualified name of the java System API class
     */
    private static final String SYSTEM_API = "java.lang.System";

    /**
     * Fully-qualified name of the windows timestamp API wrapper class. Loaded
     * via reflection.
     */
    private static final String WINTIME_API =
    	"com.dormelio.platform.windows.WinTime";

    /**
     * Fully-qualified name of the windows floating API wrapper class. Loaded
     * via reflection.
     */
    private static final String FLOAT_API =
        "com.dormelio.platform.windows.WinFloating";

    /**
     * The Windows OS flavor of this platform - i.e., one of the operating
     * system codes defined in Platform, or 0 if unknown.
     */
    private int winOS = 0;

    /** The extension used for standard Windows executable files. */
    private static final String EXECUTABLE_EXTENSION = ".exe";

    /** The Windows hot key implementation class. */
    private static Class hotKeyCls = null;
    /** Flag indicating whether hot key support has been checked. */
    private static boolean hotKeyInit = false;

    /** The low-level Windows application lookup API wrapper. */
    private static AppLookupAPI appLookup = null;

    // Reflective access to the timestamp sources: the optional WinTime
    // JNI wrapper (milliTime()) and System.nanoTime().

    /** Arguments used when invoking the milliTime() method. */
    private static Object[]  milliTimeArgs = new Object[] { };
    /** Class of the class used to access milliTimes. */
    private static Class     milliTimeCls = null;
    /** The milliTime() method object. */
    private static Method    milliTimeMth = null;
    /** Difference between currentTimeMillis and milliTime. */
    private static long      milliTimeOff = 0;
    /** Signature for the milliTime() method object. */
    private static Class[]   milliTimeSig = new Class[] { };

    /** Arguments used when invoking the nanoTime() method. */
    private static Object[]  nanoTimeArgs = new Object[] { };
    /** Class of the class used to access nanoTimes. */
    private static Class     nanoTimeCls = null;
    /** The nanoTime() method object. */
    private static Method    nanoTimeMth = null;
    /** Difference between currentTimeMillis*NANOS_PER_MILLI and nanoTime. */
    private static long      nanoTimeOff = 0;
    /** Signature for the nanoTime() method object. */
    private static Class[]   nanoTimeSig = new Class[] { };

    /** The Windows docking API class. Will be left null unless WinDock class
     * was loaded successfully. */
    private static Class winDockCls = null;

    /** The Windows floating API class. Will be left null unless WinFloating class
     * was loaded successfully. */
    private static Class winFloatCls = null;

    /*
     * Static initialization - the optional wrapper classes are loaded
     * reflectively.  Failure to load is tolerable but results in the
     * corresponding support being unavailable.
     */
    static
    {
        // Try to load the low-level windows application lookup API wrapper.
        // If we fail here, then we treat that as not available.
        try
        {
            Class cls = Class.forName(LOOKUP_API);

            // If the loaded class does not implement AppLookupAPI, the cast fails inside this try.
            // Lookup is then treated as unavailable, the same as when the class is missing.
            appLookup = (AppLookupAPI)cls.newInstance();
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
                Debug.message(WindowsPlatform.class, "<clinit>",
                    Debug.getStackTrace(t));

            appLookup = null;
        }

        // Try to load the windows docking API wrapper.
        // If we fail here, then we treat that as not available.
        try
        {
            winDockCls = Class.forName(DOCK_API);
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
                Debug.message(WindowsPlatform.class, "<clinit>",
                    Debug.getStackTrace(t));

            winDockCls = null;
        }

        // Try to load the windows floating API wrapper.
        // If we fail here, then we treat that as not available.
        try
        {
            winFloatCls = Class.forName(FLOAT_API);
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show()
                || PlatformDebug.FLOATING.show())
                Debug.message(WindowsPlatform.class, "<clinit>",
                    Debug.getStackTrace(t));

            winFloatCls = null;
        }

        try
        {
            milliTimeCls = Class.forName(WINTIME_API);

            milliTimeMth = milliTimeCls.getMethod("milliTime", milliTimeSig);

            // The offset is fixed at class load. After that, milliTime() alone drives the result,
            // and a later change to the system clock does not shift it.
            milliTimeOff = System.currentTimeMillis() -
                ((Long)milliTimeMth.invoke(null, milliTimeArgs)).longValue();
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
                Debug.message(WindowsPlatform.class, "<clinit>",
                    Debug.getStackTrace(t));

            // Only the class field is cleared, even if milliTimeMth was already set. The null
            // check on milliTimeCls is the sole guard used by currentTimeMillis().
            milliTimeCls = null;
        }

        try
        {
            nanoTimeCls = Class.forName(SYSTEM_API);

            nanoTimeMth = nanoTimeCls.getMethod("nanoTime", nanoTimeSig);

            // The offset moves nanoTime(), whose origin is arbitrary, onto the currentTimeMillis()
            // scale in nanoseconds. It is taken once, at class load, so later changes to the wall
            // clock are not followed. The product must fit in a long: for example,
            // 1,200,000,000,000 ms × 1,000,000 = 1.2e18, which is below Long.MAX_VALUE (about
            // 9.22e18). Once currentTimeMillis() exceeds about 9.2e12 it would overflow.
            nanoTimeOff = NANOS_PER_MILLI * System.currentTimeMillis() -
                ((Long)nanoTimeMth.invoke(null, nanoTimeArgs)).longValue();
        }
        catch (Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
                Debug.message(WindowsPlatform.class, "<clinit>",
                    Debug.getStackTrace(t));

            // As above, nanoTimeCls being null is what disables the nanoTime() path; nanoTimeMth
            // may still be non-null.
            nanoTimeCls = null;
        }

        // This message is logged regardless of debug flags, because every call will then fall back
        // to System.currentTimeMillis().
        if ((milliTimeCls == null) && (nanoTimeCls == null))
        {
            Debug.message(WindowsPlatform.class, "<clinit>",
                "currentTimeMillis() degraded by no milliTime() or nanoTime()");
        }
    }

    /** Java versions whose directory checks may fail with a wrapped InterruptedException. */
    private static final boolean HAS_IS_DIRECTORY_BUG =
		Platform.checkJavaVersion("1.6.0_02*") ||
        Platform.checkJavaVersion("1.6.0_03*");

    /**
     * New windows platform instance.
     */
    public WindowsPlatform()
    {
        String name = System.getProperty("os.name");

        // The NT prefix is tested first, so a name that starts with it is coded 206 even if a
        // later key also appears in it. The checks below then may refine it using version.
        if (name.startsWith(i18n.getString("WinPlatform.winNTPrefix")))
        {
            winOS = 206;
        }
        else if (name.indexOf(i18n.getString("WinPlatform.win95Key")) != -1)
        {
            winOS = 203;
        }
        else if (name.indexOf(i18n.getString("WinPlatform.win98Key")) != -1)
        {
            winOS = 204;
        }
        else if (name.indexOf(i18n.getString("WinPlatform.winMEKey")) != -1)
        {
            winOS = 205;
        }
        else if (name.indexOf(i18n.getString("WinPlatform.win2KKey")) != -1)
        {
            winOS = 207;
        }
        else if (name.indexOf(i18n.getString("WinPlatform.winXPKey")) != -1)
        {
            winOS = 208;
        }
        else if (name.indexOf(i18n.getString("WinPlatform.win2003Key")) != -1)
        {
            // Names matching the 2003 key receive the same code, 208, as the XP key.
            winOS = 208;
        }
        else if (name.indexOf(i18n.getString("WinPlatform.winVistaKey")) != -1)
        {
            winOS = 209;
        }
        else
        {
            // A value of 0 means unknown. getOS() returns it as is, and the shell choice treats it
            // like any non-9x system.
            winOS = 0;
        }

        // Check for Windows NT 5.0 (internally windows 2000)
        if ((winOS == 206) && (version == 5))
        {
            winOS = 207;
        }

        // Check for Windows NT 6.0
        if ((winOS == 206) && (version == 6))
        {
            winOS = 209;
        }

    }

    /**
     * Get the native platform ID.
     *
     * @return  The integer ID for the native platform.  Java-supplied values can be found in
     *          the Platform interface (PLATFORM_* constants).
     */
    public int getPlatform()
    {
        // This is a fixed platform ID, independent of the detected Windows flavor.
        return 1;
    }

    /**
     * Get the native OS ID.
     *
     * @return  The integer ID for the native operating system.  Java-supplied values can be
     *          found in the Platform interface (OS_* constants).
     */
    public int getOS()
    {
        return winOS;
    }

    /**
     * Get the number of physical CPUs in the system, if known.  This overrides the generic
     * default implementation to add support for Windows - this method works with the Windows
     * registry.
     *
     * @return  The number of processors that are present.
     */
    public int getCPUCount()
    {
        if (Registry.isConnected())
        {
            try
            {
                RegistryKey key = Registry.HKEY_LOCAL_MACHINE.openSubKey(
                    "HARDWARE\\DESCRIPTION\\System\\CentralProcessor");

                // Each subkey under CentralProcessor is counted as one processor. Any registry
                // failure falls back to the generic count.
                return key.getNumberSubkeys();
            }
            catch (Exception ex)
            {
                // Ignore for now.
            }
        }

        return super.getCPUCount();
    }

    /**
     * Get the CPU frequency, if known.  This overrides the generic default
     * implementation to add support for Windows - this method works with the
     * Windows registry, and falls back to the generic implementation if the
     * registry cannot supply the value.
     *
     * @param   index           The index (0 through getCPUCount()-1) of the CPU
     *                          to query.
     *
     * @return  The frequency in Hz of the CPU.
     */
    public long getCPUFrequency(int index)
    {
        if (Registry.isConnected())
        {
            try
            {
                RegistryKey key = Registry.HKEY_LOCAL_MACHINE.openSubKey(
                    "HARDWARE\\DESCRIPTION\\System\\CentralProcessor");

                // When there are zero subkeys, the registry path is skipped and the generic value
                // is returned.
                if (key.getNumberSubkeys() > 0)
                {
                    // An index with no matching subkey, or a value that is not a DWORD, raises an
                    // exception here. That exception is caught below and the generic
                    // implementation is used instead.
                    key = key.openSubKey(String.valueOf(index));

                    RegDWordValue val = (RegDWordValue)key.getValue("~MHz");

                    // The cast to long must happen before the multiplication. For example, a value
                    // of 2400 becomes 2,400,000,000 Hz, which exceeds Integer.MAX_VALUE
                    // (2,147,483,647).
                    return ((long)val.getData()) * (1000 * 1000);
                }
            }
            catch (Exception ex)
            {
                // Ignore for now.
            }
        }

        return super.getCPUFrequency(index);
    }

    /**
     * Determine if the specified mouse event is a popup trigger (e.g., for
     * popup menus) on this platform.  On Windows the popup event occurs on a
     * right mouse button press.
     *
     * @param   e               mouse event being checked.
     *
     * @return  true if this is a popup trigger at the indicated event position.
     */
    public boolean isPopupTrigger(MouseEvent e)
    {
        // Only the press counts, so the matching right-button release is not reported as a
        // trigger.
        return e.getID() == MouseEvent.MOUSE_PRESSED
                && SwingUtilities.isRightMouseButton(e);
    }

    /**
     * Get the value of an environment variable.
     *
     * @param variableName the name of the environment variable to get a value
     * for.
     * @return the environment variable value, or <code>null</code> if the
     * variable is not defined
     */
    private String getEnvironmentVariable(String variableName)
    {
        try
        {
            // On older Java versions the variable is read by running the shell's echo. This costs
            // a process launch on every call.
            if (Platform.checkJavaVersion("1.5+"))
            {
                // New Java 5 API getEnv() method does just what we need.
                return System.getenv(variableName);
            }

            String cmdProc;
            // Codes 203–205 use command.com. Every other code, including 0, uses cmd.exe.
            switch (getOS())
            {
                case 203: // Windows 95
                case 204: // Windows 98
                case 205: // Windows ME
                    cmdProc = "command.com";
                    break;
                default:
                    cmdProc = "cmd.exe";
                    break;
            }

            Process proc = Runtime.getRuntime().exec(new String[] {
                cmdProc,
                "/c",
                "echo",
                "%" + variableName + "%"
            });
            StringBuffer b = new StringBuffer();
            int result = ProcessUtils.getProcessOutput(proc, b, null, -1L);

            // A nonzero exit status from the shell is reported as an undefined variable.
            if (result != 0)
            {
                return null;
            }

            // Trimming removes the line terminator that echo writes.
            return b.toString().trim();
        }
        catch (Throwable t)
        {
            // Any failure, including one to start the shell, is logged and returned as null, so
            // callers only need to check for null.
            Debug.message(this, "getEnvironmentVariable",
                Debug.getStackTrace(t));

            return null;
        }
    }

    /**
     * Get the per-user preferences directory appropriate to this platform.
     * For Windows, this is the APPDATA directory if available, otherwise
     * "~/Application Data" if it exists, otherwise the user's home directory.
     *
     * <p>This must never return null unless the user's home directory is also
     * null.</p>
     *
     * @return  A File reference to the per-user preferences directory, or
     *          null if unable to access it or if the user's home directory
     *          is not accessable.
     */
    public File getPreferencesDir()
    {
        // Try to use the standard APPDATA environment variable.
        String path = getEnvironmentVariable("APPDATA");

        // An empty or null APPDATA value, or one that does not name an existing directory, moves
        // on to the next choice.
        if ((path != null) && (path.length() > 0))
        {
            File dir = new File(path);

            if (dir.exists() && dir.isDirectory())
            {
                return dir;
            }
        }

        // If that failed and it is possible to have an "Application Data"
        // directory in the Windows "user.home" directory, try to prefer
        // such a directory.

        String userhome = System.getProperty("user.home");

        if (userhome != null)
        {
            File dir = new File(userhome, "Application Data");

            // Here only existence is checked, not whether the path is a directory.
            if (dir.exists())
            {
                return dir;
            }
        }

        // Finally, if all else failed you get the home directory.

        if (userhome != null)
        {
            // This method returns null only when user.home is null.
            return new File(userhome);
        }

        return null;
    }

    /**
     * Get the platform-specific path for the native library storage directory.
     *
     * @return  A File reference to the directory where native libraries are
     *          to be found.  On Windows, this always returns null.
     */
    public File nativeLibDir()
    {
        return null;
    }

    /**
     * Get the platform-specific default system log relative path root.  On
     * Windows, the default is the application working directory.
     *
     * @return  The relative path root system logging by default.
     */
    public File getLogRelPathRoot()
    {
        // new File("") resolves against the current working directory. Wrapping its absolute path
        // gives an absolute File for log paths.
        return new File(new File("").getAbsolutePath());
    }

    /**
     * Recursive check to see if this or any of the causes in it's exception
     * chain are InterruptedExceptions.  Used together with
     * HAS_IS_DIRECTORY_BUG to suppress reporting of such failures.
     *
     * @param   t           Exception to be searched recursively.
     *
     * @return  true if the exception is an InterruptedException or if it
     *          reports that one of it's causes (or causes of it's causes)
     *          is an InterruptedException.
     */
    private static boolean isInterruptedException(Throwable t)
    {
        if (t instanceof InterruptedException)
            return true;

        Throwable cause = t.getCause();

        // The recursion stops at the first Throwable whose getCause() is null.
        if (cause != null)
        {
            if (isInterruptedException(cause))
                return true;
        }

        return false;
    }

    /**
     * Determine if the program is capable to read the specified directory
     * and traverse it's hierarchy by opening files.
     *
     * @param   f           File reference to check for directory traversal
     *                      capability, which should be expected to be a
     *                      representation of a true directory that must be
     *                      traversed.
     *
     * @return  true if the file reference represents a directory in the file
     *          system hierarchy that this program discovered it can traverse
     *          and open contained files.
     */
    public boolean isTraversableDirectory(File f)
    {
        try
        {
            return super.isTraversableDirectory(f);
        }
        catch (Throwable t)
        {
            // The known interrupted-directory failure is only hidden on the Java versions flagged
            // by HAS_IS_DIRECTORY_BUG. Every other failure is logged.
            if (!HAS_IS_DIRECTORY_BUG || !isInterruptedException(t))
            {
                Debug.exception(this, "isTraversableDirectory", t, true,
                    "Checking isTraversable for " + f);
            }

            try
            {
                // The fallback only tests isDirectory(), so a true result here does not mean files
                // inside can be opened.
                return f.isDirectory();
            }
            catch (Throwable t1)
            {
                if (!HAS_IS_DIRECTORY_BUG || !isInterruptedException(t1))
                {
                    Debug.exception(this, "isTraversableDirectory", t1, true,
                        "Checking isDirectory for " + f);
                }

                Debug.message(this, "isTraversableDirectory",
                    "Cannot determine traversability of " + f);

                return false;
            }
        }

    }

    /**
     * Indicate whether hot keys are supported on this platform.
     *
     * @return <code>true</code> if the <code>createHotKey</code> method is
     * supported on this platform.
     */
    public boolean hasHotKeys()
    {
        // The probe runs once. A failed load is cached as well, so the class is not looked for
        // again.
        if (!hotKeyInit)
        {
            try
            {
                hotKeyCls = Class.forName(
                    "com.dormelio.platform.windows.WinHotKey");
            }
            catch (Throwable t)
            {
                if (PlatformDebug.GENERAL.show() ||
                    PlatformDebug.HOT_KEYS.show())
                {
                    Debug.message(this, "hasHotKeys",
                        "No hot keys for you: " + t);
                    Throwable t2 = Debug.getWrappedException(t);
                    if (t2 != null)
                        Debug.message(this, "hasHotKeys",
                            "Wrapped exception: " + Debug.getStackTrace(t2));
                }
                hotKeyCls = null;
            }
            // The flag is set only after hotKeyCls holds its final value, whether that is the
            // class or null.
            hotKeyInit = true;
        }
        return (hotKeyCls != null);
    }

    /**
     * Create a HotKey that responds to the specified key and modifier
     * combination.  Note that hot keys are global for the entire system, not
     * just this JVM.
     *
     * @param keyCode the java.awt.event.KeyEvent keyCode that will trigger this
     * hot key.
     * @param keyModifiers the java.awt.event.KeyEvent keyModifiers that will
     * trigger this hot key.
     * @param action the Runnable object that the HotKey will invoke when the
     * hot key combination is pressed.
     * @return the new HotKey object, or <code>null</code> if hot keys are not
     * supported or the hot key could not be created.
     */
    public HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
    {
        if (!hasHotKeys())
        {
            return null;
        }

        HotKey result = null;

        try
        {
            // The constructor must take (int, int, Runnable). The ints are boxed below because
            // reflection takes Object arguments.
            Constructor ctor = hotKeyCls.getConstructor(
                new Class[] {
                    int.class,
                    int.class,
                    Runnable.class
                });
            result = (HotKey)ctor.newInstance(
                new Object[] {
                    new Integer(keyCode),
                    new Integer(keyModifiers),
                    action
                });
        }
        catch (Throwable t)
        {
            // Any failure, including an exception thrown by the constructor itself, gives null
            // rather than an exception.
            result = null;
            if (PlatformDebug.GENERAL.show() ||
                PlatformDebug.HOT_KEYS.show())
            {
                Debug.exception(this, "createHotKey", t, true);
            }
        }
        return result;
    }

    /**
     * Retrieve an application binding from a MIME type.
     *
     * @param   mimeType MIME type string for which an application binding will
     * be retrieved.
     *
     * @return  <code>null</code> if no application binding is found for the
     *          specified MIME type, otherwise the requested application.
     */
    public File findAppByMIME(String mimeType)
    {
        return findAppByExtension(getExtensionFromMimeInternal(mimeType));
    }

    /**
     * Retrieve an application binding from an extension.  The extension should
     * not be preceded by "*", ".", or anything else.
     *
     * @param   extension Extension string for which an application binding will
     *          be retrieved.
     *
     * @return  <code>null</code> if no application binding is found for the
     *          specified extension, otherwise the requested application.
     */
    public File findAppByExtension(String extension)
    {
        // When the lookup wrapper did not load, every extension resolves to null.
        if (appLookup != null)
            return appLookup.findAppByExtension(extension);
        else
            return null;
    }

    /**
     * Search order: the reference as given, then with ".exe" appended, then, for bare names only,
     * PROGRAMFILES and then each PATH entry. The first regular file found wins.
     */
    public File findAppByReference(String appRef)
    {
        File app = new File(appRef);

        if (app.exists() && app.isFile())
        {
            return app;
        }

        // The check is case-sensitive, so only a lowercase ".exe" suffix prevents the suffix from
        // being appended.
        if (!appRef.endsWith(EXECUTABLE_EXTENSION))
        {
            app = new File(appRef + EXECUTABLE_EXTENSION);

            if (app.exists() && app.isFile())
            {
                return app;
            }
        }

        // If we haven't located anything yet, then search the PROGRAMFILES
        // and PATH referenced locations for the app.

        if (appRef.indexOf(File.separator) == -1)
        {
            String path = getEnvironmentVariable("PROGRAMFILES");

            if (path != null)
            {
                File programFilesDir = new File(path);
                String  appName = appRef;

                if (!appRef.endsWith(EXECUTABLE_EXTENSION))
                {
                    appName = appRef + EXECUTABLE_EXTENSION;
                }

                // A depth of 2 checks three levels. For example, Program Files\Vendor\App\app.exe
                // is found, but nothing deeper than that.
                app = findFile(programFilesDir, appName, 2); // limit recursion

                if (app != null)
                {
                    return app;
                }
            }

            String  paths = getEnvironmentVariable("PATH");

            if (paths != null)
            {
                // StringTokenizer skips empty entries, so separators next to each other in PATH
                // are harmless.
                StringTokenizer st = new StringTokenizer(paths, File.pathSeparator);

                while (st.hasMoreTokens())
                {
                    File dir = new File(st.nextToken());

                    if (dir.exists() && dir.isDirectory())
                    {
                        app = new File(dir, appRef);

                        if (app.exists() && app.isFile())
                        {
                            return app;
                        }

                        if (!appRef.endsWith(EXECUTABLE_EXTENSION))
                        {
                            app = new File(dir, appRef + EXECUTABLE_EXTENSION);

                            if (app.exists() && app.isFile())
                            {
                                return app;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Depth-first search that returns the first match in listFiles() order. Each step down lowers
     * recursionDepth, and recursion stops at 0. A negative depth never reaches 0, so it does not
     * limit the search.
     */
    private File findFile(File directory, String name, int recursionDepth)
    {
        if (directory.isDirectory())
        {
            File f = new File(directory, name);

            if (f.exists() && f.isFile())
            {
                return f;
            }

            if (recursionDepth != 0)
            {
                File[]  fs = directory.listFiles();

                // listFiles() returns null for directories that cannot be read
                if (fs != null)
                {
                    for (int i = 0; i < fs.length; i++)
                    {
                        if (fs[i].isDirectory())
                        {
                            f = findFile(fs[i], name, recursionDepth - 1);

                            if (f != null)
                            {
                                return f;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Launch an application on this platform.
     *
     * @param   app A File reference to the application to launch.  This must
     *              become a reference to a file (not a directory) that can be
     *              executed.
     *
     * @return  true if the application was launched, otherwise false.
     */
    public boolean launchApp(File app)
    {
        return launchApp(app, null);
    }

    /**
     * Launch an application on this platform with a document parameter.  On
     * Windows this is done via the cmd.exe or command.com command shell
     * interpreter.
     *
     * @param   app A File reference to the application to launch.  This must
     *              become a reference to a file (not a directory) that can be
     *              executed.
     * @param   document A File reference to document to be opened by the
     *          application.
     *
     * @return  true if the application was launched, otherwise false.
     */
    public boolean launchApp(File app,
            File document)
    {
        String cmdProc;
        switch (getOS())
        {
            case 203: // Windows 95
            case 204: // Windows 98
            case 205: // Windows ME
                cmdProc = "command.com";
                break;
            default:
                cmdProc = "cmd.exe";
                break;
        }
        // The array holds three or four elements: shell, "/c", application, and the document when
        // one is given.
        String[] cmd = new String[3];
        if (document != null)
        {
            cmd = new String[4];
        }
        cmd[0] = cmdProc;
        cmd[1] = "/c";
        cmd[2] = app.getAbsolutePath();
        if (document != null)
        {
            cmd[3] = document.getAbsolutePath();
        }

        try
        {
            Process p = Runtime.getRuntime().exec(cmd);

            ProcessUtils.ignoreProcessOutput(p);
            // Only IOException is mapped to false here; other exceptions from exec() propagate to
            // the caller.
            return ProcessUtils.isProcessRunning(p);
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Determine if this platform supports window handle management.
     *
     * @return  true if getWindowHandle() would behave in a meaningful manner
     *          (although possibly still returning null).
     */
    public boolean hasWindowHandles()
    {
        try
        {
            // The class is looked up on every call. Any failure, including a missing class or
            // method, reports no handle support.
            Class cls = Class.forName("com.dormelio.platform.windows.WinHandle");
            Class[] sig = new Class[0];
            Method avail = cls.getMethod("isAvailable", sig);
            Object[] args = new Object[0];

            return ((Boolean)avail.invoke(null, args)).booleanValue();
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Get the platform specific window handle for the java.awt.Component
     * component if this platform supports window handles and this component
     * has one.
     *
     * @param   w component being hooked.
     *
     * @return  the native handle reference for this window, or null if no
     *          such handle exists or handles are not available.
     */
    public Object getWindowHandle(Component w)
    {
        try
        {
            Class cls = Class.forName("com.dormelio.platform.windows.WinHandle");
            Class[] sig = new Class[] { Component.class };
            Method get = cls.getMethod("get", sig);
            Object[] args = new Object[] { w };

            // Any failure, whether from reflection or from get() itself, is reported as a null
            // handle.
            return get.invoke(null, args);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Tests whether or not docking support is available.
     *
     * @return  <code>true</code> if calls to {@link #dockFrame} and
     *          {@link #undockFrame} are supported.
     */
    public boolean isDockingSupported()
    {
    	// This is decided once, by whether WinDock loaded during static initialization.
    	return (winDockCls != null);
    }

    /**
     * Invoke the dockFrame on the Windows implementation.
     *
     * @see Platform#dockFrame(Frame, char)
     * @param frame the top-level frame to be docked.
     * @param mode the mode to use for docking. See docs
     *      for Platform API for more details.
     */
    public void dockFrame(Frame frame, char mode)
    {
    	if (winDockCls == null)
    	    throw new RuntimeException("Docking support not found");

        // A mode of 'N' is routed to undockFrame() rather than passed to WinDock.dockFrame().
        if (mode == 'N')
        {
            undockFrame(frame);
        }
        else
        {
            try
            {
                Class[] sig = new Class[] { Frame.class, char.class };
                Method dockFrame = winDockCls.getMethod("dockFrame", sig);
                Object[] args = new Object[] { frame, new Character(mode) };

                dockFrame.invoke(null, args);
            }
            catch (InvocationTargetException ite)
            {
                try
                {
                    // A RuntimeException rethrown from these inner catches leaves the method
                    // unchanged. The outer catch (Throwable) is a sibling clause, so it does not
                    // see exceptions thrown from within this block. Only checked exceptions and
                    // Errors raised by the target are wrapped.
                    throw ite.getTargetException();
                }
                catch (IllegalArgumentException iae)
                {
                    throw iae;
                }
                catch (IllegalStateException ise)
                {
                    throw ise;
                }
                catch (NullPointerException npe)
                {
                    throw npe;
                }
                catch (RuntimeException re)
                {
                    throw re;
                }
                catch (Throwable t)
                {
                    if (PlatformDebug.GENERAL.show())
                        Debug.message(this, "dockFrame", Debug.getStackTrace(t));

                    throw new RuntimeException("Unexpected exception: " + t);
                }
            }
            catch (Throwable t)
            {
                if (PlatformDebug.GENERAL.show())
                    Debug.message(this, "dockFrame", Debug.getStackTrace(t));

                throw new RuntimeException("Unexpected exception: " + t);
            }
        }
    }

    /**
     * Invoke docking on the specified {@link java.awt.Frame} to undock the
     * frame.
     *
     * @see Platform#dockFrame(java.awt.Frame, char)
     * @see com.dormelio.platform.windows.WinDock#undockFrame(java.awt.Frame)
     * @param frame The frame to be undocked.
     */
    public void undockFrame(Frame frame)
    {
        if (winDockCls == null)
            throw new RuntimeException("Docking support not found");

    	try
    	{
    	    Class[] sig = new Class[] { Frame.class };
    	    Method undockFrame = winDockCls.getMethod("undockFrame", sig);
    	    Object[] args = new Object[] { frame };

    	    undockFrame.invoke(null, args);
    	}
        catch (InvocationTargetException ite)
        {
            try
            {
                // As in dockFrame(), runtime exceptions from the target escape unchanged, while
                // everything else is wrapped in a RuntimeException.
                throw ite.getTargetException();
            }
            catch (NullPointerException npe)
            {
                throw npe;
            }
            catch (RuntimeException re)
            {
                throw re;
            }
            catch (Throwable t)
            {
                if (PlatformDebug.GENERAL.show())
                    Debug.message(this, "undockFrame", Debug.getStackTrace(t));

                throw new RuntimeException("Unexpected exception: " + t);
            }
        }
    	catch (Throwable t)
    	{
    	    if (PlatformDebug.GENERAL.show())
    	        Debug.message(this, "undockFrame", Debug.getStackTrace(t));

    		throw new RuntimeException("Unexpected exception: " + t);
    	}
    }

    /**
     * Tests whether or not floating window support is available.  On Windows,
     * all we need is the existence of the com.dormelio.platform.windows.WinFloating
     * implementation class.
     *
     * @return  <code>true</code> if calls to {@link #setFloating} will succeed
     */
    public boolean isFloatingSupported()
    {
        // This is decided once, by whether WinFloating loaded during static initialization.
        return (winFloatCls != null);
    }

    /**
     * Invoke the setFloatingWindow method on the Windows platform implementation.
     * Does nothing if floating support is not available.
     *
     * @param       w target window that should be made a floating (when mode
     *              is <code>true</code>) or not floating (when mode is
     *              <code>false</code>).
     * @param       mode if <code>true</code> then the window should behave
     *              in a floating manner.
     */
    public void setFloating(Window w, boolean mode)
    {
        // When floating is unavailable this method does nothing, whereas docking calls throw in
        // the same situation.
        if (winFloatCls == null)
        {
            return;
        }

        if (PlatformDebug.FLOATING.show())
        {
            // The debug message is only written for a non-null window, but a null window is still
            // passed to setFloatingWindow().
            if (w != null)
            {
        	Debug.message(this, "setFloating",
        	    "mode=" + mode + ",win=" + w);
            }
        }

        try
        {
            Class[]  argTypes = new Class[] {
                Window.class,
                boolean.class
            };
            Method floater = winFloatCls.getMethod("setFloatingWindow", argTypes);
            Object[] args = new Object[] { w, mode ? Boolean.TRUE : Boolean.FALSE };

            floater.invoke(null, args);
        }
        catch (InvocationTargetException ite)
        {
            Throwable target = ite.getTargetException();

            if (target instanceof RuntimeException)
            {
                throw (RuntimeException)target;
            }

            if (PlatformDebug.FLOATING.show())
        	Debug.message(this, "setFloating", Debug.getStackTrace(ite));

            throw new RuntimeException("Caught exception: " + ite);
        }
        catch (RuntimeException rex)
        {
            throw rex;
        }
        catch (Throwable t)
        {
            if (PlatformDebug.FLOATING.show())
        	Debug.message(this, "setFloating", Debug.getStackTrace(t));

            throw new RuntimeException("Caught exception: " + t);
        }
    }

    /**
     * Time stamp equivalent to System.currentTimeMillis(), derived from the
     * native milliTime() or from System.nanoTime() when either is available.
     *
     * @return  Timestamp expressed in milliseconds.
     */
    public long currentTimeMillis()
    {
        if (milliTimeCls != null)
        {
            try
            {
                return ((Long)milliTimeMth.invoke(null, milliTimeArgs)).longValue() +
                    milliTimeOff;
            }
            catch (Throwable t)
            {
                Debug.message(this, "currentTimeMillis",
                    "milliTime failed: " + t);

                // Clearing the class field turns this source off for every later call and every
                // instance. The method then falls through to nanoTime(), and after that to
                // System.currentTimeMillis().
                milliTimeCls = null;
            }
        }

        if (nanoTimeCls != null)
        {
            try
            {
                // The offset is added while the value is still in nanoseconds, so the result is
                // rounded only once. Integer division truncates, so for example a sum of
                // 1,234,567,999,999 ns yields 1,234,567 ms.
                return (((Long)nanoTimeMth.invoke(null, nanoTimeArgs)).longValue() +
                    nanoTimeOff) / NANOS_PER_MILLI;
            }
            catch (Throwable t)
            {
                Debug.message(this, "currentTimeMillis",
                    "nanoTime failed: " + t);

                nanoTimeCls = null;
            }
        }

        return System.currentTimeMillis();
    }
}
