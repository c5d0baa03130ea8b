package com.dormelio.platform;

import com.dormelio.util.Debug;

import java.awt.Event;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Platform-specific implementation for classic Macintosh OS.
 *
 * @see Platform
 */
public final class MacOSPlatform extends MacCommonBase
{
    /*
     * Classic MacOS memory functions.  If the reflection-based lookups fail,
     * these Methods stay null and the wrappers below return -1 values.
     */
    private Method availHeap = null;
    private Method appFree = null;
    private Method realMem = null;
    private Method virtualMem = null;

    // Application lookup information.
    private Method findApp = null;
    private Constructor osTypeConstructor = null;

    /**
     * Change the text field, password field and text area bindings so they
     * don't use control as the modifier
     */
    public static void setDefaultKeyBindings()
    {
        // A null map means the keymap was null, empty or produced no usable binding, and the
        // existing UIManager default for that component is then left in place.
        Object fldMap = createInputMap(fieldKeymap);
        Object areaMap = createInputMap(areaKeymap);
        Object pwdMap = createInputMap(passwordKeymap);

        if (fldMap != null)
            UIManager.put("TextField.keyBindings", fldMap);

        if (pwdMap != null)
            UIManager.put("PasswordField.keyBindings", pwdMap);

        if (areaMap != null)
        {
            // One map is shared by text areas, text panes and editor panes, so all three
            // multi-line components get the same bindings.
            UIManager.put("TextArea.keyBindings", areaMap);
            UIManager.put("TextPane.keyBindings", areaMap);
            UIManager.put("EditorPane.keyBindings", areaMap);
        }
    }

    /**
     * Get a key stroke specification.
     *
     * @param rep a string representation of a key stroke
     *
     * @return the key stoke, null on failure
     */
    private static KeyStroke getKeyStroke(String rep)
    {
        // Matching is on the end of the whole representation, so any modifier prefix is ignored
        // and every stroke ending in one of these names is dropped.
        if(rep.endsWith("CUT"))
            return null;

        if(rep.endsWith("COPY"))
            return null;

        if(rep.endsWith("PASTE"))
            return null;

        if(rep.endsWith("MINUS"))
            return null;

        // Function keys above F12 are not bound.
        if(rep.endsWith("F13"))
            return null;

        if(rep.endsWith("F14"))
            return null;

        if(rep.endsWith("F15"))
            return null;

        // These bindings are not placed in the input maps.
        if(rep.endsWith("AMPERSAND"))
            return null;

        if(rep.endsWith("ASTERISK"))
            return null;

        if(rep.endsWith("QUOTEDBL"))
            return null;

        if(rep.endsWith("LESS"))
            return null;

        if(rep.endsWith("GREATER"))
            return null;

        if(rep.endsWith("BRACELEFT"))
            return null;

        if(rep.endsWith("BRACERIGHT"))
            return null;

        // Anything thrown while parsing is logged and turned into null, so callers only need a
        // null check.
        try
        {
            return KeyStroke.getKeyStroke(rep);
        }

        catch(Throwable t)
        {
            if (PlatformDebug.GENERAL.show())
            {
                Debug.message(MacOSPlatform.class, "getKeyStroke",
                              "Could not decode '" + rep + "': " + t);
            }

            return null;
        }
    }

    /**
     * Create an InputMap from a text component stylized array of key bindings
     *
     * @param keyBindings the array where the even elements define the KeyStroke
     *        and odd elements define the Action
     *
     * @return the created InputMap, or null on failure
     */
    private static Object createInputMap(Object[] keyBindings)
    {
        if (keyBindings == null)
            return null;

        if (keyBindings.length < 1)
            return null;

        // Half the array length, because each binding takes two slots.
        ArrayList keymap = new ArrayList(keyBindings.length / 2);

        // Stopping before the last element ignores an odd trailing key with no action; a 5-element
        // array gives pairs at 0 and 2, and element 4 is skipped.
        for (int ix = 0; ix < keyBindings.length - 1; ix += 2)
        {
            // A pair with a missing key or action is skipped and the scan goes on.
            if(keyBindings[ix] == null || keyBindings[ix + 1] == null)
                continue;

            try
            {
                KeyStroke key = getKeyStroke(keyBindings[ix].toString());

                if(key != null)
                {
                    String action = keyBindings[ix + 1].toString();
                    keymap.add(new JTextComponent.KeyBinding(key, action));
                }

                else
                {
                    if (PlatformDebug.GENERAL.show())
                    {
                        Debug.message(MacOSPlatform.class, "createInputMap",
                                      "Could not bind '" + keyBindings[ix] + "' to " + keyBindings[ix + 1]);
                    }
                }
            }

            catch (Throwable t)
            {
                // A failure on one pair is logged and the remaining pairs are still processed.
                Debug.exception(MacOSPlatform.class,
                                "createInputMap", t, true,
                                "Key='" + keyBindings[ix] + "',Action='" + keyBindings[ix + 1] + "'");
            }
        }

        // Null rather than an empty array, so setDefaultKeyBindings keeps the existing default.
        if (keymap.size() < 1)
            return null;

        JTextComponent.KeyBinding[] result = new JTextComponent.KeyBinding[keymap.size()];

        // The array is sized exactly, so toArray fills it and the result is a KeyBinding array.
        return keymap.toArray(result);
    }

