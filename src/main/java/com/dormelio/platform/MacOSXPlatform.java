/*
 * Provides the Mac OS X variant of the platform layer on top of MacCommonBase, reaching native
 * helpers only through reflection so that a missing helper class or method turns a feature into a
 * null, -1, false or superclass result instead of an error. The constructor resolves those helpers
 * once into fields, probes system files for optional components, and starts a daemon thread that
 * stores the output of "sysctl hw" in details, which the CPU queries parse later. Temp and
 * preference directories are worked out on first call and then cached. Application lookup combines
 * LaunchServices calls with a search of the file system, and launching goes through the open
 * command. OSXCarbonLock serializes work either through a reflectively found acquire/release pair
 * or through a shared monitor, and one instance of it is created lazily and kept in theLock.
 */
package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.WorkerThread;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.UIManager;

public final class MacOSXPlatform
    extends MacCommonBase
{
    //
    // PRIVATE CONSTANTS
    //

    private final static String APP_BUNDLE_EXTENSION = ".app";
    /**
     * Used by findAppByReference both as /Applications and as the Applications folder under
     * user.home.
     */
    private final static String APP_DIRECTORY_NAME = "Applications";

    //
    // PRIVATE CLASS VARIABLES
    //

    private static CarbonLock theLock = null;

    /**
     * Static singleton handed out by getCarbonLockInstance; it is shared by every MacOSXPlatform
     * instance once created.
     */
    private static String bootDisk = null;

    //
    // PRIVATE INSTANCE VARIABLES
    //

    private final boolean hasBSD;
    /**
     * Both flags are set once in the constructor from whether a receipt or component file exists;
     * a missing file only produces debug messages.
     */
    private final boolean hasAppleScript;

    /**
     * Created lazily on first use and shared by isTraversableDirectory and getFileIcon.
     */
    private JFileChooser fChooser = null;
    /**
     * Holds the reflectively created LaunchServicesJNI object; it stays null when that class
     * cannot be loaded or instantiated, and it is also the receiver for the three Method fields
     * below.
     */
    private AppLookupAPI launchServices = null;

    /**
     * Each Method is looked up once in the constructor; null means that call is unavailable, and
     * the matching wrapper then returns null.
     */
    private Method findByCreatorMethod = null;
    private Method getBundleIDMethod = null;
    private Method floatWindowMethod = null;
    private Method getNativePathMethod = null;

    /**
     * Same object as launchServices seen through MutexAPI, or null when launchServices is null or
     * does not implement that interface.
     */
    private MutexAPI mutexHelper = null;
    private File tempDirCache = null;
    private File prefDirCache = null;
    /**
     * Captured once in the constructor so later floating calls do not need to ask the superclass
     * again.
     */
    private final boolean useFloatFromSuper;

    //
    // PUBLIC CLASS METHODS
    //

    public static void setDefaultKeyBindings()
    {
        // Builds UIDefaults.LazyInputMap instances from the key binding arrays in MacCommonBase
        // and installs them as the focus input maps of Swing text components; the maps are created
        // lazily, when a component first asks for them. Any failure is logged and leaves the
        // previous UIManager bindings untouched.
        try
        {
            // internal class representing deferred keymaps...
            Class              lazyInputMap
                = Class.forName("javax.swing.UIDefaults$LazyInputMap");
            // constructor for creating a keymap...
            Constructor ctor
                = lazyInputMap.getConstructor(Object[].class);
            // text field key map...
            Object fldMap = ctor.newInstance(new Object[] {MacCommonBase.fieldKeymap});
            // text area key map...
            Object areaMap = ctor.newInstance(new Object[] {MacCommonBase.areaKeymap});
            // password field key map...
            Object pwdMap = ctor.newInstance(new Object[] {MacCommonBase.passwordKeymap});

            // One map object is shared by TextField and FormattedTextField, and the area map by
            // TextArea, TextPane and EditorPane, so those components get identical key bindings.
            UIManager.put("TextField.focusInputMap", fldMap);
            UIManager.put("FormattedTextField.focusInputMap", fldMap);
            UIManager.put("TextArea.focusInputMap", areaMap);
            UIManager.put("TextPane.focusInputMap", areaMap);
            UIManager.put("EditorPane.focusInputMap", areaMap);
            UIManager.put("PasswordField.focusInputMap", pwdMap);
        }
        catch (Throwable t)
        {
            Debug.exception(MacOSXPlatform.class,
                            "setDefaultKeyBindings", t, true);
        }
    }

    /**
     * Returns the public method with the given signature, or null on any failure such as a missing
     * class member; callers treat null as the feature being unavailable.
     */
    private static Method findMethod(Class cls, String name, Class[] paramList)
    {
        // initialize to failure...
        Method rMethod = null;

        try
        {
            rMethod = cls.getMethod(name, paramList);
        }
        catch (Throwable ignored)
        {

        }

        // ...and return the method
        return rMethod;
    }

    //
    // PUBLIC CONSTRUCTORS
    //

    public MacOSXPlatform()
    {
        // call our superclass...
        super();

        try
        {
            // Loading by name keeps the native helper optional: if the class or its library is
            // absent, the catch below leaves launchServices and the method fields null.
            Class lsc = Class.forName("com.dormelio.platform.macos.LaunchServicesJNI");

            launchServices = (AppLookupAPI)lsc.newInstance();
            findByCreatorMethod
                = findMethod(lsc, "findAppByCreator",
                             new Class[] {Integer.TYPE});
            getBundleIDMethod =
                findMethod(lsc, "getBundleID",
                           new Class[] {File.class});
            getNativePathMethod =
                findMethod(lsc, "getNativePath",
                           new Class[] {File.class});
        }
        catch (Throwable ex)
        {
            if (PlatformDebug.GENERAL.show())
                Debug.message(this, "<init>", Debug.getStackTrace(ex));
        }

        try
        {
            // A null launchServices casts to null, so mutexHelper is then null without an
            // exception; a ClassCastException, if the object does not implement MutexAPI, is
            // caught and also leaves it null.
            mutexHelper = (MutexAPI)launchServices;
        }
        catch (Throwable t)
        {
            mutexHelper = null;

            if (PlatformDebug.GENERAL.show())
                Debug.message(this, "<init>", Debug.getStackTrace(t));
        }

        try
        {
            // The floating window helper is looked up only when the running JRE meets this version
            // requirement; otherwise floatWindowMethod stays null and floating depends solely on
            // the superclass.
            if (Platform.checkJREVersion("1.4.1_01-69+"))
            {
                Class jawtSrv = Class.forName("com.dormelio.platform.macos.JAWTServices");
                floatWindowMethod =
                    findMethod(jawtSrv, "setFloatingWindow",
                               new Class[] {Window.class,
                                            Boolean.TYPE});
            }
        }
        catch (Throwable t)
        {
            floatWindowMethod = null;

            if (PlatformDebug.GENERAL.show())
                Debug.message(this, "<init>", Debug.getStackTrace(t));
        }

        // Receipt presence is used as the test for the BSD subsystem; nothing here stops
        // construction when it is missing.
        File bsdReceipt = new File("/Library/Receipts", "BSD.pkg");
        hasBSD = bsdReceipt.exists();

        if (!hasBSD)
        {
            Debug.message(this, "<init>", bsdReceipt.getAbsolutePath() + ": Does Not Exist");
            Debug.message(this, "<init>", "WARNING: it appears that the BSD subsystem is not installed.\nIt must be installed from the OS X installation disk.");
        }

        File scptComponent = new File("/System/Library/Components", "AppleScript.component");
        hasAppleScript = scptComponent.exists();

        if (!hasAppleScript)
            Debug.message(this, "<init>", scptComponent.getAbsolutePath() + ": Does Not Exist");

        // Read before the harvester thread starts; isFloatingSupported later ORs this with the
        // local helper being present.
        useFloatFromSuper = super.isFloatingSupported();

        // The sysctl output is collected in the background so construction does not wait for the
        // process; until run stores details, getCPUCount and getCPUFrequency see null and fall
        // back to -1 or the superclass.
        Thread initializer = new WorkerThread("Platform Details Harvester")
            {
                public void run()
                {
                    // Collect the hardware details via sysctl; they are used
                    // later to look up the CPU count and CPU frequency.
                    final String cmd[] = {"sysctl", "hw"};

                    try
                    {
                        StringBuffer result = new StringBuffer(256);
                        // Error output is only captured when general debugging is on, because it
                        // is used for nothing but the message below.
                        StringBuffer error = PlatformDebug.GENERAL.show() ? new StringBuffer() : null;
                        int status = ProcessUtils.getProcessOutput(Runtime.getRuntime().exec(cmd),
                                                                   result, error, 0);

                        if (PlatformDebug.GENERAL.show() && status != 0)
                            Debug.message(this, "run", "Error invoking " + cmd[0] + ": " + status +
                                          (error == null ? "" : " " + error.toString()));

                        // An empty result leaves details unchanged, so a failed sysctl call looks
                        // the same to readers as a thread that has not finished yet.
                        if (result.length() > 0)
                        {
                            details = result.toString();

                            if (PlatformDebug.GENERAL.show())
                                Debug.message(this, "run", details);
                        }
                    }
                    catch (Throwable t)
                    {
                        if (PlatformDebug.GENERAL.show())
                            Debug.message(this, "run", "Exception invoking " + cmd[0] + ": " +
                                          Debug.getStackTrace(t));
                    }
                }
            };

        // Daemon status keeps a slow or hung sysctl process from holding the JVM open at exit.
        initializer.setDaemon(true);
        initializer.start();
    }

    //
    // PUBLIC INSTANCE METHODS
    //

    public int getOS()
    {
        return 202;
    }

    //
    // TEMP and PREFERENCES operations
    //

    /**
     * Get the directory used to store temporary files. This method will
     * return a cached copy of the value that was computed the first time
     * that this method was called.
     *
     * @return the directory used for storing temporary files
     */
    public File getTempDir()
    {
        // return the cached directory...
        if (tempDirCache != null)
            return tempDirCache;

        // Candidates are tried in order: the superclass directory, java.io.tmpdir, a .tmpdir
        // folder under user.home, then /tmp; the first one that already is a directory or can be
        // created wins and is cached.
        File f = null;

        // try the directory determined by the superclass first.
        try
        {
            f = super.getTempDir();

            // A superclass directory that is neither existing nor creatable is skipped rather than
            // cached; an exception from the superclass is logged and the search goes on.
            if (f != null)
            {
                if (f.isDirectory())
                {
                    tempDirCache = f;

                    return tempDirCache;
                }
                else if (f.mkdirs())
                {
                    tempDirCache = f;

                    return tempDirCache;
                }
            }
        }
        catch (Throwable t)
        {
            Debug.message(this, "getTempDir", Debug.getStackTrace(t));
        }

        String prop = System.getProperty("java.io.tmpdir");
        if (prop != null)
        {
            f = new File(prop);

            if (f.isDirectory())
            {
                tempDirCache = f;

                return tempDirCache;
            }

            if (f.mkdirs())
            {
                tempDirCache = f;

                return tempDirCache;
            }
        }

        prop = System.getProperty("user.home");

        if (prop != null)
        {
            f = new File(prop, ".tmpdir");

            if (f.isDirectory())
            {
                tempDirCache = f;

                return tempDirCache;
            }

            if (f.mkdirs())
            {
                tempDirCache = f;

                return tempDirCache;
            }
        }

        // Last resort: /tmp is cached and returned even if mkdirs fails, so this method never
        // returns null.
        f = new File("/tmp");

        // make the directory if it is not created yet.
        f.mkdirs();

        // cache the computed value...
        tempDirCache = f;

        // return the temp dir...
        return tempDirCache;
    }


    /**
     * Get the directory used to store user preferences. This method will
     * return a cached copy of the value that was computed the first time
     * that this method was called.
     * <p>
     * If the superclass provides no usable directory, this is
     * ~/Library/Preferences, falling back to the user's home directory.
     *
     * @return the directory used for storing user preferences
     */
    public File getPreferencesDir()
    {
        // return the cached value...
        if (prefDirCache != null)
            return prefDirCache;

        // Tries the superclass directory first, then user.home/Library/Preferences, then user.home
        // itself; for example with user.home of /Users/pat the second candidate is
        // /Users/pat/Library/Preferences.
        File f = null;

        // try the directory determined by the superclass first.
        try
        {
            f = super.getPreferencesDir();

            if (f != null)
            {
                if (f.isDirectory())
                {
                    prefDirCache = f;

                    return prefDirCache;
                }
                else if (f.mkdirs())
                {
                    prefDirCache = f;

                    return prefDirCache;
                }
            }
        }
        catch (Throwable t)
        {
            Debug.message(this, "getPreferencesDir", Debug.getStackTrace(t));
        }

        String userhome = System.getProperty("user.home");

        if (userhome != null)
        {
            f = new File(userhome, "Library/Preferences");

            // The directory is created when missing, but it is used only if it then exists and is
            // a directory; a regular file at that path falls through to the home directory.
            if (!f.exists())
                f.mkdirs();

            if (f.exists() && f.isDirectory())
            {
                prefDirCache = f;

                return prefDirCache;
            }

            f = new File(userhome);

            if (f.exists())
            {

                prefDirCache = f;

                return prefDirCache;
            }
        }

        // A null result is not cached, so the whole search runs again on the next call.
        return null;
    }

    /**
     * This method retrieves the value of the named environment variable. It
     * may return an empty {@code String} if the environment variable is
     * empty or non-existent. Before Java 1.5, this will perform a
     * backwards-compatible test via "echo $" in
     * {@link Runtime#exec(String[])}.
     *
     * @param variableName The name of the variable.
     *
     * @return The value of the variable, or {@code null} if there was
     *     an error.
     */
    private String getEnvironmentVariable(String variableName)
    {
        // On Java 1.5+ System.getenv returns null for an unset variable, while the shell fallback
        // prints an empty line, so callers must accept both null and an empty string for "not
        // set".
        try
        {
            if (Platform.checkJavaVersion("1.5+"))
                return System.getenv(variableName);

            // Runs "/bin/sh -c echo $NAME"; for PATH the command string is "echo $PATH" and the
            // trimmed first output is returned. A non-zero exit status yields null.
            Process proc =
                Runtime.getRuntime().exec(new String[] {"/bin/sh",
                                                        "-c",
                                                        "echo $" + variableName});
            StringBuffer b = new StringBuffer();
            int result = ProcessUtils.getProcessOutput(proc, b, null, -1);

            if (result != 0)
                return null;

            return b.toString().trim();
        }
        catch (Throwable t)
        {
            Debug.message(this, "getEnvironmentVariable", Debug.getStackTrace(t));

            return null;
        }
    }

    //
    // FILE SYSTEM operations
    //

    public String getNativePath(File path)
    {
        // Null when the helper lacks getNativePath or failed to load, since the method lookup is
        // then skipped or fails.
        if (getNativePathMethod == null)
            return null;

        Object result = null;

        try
        {
            result = getNativePathMethod.invoke(launchServices, path);
        }
        catch (Exception ex)
        {
            if (PlatformDebug.GENERAL.show())
                Debug.message(this, "getNativePath", Debug.getStackTrace(ex));

            return null;
        }

        // Only a String result is accepted; null or any other type is returned as null, and an
        // unexpected type is logged when debugging.
        if (result instanceof String)
            return (String)result;
        
        if (PlatformDebug.GENERAL.show() && result != null)
            Debug.message(this, "getNativePath",
                          launchServices.getClass().getName() + "." +
                          getNativePathMethod + " returned instance of " +
                          result.getClass().getName() + ": " + result);
        return null;
        
    }

    public boolean isTraversableDirectory(File f)
    {
        // The chooser is created once and reused, so its Look and Feel specific view decides
        // traversal, which can differ from File.isDirectory for bundles.
        if (fChooser == null)
            fChooser = new JFileChooser();

        if (fChooser != null)
            return fChooser.isTraversable(f);

        return f.isDirectory();
    }

    public Icon getFileIcon(File f)
    {
        if (f == null)
            return null;

        // Nonexistent files get no icon at all instead of the superclass default.
        if (!f.exists())
            return null;

        try
        {
            if (fChooser == null)
                fChooser = new JFileChooser();

            if (fChooser != null)
                return fChooser.getIcon(f);
        }
        catch (Throwable t)
        {
            Debug.exception(this, "getFileIcon", t, true, f.getAbsolutePath());
        }

        // Reached only when the chooser call throws; the exception is logged with the file path
        // first.
        return super.getFileIcon(f);
    }

    //
    // KEYBOARD operations
    //

    public String getKeyModifierString(int javaKeyMod)
    {
        // Appends one localized symbol per set modifier in the fixed order Meta, Ctrl, Alt, Shift
        // with no separators; for META_MASK | SHIFT_MASK the result is the macMetaModKey text
        // followed by the macShiftModKey text, and 0 gives an empty string.
        StringBuffer result = new StringBuffer(32);

        if ((javaKeyMod & java.awt.event.InputEvent.META_MASK) != 0)
            result.append(i18n.getString("Platform.macMetaModKey"));

        if ((javaKeyMod & java.awt.event.InputEvent.CTRL_MASK) != 0)
            result.append(i18n.getString("Platform.macCtrlModKey"));

        if ((javaKeyMod & java.awt.event.InputEvent.ALT_MASK) != 0)
            result.append(i18n.getString("Platform.macAltModKey"));

        if ((javaKeyMod & java.awt.event.InputEvent.SHIFT_MASK) != 0)
            result.append(i18n.getString("Platform.macShiftModKey"));

        return result.toString();
    }

    public String getKeyName(int keyCode)
    {
        try
        {
            // Looks up a resource key built from the code, for example key code 10 gives
            // "Platform.macKeyName10"; any failure, such as a missing resource, falls back to the
            // superclass name.
            return i18n.getString("Platform.macKeyName" + keyCode);
        }
        catch (Throwable ignored)
        {
            return super.getKeyName(keyCode);
        }
    }

    /**
     * Lazily loaded hot key class shared by all instances; hkInit records that the load was
     * attempted so a failure is not retried.
     */
    private static Class hkMac = null;
    private static boolean hkInit = false;

    public boolean hasHotKeys()
    {
        if (!hkInit)
        {
            try
            {
                hkMac = Class.forName("com.dormelio.platform.macos.CarbonHotKey");
            }
            catch (Throwable t)
            {
                // The load failure is reported only when general or hot key debugging is enabled,
                // with any wrapped cause printed separately.
                if (PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show())
                {
                    Debug.message(this, "hasHotKeys", "No hot keys for you: " + t);

                    Throwable t2 = Debug.getWrappedException(t);

                    if (t2 != null)
                        Debug.message(this, "hasHotKeys", "Wrapped exception: " +
                                      Debug.getStackTrace(t2));
                }

                hkMac = null;
            }

            hkInit = true;
        }

        return hkMac != null;
    }

    /**
     * Returns null when hot keys are unavailable or construction fails; hasHotKeys must run first
     * because it is what loads hkMac.
     */
    public HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
    {
        if (!hasHotKeys())
            return null;

        HotKey result = null;

        try
        {
            // The class is expected to expose a public (int, int, Runnable) constructor; the two
            // ints are passed boxed through reflection.
            Constructor ctor =
                hkMac.getConstructor(new Class[]
                {Integer.TYPE, Integer.TYPE, Runnable.class});
            result = (HotKey)ctor.newInstance(new Object[]
                {new Integer(keyCode), new Integer(keyModifiers), action});
        }
        catch (Throwable t)
        {
            result = null;

            if (PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show())
                Debug.message(this, "createHotKey", "Failed to create keycode for " +
                              getKeystrokeText(keyCode, keyModifiers) + ": " + Debug.getStackTrace(t));
        }

        return result;
    }

    //
    // APPLICATION LAUNCH operations
    //

    public File findAppByMIME(String mimeType)
    {
        // Resolves the MIME type to a file extension and then delegates to the LaunchServices
        // extension lookup; an unknown type or empty extension gives null.
        String mimeExt = getExtensionFromMimeInternal(mimeType);

        if (mimeExt == null || mimeExt.length() < 1)
            return null;

        return findAppByExtension(mimeExt);
    }

    public File findAppByExtension(String extension)
    {
        // Without the native helper there is no extension lookup, so callers get null rather than
        // an exception.
        if (launchServices == null)
            return null;

        return launchServices.findAppByExtension(extension);
    }

    public String getBundleID(File bundlePath)
    {
        if (getBundleIDMethod == null)
            return null;

        Object result = null;

        try
        {
            // Invocation failures are logged and treated as a null result, which the type check
            // below then turns into a null return.
            result = getBundleIDMethod.invoke(launchServices, bundlePath);
        }
        catch (Exception ex)
        {
            result = null;

            if (PlatformDebug.GENERAL.show())
                Debug.message(this, "getBundleID", Debug.getStackTrace(ex));
        }

        if (result instanceof String)
            return (String)result;

        if (PlatformDebug.GENERAL.show() && result != null)
            Debug.message(this, "getBundleID", launchServices.getClass().getName() +
                          "." + getBundleIDMethod + " returned instance of " +
                          result.getClass().getName() + ": " + result);
        return null;
    }

    /**
     * The creator code is boxed into an Integer for the reflective call; only a File result is
     * returned, any other outcome gives null.
     */
    protected File findAppByCreator(int creator)
    {
        if (findByCreatorMethod == null)
            return null;

        Object result = null;

        try
        {
            result = findByCreatorMethod.invoke(launchServices, new Integer(creator));
        }
        catch (Exception ex)
        {
            result = null;

            if (PlatformDebug.GENERAL.show())
                Debug.message(this, "findAppByCreator", Debug.getStackTrace(ex));
        }

        if (result instanceof File)
            return (File)result;

        if (PlatformDebug.GENERAL.show() && result != null)
            Debug.message(this, "findAppByCreator", launchServices.getClass().getName() +
                          "." + findByCreatorMethod + " returned instance of " +
                          result.getClass().getName() + ": " + result);

        return null;
    }

    public File findAppByReference(String appRef)
    {
        // A reference that already names an existing path, relative to the working directory or
        // absolute, is returned unchanged before any searching.
        File app = new File(appRef);

        // If it exists as-is, then just return it
        if (app.exists())
            return app;

        // If it doesn't end in .app, try with .app appended
        if (!appRef.endsWith(APP_BUNDLE_EXTENSION))
        {
            app = new File(appRef + APP_BUNDLE_EXTENSION);

            if (app.exists())
                return app;
        }

        // If the string doesn't contain a separator, look in the common areas
        if (appRef.indexOf(File.separator) == -1)
        {
            // The global Applications directory
            File appDir = new File(File.separator + APP_DIRECTORY_NAME);

            app = new File(appDir, appRef);

            if (app.exists())
                return app;

            if (!appRef.endsWith(APP_BUNDLE_EXTENSION))
            {
                app = new File(appDir, appRef + APP_BUNDLE_EXTENSION);

                if (app.exists())
                    return app;
            }

            // Second-level directories in /Applications
            File[] subdirs = appDir.listFiles();

            // listFiles returns null when the folder is missing or unreadable, which skips this
            // level.
            if (subdirs != null)
            {
                for (int i = 0; i < subdirs.length; i++)
                {
                    File subdir = subdirs[i];

                    if (subdir.isDirectory())
                    {
                        app = new File(subdir, appRef);

                        // In subfolders the bare name must be a regular file, while the .app form
                        // below only needs to exist, so a bundle directory is matched only with
                        // the extension.
                        if (app.exists() && app.isFile())
                            return app;

                        if (!appRef.endsWith(APP_BUNDLE_EXTENSION))
                        {
                            app = new File(subdir, appRef + APP_BUNDLE_EXTENSION);

                            if (app.exists())
                                return app;
                        }
                    }
                }
            }

            // The Applications directory under the user's home dir
            File home = new File(System.getProperty("user.home"));

            // Built from user.home at call time; the listing below runs even when this folder is
            // absent, in which case listFiles yields null and nothing is checked.
            appDir = new File(home, APP_DIRECTORY_NAME);

            if (appDir.exists())
            {
                app = new File(appDir, appRef);

                if (app.exists())
                    return app;

                if (!appRef.endsWith(APP_BUNDLE_EXTENSION))
                {
                    app = new File(appDir, appRef + APP_BUNDLE_EXTENSION);

                    if (app.exists())
                        return app;
                }
            }

            // Second-level directories in the user's Applications directory
            subdirs = appDir.listFiles();

            if (subdirs != null)
            {
                for (int i = 0; i < subdirs.length; i++)
                {
                    File subdir = subdirs[i];

                    if (subdir.isDirectory())
                    {
                        app = new File(subdir, appRef);

                        if (app.exists() && app.isFile())
                            return app;

                        if (!appRef.endsWith(APP_BUNDLE_EXTENSION))
                        {
                            app = new File(subdir, appRef + APP_BUNDLE_EXTENSION);

                            if (app.exists())
                                return app;
                        }
                    }
                }
            }

            // Search path
            String paths = getEnvironmentVariable("PATH");

            if (paths != null)
            {
                StringTokenizer st = new StringTokenizer(paths, File.pathSeparator);

                File dir = null;

                while (st.hasMoreTokens())
                {
                    dir = new File(st.nextToken());

                    if (dir.exists() && dir.isDirectory())
                    {
                        app = new File(dir, appRef);

                        if (app.exists() && app.isFile())
                            return app;
                    }
                }
            }
        }

        return null;
    }

    public boolean launchApp(File app)
    {
        return launchApp(app, null);
    }

    public boolean launchApp(File app, File document)
    {
        // Builds "open -a <app>" with the document path as an extra argument when one is given;
        // for app /Applications/TextEdit.app and document /tmp/a.txt the command is open -a
        // /Applications/TextEdit.app /tmp/a.txt.
        String[] cmd = new String[3];

        if (document != null)
            cmd = new String[4];

        cmd[0] = "open";
        cmd[1] = "-a";
        cmd[2] = app.getAbsolutePath();

        if (document != null)
            cmd[3] = document.getAbsolutePath();

        try
        {
            Process p = Runtime.getRuntime().exec(cmd);
            // Output is drained by ProcessUtils before asking whether the process is running, and
            // that answer is the return value; an IOException from exec gives false.
            ProcessUtils.ignoreProcessOutput(p);
            return ProcessUtils.isProcessRunning(p);
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    //
    // WINDOW
    //

    public boolean isFloatingSupported()
    {
        // True when either the superclass or the local JAWT helper can float windows.
        return useFloatFromSuper || floatWindowMethod != null;
    }

    public void setFloating(Window w, boolean mode)
    {
        if (PlatformDebug.FLOATING.show())
            Debug.message(this, "setFloating", "mode=" + mode + ",win=" + w);

        // The superclass path wins unless the FLOAT_LOCAL debug flag forces the local helper; the
        // null check below therefore applies only to the local path.
        if (useFloatFromSuper && !PlatformDebug.FLOAT_LOCAL.show())
        {
            super.setFloating(w, mode);

            return;
        }

        if (w == null)
            throw new NullPointerException("Window is null");

        // Without the helper the request is silently ignored rather than failing.
        if (floatWindowMethod == null)
            return;

        Object result = null;
        Boolean m = mode ? Boolean.TRUE : Boolean.FALSE;

        try
        {
            // The receiver is null, so setFloatingWindow is invoked as a static method with the
            // window and the boxed mode.
            result = floatWindowMethod.invoke(null, w, m);
        }
        catch (RuntimeException rtx)
        {
            throw rtx;
        }
        catch (InvocationTargetException itx)
        {
            // Rethrow runtime exceptions raised by the native method;
            // other failures are ignored.
            Throwable target = itx.getTargetException();

            // Runtime exceptions thrown inside the helper reach the caller unwrapped; checked
            // exceptions from it are dropped.
            if (target instanceof RuntimeException)
                throw (RuntimeException)target;
        }
        catch (Throwable t)
        {
            // Any other failure, such as illegal access, is wrapped in a RuntimeException carrying
            // the cause text.
            throw new RuntimeException("Error in setFloating native method: " + t);
        }
    }

    //
    // CPU
    //

    public int getCPUCount()
    {
        // This prefers the "availcpu" value if it's present in the details
        // string, else it calls down into the parent method.
        int count = (int)getLongDetailValue("hw.availcpu");

        // -1 means hw.availcpu was missing, unparsable, or the harvester has not stored details
        // yet; the cast from long keeps -1 intact.
        if (count == -1)
            count = super.getCPUCount();

        return count;
    }

    /**
     * The index is not used; every CPU reports the same hw.cpufrequency value, or -1 when it is
     * unavailable.
     */
    public long getCPUFrequency(int index)
    {
        // Use the value collected by the process spawned in the
        // constructor.
        return getLongDetailValue("hw.cpufrequency");
    }

    /**
     * Scans details for the first occurrence of key and parses the number after the next ':' (or
     * '=' when no ':' precedes the line end) up to the newline. For "hw.availcpu: 4\n" the text
     * after ':' is " 4", trimmed and parsed to 4; a missing key, missing separator or non-numeric
     * text gives -1.
     */
    private long getLongDetailValue(String key)
    {
        // Get the value corresponding to the provided key from the details
        // string.  This loses in a trivial amount, since it'll prefer the
        // first match for a given key.
        if (details != null)
        {
            int pos = details.indexOf(key);

            if (pos != -1)
            {
                int en = details.indexOf('\n', pos);

                if (en == -1)
                    en = details.length();

                int st = details.indexOf(':', pos);

                // When no colon occurs before the end of the line, '=' is tried as the separator
                // instead, so "hw.availcpu = 4" also parses to 4.
                if (st == -1 || st > en)
                    st = details.indexOf('=', pos);

                // Requires at least one character between separator and line end; "key:" followed
                // directly by a newline returns -1.
                if (st != -1 && st + 1 < en)
                {
                    try
                    {
                        String str = details.substring(st + 1, en);

                        return Long.parseLong(str.trim());
                    }
                    catch (NumberFormatException ex)
                    {
                        return -1;
                    }
                }
            }
        }

        return -1;
    }

    //
    // MACOS X Methods
    //

    public Object createNativeMutex()
    {
        // Every mutex operation delegates to the native helper; with no helper, create returns
        // null, lock and unlock return 0, and dispose does nothing. The same happens for a null
        // mutex.
        if (mutexHelper == null)
            return null;

        return mutexHelper.createNativeMutex();
    }

    public void disposeNativeMutex(Object mutex)
    {
        if ((mutex == null) || (mutexHelper == null))
            return;

        mutexHelper.disposeNativeMutex(mutex);
    }

    public int lockNativeMutex(Object mutex)
    {
        if ((mutex == null) || (mutexHelper == null))
            return 0;

        return mutexHelper.lockNativeMutex(mutex);
    }

    public int unlockNativeMutex(Object mutex, int lockID)
    {
        if ((mutex == null) || (mutexHelper == null))
            return 0;

        return mutexHelper.unlockNativeMutex(mutex, lockID);
    }

    //
    // MACOS X ONLY METHODS
    //

    static final class CarbonLockException
        extends Exception
    {
        CarbonLockException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Runs operations under a process-wide lock. The static fields are resolved by the first
     * instance and shared, so after construction either both reflective methods are set and
     * semaphore is null, or both are null and semaphore is the shared monitor.
     */
    public static final class OSXCarbonLock
        extends CarbonLock
    {
        //
        // PRIVATE CONSTANTS
        //

        private final static Class[] VOID_SIGNATURE = new Class[0];
        private final static Object[] VOID_PARAMS = new Object[0];
        /**
         * Loaded by name, so on a JRE without this class the constructor falls back to the
         * semaphore monitor.
         */
        private final static String OSX_CARBON_LOCK = "com.apple.mrj.macos.carbon.CarbonLock";

        //
        // PRIVATE CLASS VARIABLES
        //

        private static Method osxAcquire = null;
        private static Method osxRelease = null;
        private static Object semaphore = null;

        //
        // PRIVATE INSTANCE VARIABLES
        //

        private boolean acquiringFlag = false;
        private boolean holdingFlag = false;

        //
        // PUBLIC CONSTRUCTORS
        //

        public OSXCarbonLock()
        {
            // call our superclass
            super();

            // Build the reflection artifacts if they don't exist
            if ((osxAcquire == null || osxRelease == null) && semaphore == null)
            {
                try // Try CarbonLock
                {
                    Class cls = Class.forName(OSX_CARBON_LOCK);

                    osxAcquire = cls.getDeclaredMethod("acquire", VOID_SIGNATURE);
                    osxRelease = cls.getDeclaredMethod("release", VOID_SIGNATURE);
                }
                catch (Throwable ex)
                {
                    // Any failure, including finding acquire but not release, clears both methods
                    // so runCarbon never acquires without a matching release.
                    semaphore = new Object();

                    // Always leave with at least one of these as null
                    osxAcquire = null;
                    osxRelease = null;
                }
            }
        }

        //
        // PUBLIC INSTANCE METHODS
        //

        public void runCarbon(Runnable operation)
        {
            // acquire the lock...
            if (osxAcquire != null)
            {
                // A failure to acquire throws a RuntimeException before the operation runs, and no
                // release is attempted because the try/finally below has not been entered.
                try // Try CarbonLock
                {
                    acquiringFlag = true;

                    osxAcquire.invoke(null, VOID_PARAMS);
                }
                catch (Exception ex)
                {
                    throw new RuntimeException("Error acquiring CarbonLock: " + ex);
                }
                finally
                {
                    acquiringFlag = false;
                }
            }

            try // ...invoke the operation...
            {
                // The semaphore monitor serializes operations only within this JVM; when the
                // reflective lock was used, semaphore is null and the operation runs directly
                // while that lock is held.
                if (semaphore != null)
                {
                    acquiringFlag = true;

                    synchronized (semaphore)
                    {
                        acquiringFlag = false;
                        holdingFlag = true;

                        operation.run();
                    }
                }
                else
                {
                    holdingFlag = true;

                    operation.run();
                }
            }
            finally // ...and make sure we release the lock
            {
                // The finally block clears the flags and releases the reflective lock even when
                // the operation throws; a release failure is only logged, so the operation's own
                // exception is still the one that propagates.
                holdingFlag = false;
                acquiringFlag = false;

                // release the lock...
                if (osxAcquire != null)
                {
                    try // Try CarbonLock
                    {
                        osxRelease.invoke(null, VOID_PARAMS);
                    }
                    catch (Exception ex)
                    {
                        Debug.exception(this, "runCarbon",  ex, true,
                                        "While releasing CarbonLock.");
                    }
                }
            }
        }

        /**
         * Produces a diagnostic string with the identity hash, the resolved methods or semaphore,
         * and ACQUIRING or HOLDING when those flags are set.
         */
        public String toString()
        {
            return new StringBuffer()
                .append("OSXCarbonLock ").append(hashCode())
                .append(" acquire=").append(osxAcquire)
                .append(",release=").append(osxRelease)
                .append(",semaphore=").append(semaphore)
                .append(acquiringFlag ? ",ACQUIRING" : "")
                .append(holdingFlag ? ",HOLDING" : "").toString();
        }
    }

    /**
     * Returns the shared lock, creating it on first use; the unsynchronized check is a fast path,
     * and the check inside the block stops two callers from both constructing. The Debug lockEnter
     * and lockLeave calls bracket the synchronized section for lock tracing.
     */
    public CarbonLock getCarbonLockInstance()
    {
        if (theLock != null)
            return theLock;

        Debug.lockEnter(this, "getCarbonLockInstance", null, this);

        try
        {
            synchronized (this)
            {
                if (theLock == null)
                {
                    theLock = new OSXCarbonLock();
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "getCarbonLockInstance", null, this);
        }

        return theLock;
    }
}