    /**
     * Instantiate the Macintosh OS Platform subclass.
     */
    public MacOSPlatform()
    {
        // The two lookups are independent; a failure here does not stop the application lookup
        // below.
        try
        {
            // Get method access to the Mac memory availability functions.
            Class memFuncs = Class.forName("com.dormelio.platform.macos.MacMemoryFunctions");
            Class[] noArgs = new Class[0];

            availHeap = memFuncs.getDeclaredMethod("getAvailHeapExpansion", noArgs);
            appFree = memFuncs.getDeclaredMethod("getAppFree", noArgs);
            realMem = memFuncs.getDeclaredMethod("getPhysicalRAM", noArgs);
            virtualMem = memFuncs.getDeclaredMethod("getLogicalRAM", noArgs);
        }

        catch (Exception ex)
        {
            // Methods found before the failure keep their value, so each memory wrapper checks
            // only its own field.
            Debug.exception(this, "<init>", ex, true, "Lookup Mac memory functions");
        }

        // Get access to the way of finding an application by creator type.
        try
        {
            Class futil = Class.forName("com.apple.mrj.MRJFileUtils");
            Class osType = Class.forName("com.apple.mrj.MRJOSType");

            findApp = futil.getMethod("findApplication", new Class[] { osType });
            osTypeConstructor = osType.getConstructor(new Class[] { Integer.TYPE });
        }

        catch (Exception ex)
        {
            // Both are cleared together so findAppByCreator never sees one set without the other.
            findApp = null;
            osTypeConstructor = null;
            Debug.exception(this, "<init>", ex, true, "Lookup MRJFileUtils.findApplication");
        }
    }

    /**
     * Return the OS of this platform implementation.
     *
     * @return the classic Mac OS identifier
     */
    public int getOS()
    {
        return 201;
    }

    /**
     * Return a list of all fonts that are known to the Mac OS.  The list of
     * "other" fonts is derived from a system property, leaving out the fonts
     * Java already reports.  If no such font is found, the superclass default
     * is used.
     *
     * @return an array of font names representing the full system or
     *         platform font set
     */
    public String[] getAllFontNames()
    {
        String[] result = null;
        String[] javaFonts = getJavaFontNames();

        // The property is a comma-separated list of font names.
        String fontString = System.getProperty("macos.FontList");

        if(fontString != null)
        {
            StringTokenizer parser = new StringTokenizer(fontString, ",");
            ArrayList list = new ArrayList(parser.countTokens());

            l1: while(parser.hasMoreTokens())
            {
                String name = parser.nextToken();

                for(int jx = 0; jx < javaFonts.length; jx++)
                {
                    // The comparison ignores case, so a name Java already reports is not repeated
                    // in any spelling.
                    if(name.equalsIgnoreCase(javaFonts[jx]))
                        continue l1;
                }

                list.add(name);
            }

            // An empty list, from names that all match Java fonts, falls back to the superclass
            // just like a missing property.
            if(list.size() > 0)
            {
                result = new String[list.size()];
                return (String[])list.toArray(result);
            }
        }

        return super.getAllFontNames();
    }

    /**
     * Returns the default root directory for the user to see, this is useful when
     * error recovery requests some directory to work with.
     *
     * @return the path to the to root or "home" directory, defaulting to the root
     *         of the current default file system
     */
    public File getDefaultDir()
    {
        // The separator alone names the root of the default file system.
        return new File(File.separator);
    }

    /**
     * Get the pathname of the directory to use for temporary files.
     *
     * @return a File representing the current temporary directory.
     */
    public File getTempDir()
    {
        File result = null;

        try
        {
            result = super.getTempDir();
        }

        catch (Throwable t)
        {
            // getBootVolume can itself throw, in which case the exception leaves this method.
            Debug.message(this, "getTempDir", Debug.getStackTrace(t));

            // Fall back on the boot volume's temporary items folder,
            // creating it if it does not exist yet.
            result = new File(getBootVolume(), "Temporary Items");

            if (!result.isDirectory())
                result.mkdirs();

            if(PlatformDebug.GENERAL.show())
                Debug.message(this, "getTempDir", "Fallback on " + result);
        }

        return result;
    }

    /** Cached MRJFileUtils desktop folder type. */
    private static Object desktopFolderType;

    /**
     * Returns the root of a relative path for log files.  On classic Mac OS
     * this is the desktop folder, located through MRJFileUtils.
     *
     * @return the desktop folder, or null if it cannot be found
     */
    public File getLogRelPathRoot()
    {
        // Only a successful lookup is cached; after a failure the field stays null and the next
        // call tries again.
        if (desktopFolderType == null)
        {
            try
            {
                Class fileUtils = Class.forName("com.apple.mrj.MRJFileUtils");
                desktopFolderType = fileUtils.getField("kDesktopFolderType").get(null);
            }

            catch (Throwable t)
            {
                Debug.exception(this, "getLogRelPathRoot", t, true);
                desktopFolderType = null;
                return null;
            }
        }

        return findMacFolder(desktopFolderType);
    }

    /**
     * Get memory information string.  This routine uses the memory display
     * string from <code>Platform</code> which is then supplemented by
     * additional information from the method <code>getAppFree()</code>.
     *
     * @return the human-readable string describing the current memory
     *         allocation.
     */
    public String getMemoryStatus()
    {
        // getAppFree yields -1 when the memory call is unavailable, so the display still works.
        return super.getMemoryStatus() + " " +
               i18n.getString("Platform.macMemoryDisplay", getAppFree());
    }

    /**
     * Get extended memory information string.  This routine uses the extended
     * memory information string from <code>Platform</code> which is then
     * supplemented by additional information from methods
     * <code>getRealMemory()</code>, <code>getVirtualMemory()</code>, and
     * <code>getAvailHeapExpansion()</code>.
     *
     * @return the human-readable string describing the current and extended
     *         memory allocation.
     */
    public String getExtendedMemoryStatus()
    {
        return super.getExtendedMemoryStatus() + " " +
               i18n.getString("Platform.macExtendedMemoryDisplay", getRealMemory(),
                               getVirtualMemory(), getAvailHeapExpansion());
    }

    private static File bootVol = null;

    /**
     * Find the boot volume by walking up from the <code>java.home</code>
     * directory to the root of its path.
     * <p>
     * The location is then cached for future use.
     *
     * @return a File instance holding the current boot volume path elements.
     */
    private static File getBootVolume()
    {
        // The static cache is shared by all instances and is only set by a successful walk.
        if (bootVol != null)
            return bootVol;

        String jHome = System.getProperty("java.home");
        File result = null;

        // Each pass keeps the current directory and moves to its parent; with java.home "/a/b" the
        // passes see "/a/b", "/a" and "/", whose parent is null, so "/" is returned.
        while (jHome != null)
        {
            File f = new File(jHome);

            jHome = f.getParent();

            if (jHome == null && result != null)
            {
                bootVol = result;

                return result;
            }

            result = f;
        }

        // Reached when java.home is not set.
        throw new RuntimeException("Error locating boot volume");
    }

    /**
     * Reflection wrapper for the method <code>getAvailHeapExpansion()</code>
     * which reports the size of the maximum heap increase that can be achieved
     * through a memory reservation call.
     *
     * @return -1 if the memory system calls are not available with this MacOS
     *         or releases.  Otherwise, the number of bytes that could in
     *         theory be reserved on top of what has already been allocated.
     */
    private Long getAvailHeapExpansion()
    {
        if (availHeap != null)
        {
            try
            {
                // The target is null, so the method must be static; reflection boxes the long
                // result, which is why it is cast to Long.
                return (Long)availHeap.invoke(null);
            }

            catch (Exception ex)
            {
                if (PlatformDebug.GENERAL.show())
                    Debug.exception(this, "getAvailHeapExpansion", ex, true);
            }
        }

        // -1 stands for both a missing method and a call that threw.
        return new Long(-1L);
    }

    /**
     * Reflection wrapper for the <code>getAppFree()</code> call.  This call
     * reports the amount of memory available to the application.
     *
     * @return -1 if the memory system calls are not available with this MacOS
     *         or releases.  Otherwise, the number of bytes reported as free
     *         within the heap partition.
     */
    private Long getAppFree()
    {
        if (appFree != null)
        {
            try
            {
                return (Long)appFree.invoke(null);
            }

            catch (Exception ex)
            {
                if (PlatformDebug.GENERAL.show())
                    Debug.exception(this, "getAppFree", ex, true);
            }
        }

        return new Long(-1L);
    }

    /**
     * Reflection wrapper for the <code>getPhysicalRAM()</code> call.  This
     * call returns the number of bytes that the Macintosh system believes
     * to be physically present.
     *
     * @return -1 if the memory system calls are not available with this MacOS
     *         or releases.  Otherwise the number of bytes of physical RAM
     *         reported by the OS.
     */
    private Long getRealMemory()
    {
        if (realMem != null)
        {
            try
            {
                return (Long)realMem.invoke(null);
            }

            catch (Exception ex)
            {
                if (PlatformDebug.GENERAL.show())
                    Debug.exception(this, "getRealMemory", ex, true);
            }
        }

        return new Long(-1L);
    }

    /**
     * Reflection wrapper for the <code>getLogicalRAM()</code> call.  This
     * call returns the number of bytes that the Macintosh system believes
     * to be logically available.
     *
     * @return -1 if the memory system calls are not available with this MacOS
     *         or releases.  Otherwise the number of bytes of logical RAM
     *         reported by the OS.
     */
    private Long getVirtualMemory()
    {
        if (virtualMem != null)
        {
            try
            {
                return (Long)virtualMem.invoke(null);
            }

            catch (Exception ex)
            {
                if (PlatformDebug.GENERAL.show())
                    Debug.exception(this, "getVirtualMemory", ex, true);
            }
        }

        return new Long(-1L);
    }

    /**
     * This method provides a hook to get a string representation of a key
     * modifier masks.
     * <p>
     * Do not confuse key modifiers with key modifier masks. The former can be retrieved from
     * an event and are typically components of the latter.
     *
     * @param javaKeyMod the key modifiers (one or more than one ORed together).
     *
     * @return a string specifying the key modifier for this OS using format "x + y".
     */
    public String getKeyModifierString(int javaKeyMod)
    {
        // Every name, including the last, is followed by the separator, always in the order meta,
        // control, alt, shift; a mask with none of these bits yields an empty string.
        StringBuffer result = new StringBuffer(32);
        String separator = i18n.getString("Platform.modKeySeparator");

        if ((javaKeyMod & Event.META_MASK) != 0)
        {
            result.append(i18n.getString("Platform.mac11MetaModKey"));
            result.append(separator);
        }

        if ((javaKeyMod & Event.CTRL_MASK) != 0)
        {
            result.append(i18n.getString("Platform.mac11CtrlModKey"));
            result.append(separator);
        }

        if ((javaKeyMod & Event.ALT_MASK) != 0)
        {
            result.append(i18n.getString("Platform.mac11AltModKey"));
            result.append(separator);
        }

        if ((javaKeyMod & Event.SHIFT_MASK) != 0)
        {
            result.append(i18n.getString("Platform.mac11ShiftModKey"));
            result.append(separator);
        }

        return result.toString();
    }

    private static boolean hkInit = false;
    private static Class hkMac = null;

    /**
     * Returns true if hot keys are supported on this OS.
     *
     * @return true if the classic hot key implementation could be loaded.
     */
    public boolean hasHotKeys()
    {
        // The load is attempted once; after a failure hkMac stays null and is not retried.
        if (!hkInit)
        {
            try
            {
                hkMac = Class.forName("com.dormelio.platform.macos.ClassicHotKey");
            }

            catch (Throwable t)
            {
                if (PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show())
                {
                    Debug.message(this, "hasHotKeys",
                                  "No hot keys for you: " + t);

                    Throwable t2 = Debug.getWrappedException(t);

                    if (t2 != null)
                    {
                        Debug.message(this, "hasHotKeys",
                                      "Wrapped exception: " + Debug.getStackTrace(t2));
                    }
                }

                hkMac = null;
            }

            hkInit = true;
        }

        return hkMac != null;
    }

    /**
     * Create a hot key.
     * <p>
     *
     * @param keyCode a virtual key constant
     * @param keyModifiers a bit mask of key modifier keys that define the hot key combination
     * @param action the action to perform when the hot key fires
     *
     * @return a HotKey instance or null
     */
    public HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
    {
        if (!hasHotKeys())
            return null;

        HotKey result = null;

        try
        {
            // The class must offer a public (int, int, Runnable) constructor and its instances
            // must be HotKeys; otherwise the failure is caught and null is returned.
            Constructor ctor = hkMac.getConstructor(
                                   new Class[] { Integer.TYPE, Integer.TYPE, Runnable.class });

            result = (HotKey)ctor.newInstance(new Object[] {
                                                           new Integer(keyCode), new Integer(keyModifiers), action
                                              });
        }

        catch (Throwable t)
        {
            result = null;

            if (PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show())
            {
                Debug.message(this, "createHotKey",
                              "Could not create hot key: " + t + "\n" + Debug.getStackTrace(t));
            }
        }

        return result;
    }

    /**
     * Shut down hot key support, if the hot key implementation was loaded.
     */
    public void shutDownHotKeys()
    {
        // hkMac is only set by hasHotKeys, so if hot key support was never queried this does
        // nothing.
        if(hkMac == null)
            return;

        try
        {
            Method shutdown = hkMac.getMethod("shutdown", new Class[] { });
            // Invoked with a null target, so shutdown must be static.
            shutdown.invoke(null, new Object[] { });
        }

        catch (Throwable t)
        {
            Debug.exception(this, "shutDownHotKeys", t, true);
        }
    }

    /**
     * Uses <code>MRJFileUtils</code> to locate an application based on its
     * creator code.
     *
     * @param creator the creator type code as a literal integer.
     *
     * @return null if the application is not found or if it cannot be located, otherwise the
     *         file path to an application.
     */
    protected File findAppByCreator(int creator)
    {
        // Only available when the MRJ lookups were found.
        if (osTypeConstructor == null || findApp == null)
            return null;

        Object result = null;

        try
        {
            Object type = osTypeConstructor.newInstance(new Object[] { new Integer(creator) });

            result = findApp.invoke(null, new Object[] { type });
        }

        catch (Exception ex)
        {
            result = null;

            if (ex instanceof InvocationTargetException)
            {
                Throwable t = ((InvocationTargetException)ex).getTargetException();
                // FileNotFoundException from findApplication means the application was not found;
                // it returns null without logging, while other failures are logged.
                if (t instanceof FileNotFoundException)
                    return null;
            }

            Debug.exception(this, "findAppByCreator", ex, true);
        }

        // Any result that is not a File is treated as not found.
        if (result instanceof File)
            return (File)result;

        return null;
    }

    /**
     * All instances share one static monitor, so runCarbon serializes operations across every
     * instance.
     */
    public static final class ClassicCarbonLock
        extends CarbonLock
    {
        /* Monitor shared by all classic Carbon locks, taken from the
         * classic toolbox or created locally if that is not available.
         */
        private static Object classicMonitor = null;
        private static final String CLASSIC_TOOLBOX =
            "com.apple.mrj.macos.toolbox.Toolbox";
        private static final String CLASSIC_LOCK =
            "LOCK";

        public ClassicCarbonLock()
        {
            if (classicMonitor == null)
            {
                try
                {
                    Class cls = Class.forName(CLASSIC_TOOLBOX);
                    classicMonitor = cls.getField(CLASSIC_LOCK).get(null);
                }

                catch (Exception ex)
                {
                    Debug.exception(this, "initializeClassic", ex, true);
                    // Without the toolbox lock a local monitor is used, which serializes only
                    // these locks among themselves.
                    classicMonitor = new Object();
                }
            }
        }

        public void runCarbon(Runnable operation)
        {
            // The leave call sits in finally so it is logged even if the operation throws.
            Debug.lockEnter(this, "runCarbon", "Classic CarbonLock", classicMonitor);

            try
            {
                synchronized (classicMonitor)
                {
                    operation.run();
                }
            }

            finally
            {
                Debug.lockLeave(this, "runCarbon", "Classic CarbonLock", classicMonitor);
            }
        }

        public String toString()
        {
            // The monitor is set by the constructor, so it is not null here.
            return "ClassicCarbonLock " + hashCode() + " monitor=" + classicMonitor.toString();
        }
    }

    private static CarbonLock theLock = null;

    public CarbonLock getCarbonLockInstance()
    {
        // Once created, the static lock is returned without taking the monitor.
        if (theLock != null)
            return theLock;

        Debug.lockEnter(this, "getCarbonLockInstance", null, this);

        try
        {
            synchronized (this)
            {
                if (theLock == null)
                    theLock = new ClassicCarbonLock();
            }
        }

        finally
        {
            Debug.lockLeave(this, "getCarbonLockInstance", null, this);
        }

        return theLock;
    }
}
