package com.dormelio.platform;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * Base class for platform implementations, containing default implementations
 * where possible.  This class contains the default implementation for UNIX
 * versions.  Other platform variants will extend this class to provide their
 * specific services.
 */
public class GenericPlatform implements PlatformAPI
{
    /**
     * Filled once by the static initializer below and only read afterwards. Keys are lower-case
     * extensions without the dot, and lookups lower-case their input to match.
     */
    private static HashMap ExtToMime = new HashMap();

    /**
     * Reverse table, built from the same extMap calls. When a MIME type is registered more than
     * once, the last extension registered wins.
     */
    private static HashMap MimeToExt = new HashMap();

    /**
     * Order matters here: each extMap call overwrites earlier entries in both tables. For example
     * "image/jpeg" maps back to "jpg" and "video/mpeg" to "mpg", because those calls come last.
     */
    static
    {
        // Static map pairs for file extension / mime types
        extMap("apf", "image/apf");
        extMap("asf", "video/x-ms-asf");
        // "asx" is registered twice; the plugin type on the next line replaces this one, so
        // ExtToMime gives "video/x-ms-asf-plugin" for "asx". MimeToExt still maps "video/x-ms-asf"
        // to "asx".
        extMap("asx", "video/x-ms-asf");
        extMap("asx", "video/x-ms-asf-plugin");
        // This replaces the "asf" entry made above, so both "asf" and "asx" resolve to the plugin
        // type, and "video/x-ms-asf-plugin" maps back to "asf".
        extMap("asf", "video/x-ms-asf-plugin");
        extMap("avi", "video/x-msvideo");
        extMap("bmp", "image/bmp");
        extMap("cur", "image/cur");
        extMap("gif", "image/gif");
        extMap("ico", "image/ico");
        extMap("jpeg", "image/jpeg");
        extMap("jpg", "image/jpeg");
        extMap("mov", "video/quicktime");
        extMap("m4a", "audio/x-m4a");
        extMap("m4b", "audio/x-m4b");
        extMap("m4v", "video/x-m4v");
        extMap("mpe", "video/mpeg");
        extMap("mpeg", "video/mpeg");
        extMap("mpega", "audio/mpeg");
        extMap("mpg", "video/mpeg");
        extMap("mpga", "audio/mpeg");
        extMap("mp2", "audio/mpeg");
        extMap("mp3", "audio/mpeg");
        extMap("mp4", "video/mp4");
        extMap("odp", "application/vnd.sun.xml.impress");
        extMap("pcx", "image/pcx");
        extMap("pct", "image/pict");
        extMap("pict", "image/pict");
        extMap("png", "image/png");
        extMap("psd", "image/psd");
        extMap("qt", "video/quicktime");
        extMap("ra", "audio/x-realaudio");
        extMap("ram", "audio/x-pn-realaudio");
        extMap("rm", "application/vnd.rn-realmedia");
        // This overwrites line 74, so "rm" resolves to "audio/x-pn-realaudio".
        // "application/vnd.rn-realmedia" still maps back to "rm".
        extMap("rm", "audio/x-pn-realaudio");
        extMap("rpm", "audio/x-pn-realaudio-plugin");
        extMap("swf", "application/x-shockwave-flash");
        extMap("tga", "image/targa");
        extMap("tif", "image/tiff");
        extMap("tiff", "image/tiff");
        extMap("ppt", "application/x-ms-powerpoint");
        extMap("ppts", "application/x-ms-powerpoint");
        // The last of the PowerPoint entries, so "application/x-ms-powerpoint" maps back to
        // "pptx".
        extMap("pptx", "application/x-ms-powerpoint");
        // Registered after "odp", so the shared impress type maps back to "sxi".
        extMap("sxi", "application/vnd.sun.xml.impress");
        extMap("wav", "audio/x-wav");
        extMap("wma", "audio/x-ms-wma");
        extMap("wmv", "video/x-ms-wmv");
    }

    /**
     * Puts the pair into both tables. A repeated key silently replaces the earlier value, which is
     * why the order of the calls above decides the reverse lookups.
     */
    private static void extMap(String ext, String mime)
    {
        ExtToMime.put(ext, mime);
        MimeToExt.put(mime, ext);
    }

    protected static final I18n i18n = new I18n(GenericPlatform.class);

    private Runtime runtime = Runtime.getRuntime();

    /**
     * Stays 0 unless the constructor recognises os.name. The same holds for opSystem and arch.
     */
    protected int platform = 0;

    protected int opSystem = 0;

    protected int version = 0;

    protected int release = 0;

    protected int bugfix = 0;

    /**
     * True only when os.version has a third token that is numeric. A bugfix number taken from the
     * patch level leaves this false.
     */
    protected boolean hasBugFix = false;

    protected String patchLevel = null;

    protected int arch = 0;

    protected boolean addressable64 = false;

    protected String details = "";

    protected PlatformApp application = null;

    protected FileSystemView fileView = null;

    protected Map fontSet = null;

    private Method alwaysOnTopMethod = null;

    /**
     * Shared by all instances. The first constructor resolves it and later ones reuse it.
     */
    static Class windowClass;

    /**
     * Constructor. Gathers OS information from internal java properties.
     */
    public GenericPlatform()
    {
        // Splits on dots, dashes, underscores, commas, colons and spaces. For example,
        // "2.6.32-431" gives version 2, release 6, bugfix 32, and "5.10" gives version 5, release
        // 10, with no bugfix. A non-numeric token leaves its field at 0.
        String info = System.getProperty("os.version");
        if (info != null) {
            StringTokenizer parser = new StringTokenizer(info, ".-_,: ");
            if (parser.hasMoreTokens()) {
                String val = parser.nextToken();
                try {
                    version = Integer.parseInt(val);
                } catch (NumberFormatException ex) {
                    version = 0;
                }
            }
            if (parser.hasMoreTokens()) {
                String val = parser.nextToken();
                try {
                    release = Integer.parseInt(val);
                } catch (NumberFormatException ex) {
                    release = 0;
                }
            }
            if (parser.hasMoreTokens()) {
                String val = parser.nextToken();
                try {
                    bugfix = Integer.parseInt(val);
                    hasBugFix = true;
                } catch (NumberFormatException ex) {
                    bugfix = 0;
                }
            }
        }
        String level = System.getProperty("sun.os.patch.level");
        // Empty and "unknown" values are treated as no patch level at all.
        if (level != null && !"".equals(level) && !"unknown".equalsIgnoreCase(level)) {
            // A patch level has been reported, so save it
            patchLevel = level;
            // bugfix is still 0 whenever hasBugFix is false, so this test only passes when
            // os.version gave no numeric third token.
            if (!hasBugFix && bugfix == 0) {
                // If no bug fix number was reported in os version,
                // then try to gather one from the patch text
                StringTokenizer patchParser = new StringTokenizer(level);
                // Takes the first whole-number token. For example, "Service Pack 3" gives bugfix
                // 3. hasBugFix stays false, so getVersionString shows the patch text, not ".3".
                while (patchParser.hasMoreTokens()) {
                    String val = patchParser.nextToken();
                    try {
                        int levelVal = Integer.parseInt(val);
                        bugfix = levelVal;
                        break;  // bail out of loop at first sensible level value
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            }
        }
        info = System.getProperty("os.name");
        if (info.equalsIgnoreCase("SunOS")) {
            platform = 3;
            // For SunOS, opSystem is set only from version 5 up; earlier versions leave it at 0.
            if (version >= 5)
                opSystem = 210;
        }
        else if (info.equalsIgnoreCase("Linux")) {
            platform = 3;
            opSystem = 211;
        }
        info = System.getProperty("os.arch").toLowerCase();
        if (info != null) {
            // Matching is exact except for SPARC, where any "sparc" prefix counts. Unlisted
            // architectures leave arch at 0.
            if (info.equalsIgnoreCase("x86") ||
                    info.equalsIgnoreCase("i386") ||
                    info.equalsIgnoreCase("i586") ||
                    info.equalsIgnoreCase("i686") ||
                    info.equalsIgnoreCase("x86_64") ||
                    info.equalsIgnoreCase("amd64"))
                arch = 101;
            else if (info.equalsIgnoreCase("ppc") ||
                    info.equalsIgnoreCase("ppc64") ||
                    info.equalsIgnoreCase("powerpc"))
                arch = 102;
            else if (info.startsWith("sparc"))
                arch = 103;
            // The 64-bit flag is separate from the family code; "amd64" sets arch to 101 and also
            // addressable64.
            if (info.equalsIgnoreCase("x86_64") ||
                    info.equalsIgnoreCase("amd64") ||
                    info.equalsIgnoreCase("ppc64"))
                addressable64 = true;
        }

        // Detect the alwaysOnTop method
        try {
            Class[] params = new Class[]{boolean.class};
            // The method is looked up reflectively, so this class still loads and runs on a JRE
            // whose Window lacks setAlwaysOnTop. classForName turns a missing class into an Error,
            // which the catch below also absorbs.
            alwaysOnTopMethod = (windowClass != null ? windowClass
                    : (windowClass = classForName("java.awt.Window")))
                    .getMethod("setAlwaysOnTop", params);
        } catch (Throwable t) {
            // A null method makes isFloatingSupported false and makes setFloating throw.
            alwaysOnTopMethod = null;
        }

        // Must come after the always-on-top lookup, because the message reports
        // isFloatingSupported().
        if (PlatformDebug.GENERAL.show()) {
            Debug.message(this, "<init>",
                    "Initialized Platform data for os=" + System.getProperty("os.name") +
                    " version=" + System.getProperty("os.version") +
                    " patch=" + System.getProperty("sun.os.patch.level") +
                    " arch=" + System.getProperty("os.arch") +
                    " floatingWindows=" + isFloatingSupported());
        }
    }

    /* (non-Javadoc)
	 * @see com.dormelio.platform.PlatformAPI#getPlatform()
	 */
    public int getPlatform()
    {
        return platform;
    }

    /* (non-Javadoc)
	 * @see com.dormelio.platform.PlatformAPI#getOS()
	 */
    public int getOS()
    {
        return opSystem;
    }

    /* (non-Javadoc)
	 * @see com.dormelio.platform.PlatformAPI#getArch()
	 */
    public int getArch()
    {
        return arch;
    }

    public boolean is64BitAddressable()
    {
        return addressable64;
    }

    /* (non-Javadoc)
	 * @see com.dormelio.platform.PlatformAPI#getVersion()
	 */
    public int getVersion()
    {
        return version;
    }

    /* (non-Javadoc)
	 * @see com.dormelio.platform.PlatformAPI#getRelease()
	 */
    public int getRelease()
    {
        return release;
    }

    /* (non-Javadoc)
	 * @see com.dormelio.platform.PlatformAPI#getBugfix()
	 */
    public int getBugfix()
    {
        return bugfix;
    }

    public String getPatch()
    {
        return patchLevel;
    }

    public String getVersionString()
    {
        // Example: version 2, release 6, bugfix 32 and patch "SP1" give "2.6.32 SP1". Without a
        // numeric third token the result is just "2.6 SP1".
        String result = version + "." + release;
        if (hasBugFix)
            result += "." + bugfix;
        if (patchLevel != null)
            result += " " + patchLevel;
        return result;
    }

    /* (non-Javadoc)
	 * @see com.dormelio.platform.PlatformAPI#getInfo()
	 */
    public String getInfo()
    {
        StringBuffer result = new StringBuffer(64);
        // This local arch shadows the field of the same name.
        int os = getOS();
        int arch = getArch();
        result.append(Platform.getOSName(os));
        // For an OS code of 0 (unrecognised), the raw os.name is appended in parentheses so the
        // report still names the system. Arch 0 is handled the same way below.
        if (os == 0)
            result.append(" (")
                    .append(System.getProperty("os.name", "N/A"))
                    .append(")");
        result.append(" ").append(getVersionString());
        result.append(" ").append(Platform.getArchName(arch));
        if (arch == 0)
            result.append(" (")
                    .append(System.getProperty("os.arch", "N/A"))
                    .append(")");
        if (is64BitAddressable()) {
            result.append(" 64-bit");
        }
        return result.toString();
    }

    /**
     * Retrieves a detailed textual description of the current platform as
     * discovered by the platform implementation. The returned value is
     * valid after the platform is detected by the subclass at construction;
     * the implementation returns an empty string by default.
     *
     * @return Detailed OS info as a string, may be empty but never null.
     */
    public String getDetailedInfo()
    {
        return details;
    }

    public String getJavaInfo()
    {
        StringBuffer result = new StringBuffer(64);
        result.append("Java ").append(System.getProperty("java.version", "???"));
        String vendor = System.getProperty("java.vendor");
        if (vendor != null)
            result.append(" ").append(vendor);
        String jre = System.getProperty("java.runtime.version");
        if (jre != null)
            result.append(" JRE=").append(jre);
        String jvm = System.getProperty("java.vm.version");
        if (jvm != null)
            result.append(" JVM=").append(jvm);
        String jc = System.getProperty("java.compiler");
        if (jc != null)
            result.append(" JITC=").append(jc);
        String jws = System.getProperty("javawebstart.version");
        // Falls back to the second launcher property only when the first is absent.
        if (jws == null)
            jws = System.getProperty("weblauncher.version");
        if (jws != null)
            result.append(" JWS=").append(jws);
        if (is64BitAddressable())
            result.append(" 64-bit");
        return result.toString();
    }

    /* (non-Javadoc)
	 * @see com.dormelio.platform.PlatformAPI#getCPUCount()
	 */
    public int getCPUCount()
    {
        try {
            // Returns -1 if the call fails for any reason, so callers must treat values below 1 as
            // unknown.
            return Runtime.getRuntime().availableProcessors();
        } catch (Throwable t) {
        }
        return -1;
    }

    /* (non-Javadoc)
	 * @see com.dormelio.platform.PlatformAPI#getCPUFrequency(int)
	 */
    public long getCPUFrequency(int index)
    {
        // -1 means the frequency is unknown; the index is ignored.
        return -1;
    }

    /**
     * Called by the <code>PlatformApp</code> when an
     * application is created. Implementations of the platform must call
     * <code>setApplication()</code> in order for the application framework
     * to work properly.
     *
     * @param app Pointer to the new application instance.
     */
    public void setApplication(PlatformApp app)
    {
        application = app;
    }

    /**
     * Called by the <code>PlatformApp</code> to allow
     * for platform specific initialization functions. The default
     * implementation of this method does nothing. Subclasses
     * may provide specialized behavior appropriate for their
     * platform.
     */
    public void applicationInit()
    {
    }

    /**
     * Returns a list of font names that are guaranteed to be available.  This
     * list should include the standard Java font names, but may include names
     * of others as well.  An implementation of this method should include in the
     * returned array the strings: <code>Dialog</code>, <code>
     * SansSerif</code>, <code>Serif</code>, <code>Monospaced</code>,
     * and <code>DialogInput</code>.  Other known available fonts should be
     * added to this list as well, if known.<p>
     *
     * <b>Implementation notes:</b> The default returns the standard
     * Java names only.<p>
     *
     * @return A list of fonts that are available.
     */
    public String[] getJavaFontNames()
    {
        String[] names = new String[]{"Dialog", "SansSerif", "Serif", "Monospaced", "DialogInput", };
        // return list of names unique to the platform
        return names;
    }

    /**
     * Returns the a list of all font family names that can be used by Java. This
     * list should include the standard Java font families (see the Javadoc of
     * the <code>getJavaFontNames()</code> method for details) as well as any
     * known useful native font families.
     * <p>
     * <b>Implementation notes:</b> Calls the <code>getJavaFontNames()</code>
     * method to get the base list of names, and then asks the Java
     * graphics environment to add any other available font families that it can
     * support.
     *
     * @return The list of available font family names.
     */
    public String[] getAllFontNames()
    {
        String[] javaFonts = getJavaFontNames();
        String[] result = null;
        try {
            // If the graphics environment cannot be queried, at least the five standard Java names
            // are returned.
            result = Compatibility.getFontFamilyNames(javaFonts);
        } catch (Throwable t) {
            result = javaFonts;		// just the base names
        }
        return result;
    }

    /**
     * Called to determine if the implementation has available the
     * specified font. Tests are case sensitive.<p>
     *
     * The implementation provided here constructs a table of names provided
     * by a call to <code>Compatibility.getAllFontNames</code> and caches the
     * table. Subsequent calls return answers based on the cached table.
     * Subclasses may override <code>hasFont</code> to return a response
     * other than the default.<p>
     *
     * @param fontname Font name to test for availability
     *
     * @return true if fontname is in the internal list of available fonts,
     *         false otherwise.
     */
    public boolean hasFont(String fontname)
    {
        // The set is built on first use and never refreshed, so fonts installed later are not
        // seen. Lookup is case-sensitive because the keys are stored exactly as given.
        if (fontSet == null)
            loadFontSet(Compatibility.getAllFontNames());
        return fontSet.containsKey(fontname);
    }

    /**
     * Returns true if the mouse event would trigger a popup menu on this
     * platform.  This implementation is equivalent to calling
     * <code>MouseEvent.isPopupTrigger()</code>
     *
     * @param e Mouse event object
     *
     * @return true if the event generates a popup trigger action
     */
    public boolean isPopupTrigger(MouseEvent e)
    {
        return e.isPopupTrigger();
    }

    /**
     * Creates the cached list of font names from the provided names.
     *
     * @param names List of font names to be cached as a Map instance
     */
    protected void loadFontSet(String[] names)
    {
        // names must not be null. Duplicate names collapse into one entry, and an empty array
        // gives a set that never matches.
        fontSet = new HashMap(names.length);
        for (int ix = 0; ix < names.length; ix++)
            fontSet.put(names[ix], names[ix]);
    }

    /**
     * Gets the appropriate MIME type based on the file's suffix.  Default
     * implementation uses the built-in suffix to type table.
     *
     * @param f The file for which a type is desired.
     *
     * @return The type associated with the suffix, or
     *         <code>application/octet-stream</code> if no mapping
     *         can be found.
     *
     * @throws RuntimeException if the File object is a directory.
     */
    public String getMimeType(File f)
    {
        // Directories are rejected before the name is looked up. Only the name is used, so the
        // file need not exist.
        if (f.isDirectory())
            throw new RuntimeException("Attempted to use directory " + f + " as a file.");
        return getMimeTypeInternal(f.getName());
    }

    /**
     * <code>getMimeType()</code> variant which allows a string filename to
     * be passed instead of a <code>File</code> object. Useful if only the
     * file name, or a local relative file name is available, to help avoid
     * the need to create a <code>File</code> instance. This is not intended
     * to be a replacement for <code>getMimeType(File)</code>, however.
     *
     * <p>The default implementation calls <code>getMimeTypeInternal()</code>,
     * which provides a basic determination based on file extension without
     * ever using the file system.</p>
     *
     * @param name File name of the target file read as a string.
     *
     * @return The type associated with the suffix, or
     *         <code>application/octet-stream</code> if no mapping
     *         can be found.
     */
    public String getMimeType(String name)
    {
        return getMimeTypeInternal(name);
    }

    /**
     * Returns the appropriate file suffix based on a file's MIME type.  Default
     * implementation uses the internal mapping between types and suffixes.
     *
     * @param mime MIME or content type we want a file extension for.
     *
     * @return The file's usual suffix, or an empty string if there is no
     *         mapping to suffix for the supplied content type.
     */
    public String getSuffix(String mime)
    {
        return getExtensionFromMimeInternal(mime);
    }

    /**
     * Returns the default directory for the current user.  Default implementation
     * uses the <code>user.home</code> system property to define the directory.
     *
     * @return The default directory for the current user.
     */
    public File getDefaultDir()
    {
        File f = null;
        // The defaults chain user.home, then user.dir, then "/", so home is never null here.
        String home = System.getProperty("user.home",
                System.getProperty("user.dir", "/"));
        if (home != null)
            f = new File(home);
        return f;
    }

    /**
     * Supplies a path to be used for temporary files.  Default implementation
     * uses <code>java.io.tmpdir</code> if available or <code>
     * 'home'/.tmpdir</code> if not.
     *
     * @return A path to a temporary directory as a <code>File</code> object.
     */
    public File getTempDir()
    {
        String prop;
        File f;
        // java.io.tmpdir is returned as is, without checking that it exists.
        if ((prop = System.getProperty("java.io.tmpdir")) != null) {
            // Use built in temp dir
            return new File(prop);
        }
        // No tmpdir yet, so make one of our own in the user's home
        if ((prop = System.getProperty("user.home")) != null) {
            f = new File(prop, ".tmpdir");
            // The mkdirs result is ignored, so the returned directory may not exist if creation
            // failed. The same applies to the "/tmp" fallback.
            f.mkdirs();
            return f;
        }
        // Last resort, fall back to a fixed location
        f = new File("/tmp");
        f.mkdirs();
        return f;
    }

    /**
     * Locates a directory for writing user or application preferences files
     * for the user identified by the <code>user.home</code> system
     * property.<p>
     *
     * <b>Default implementation:</b> returns the directory named by the
     * <code>user.home</code> system property.
     *
     * @return File object for a reasonable directory to check for
     *         location of preferences files.  May be null if not supported
     *         by the underlying platform.
     */
    public File getPreferencesDir()
    {
        String prop = System.getProperty("user.home");
        if (prop != null)
            return new File(prop);
        return null;
    }

    /**
     * Supplies the root for relative log paths.  Default implementation checks
     * <code>user.home</code> and <code>user.dir</code> system properties to
     * define the directory.
     *
     * @return The root directory for relative log paths.
     */
    public File getLogRelPathRoot()
    {
        File f = null;
        // Same lookup chain as getDefaultDir: user.home, then user.dir, then "/".
        String home = System.getProperty("user.home",
                System.getProperty("user.dir", "/"));
        if (home != null)
            f = new File(home);
        return f;
    }

    /**
     * Returns a platform specific version of the provided file's path
     * information.
     *
     * @param path Path to convert
     *
     * @return Converted path as a string
     */
    public String getNativePath(File path)
    {
        if (path == null)
            throw new IllegalArgumentException("Cannot make native path from null File object.");
        return path.toString();
    }

    /**
     * Returns a platform specific version of the provided path, represented as a
     * string.  Default implementation simply returns the provided path.
     *
     * @param path Path to convert.
     *
     * @return Converted path as a string
     */
    public String getNativePath(String path)
    {
        if (path == null)
            throw new IllegalArgumentException("Cannot make native path from null String object.");
        return path;
    }

    /**
     * Removes, modifies, or otherwise cleans a filename string to make
     * it safe to use in the host filesystem. Subclasses can make any specific
     * replacements as needed to make the filename safe without impacting its
     * meaning or intended usage. Note that changes are only suggested: if
     * the filename is pristine, then it may be returned unaltered.<p>
     *
     * <b>Default implementation:</b> returns the name unaltered.
     *
     * @param filename	Filename string to be modified as needed.
     * @param visible  Flag supplied by the caller; ignored by default.
     *
     * @return The modified string if anything was substituted, else
     *         the passed-in string (exactly as-is).
     */
    public String cleanFilename(String filename, boolean visible)
    {
        return filename;
    }

    /**
     * Checks to see if the provided file represents a traversable directory.
     * Some directories may be presented by the file system view as
     * non-traversable nodes.
     *
     * @param f The File node to check.
     *
     * @return true if the File represents a traversable directory, false
     *         otherwise
     */
    public boolean isTraversableDirectory(File f)
    {
        if (f == null)
            return false;
        // The view is fetched once and cached. If none is available, the plain File.isDirectory
        // test is used instead.
        if (fileView == null)
            fileView = FileSystemView.getFileSystemView();
        if (fileView != null)
            return fileView.isTraversable(f);
        else
            return f.isDirectory();
    }

    /**
     * Gets the icon that represents the provided file in the native platform.
     *
     * @param f The file for which an icon is desired.
     *
     * @return An icon representing the file, or null if the file object is
     *         null, there's no icon available for the file specified, the
     *         file does not exist, or an error occurred trying to load the icon.
     */
    public Icon getFileIcon(File f)
    {
        if (f == null)
            return null;	// Null file

        // A file that does not exist gets no icon, without the view being consulted.
        if (!f.exists())
            return null;	// File doesn't exist

        try {
            FileSystemView view = FileSystemView.getFileSystemView();
            if (view == null)
                return null; // no icon

            return view.getSystemIcon(f);
        } catch (Throwable t) {
            // A bad file could make us feel quite bad if we don't at least
            // catch errors.
            Debug.exception(this, "getFileIcon", t, true, f.getAbsolutePath());
        }
        return null; // no icon
    }

    /**
     * Retrieves a formatted string describing the status of the JVM memory
     * heap.
     *
     * @return formatted memory status string
     */
    public String getMemoryStatus()
    {
        long totalMem = runtime.totalMemory();
        long freeMem = runtime.freeMemory();
        long usedMem = totalMem - freeMem; // heap memory in use

        // This is a fraction from 0 to 1, not a percentage. For example, a 64 MB total with 16 MB
        // free gives 48 MB used and 0.75.
        double percent = (double) usedMem / (double) totalMem;

        return i18n.getString("Platform.memoryDisplay",
                new Double(percent),
                new Long(usedMem),
                new Long(totalMem));
    }

    /**
     * Gets an extended string describing the JVM memory status.
     * In addition to the basic usage status, this
     * also includes the <code>Runtime.maxMemory()</code> value, if available
     * in the underlying JVM, and the value of the <code>jnlpx.heapsize</code>
     * property, if set when launching the application.<p>
     *
     * <b>Default implementation:</b> as described here.
     *
     * @return The extended memory status as a string.
     */
    public String getExtendedMemoryStatus()
    {
        String heapsize = System.getProperty("jnlpx.heapsize");
        if (heapsize == null) {
            heapsize = "unknown";
        }
        Number max = null;
        try {
            // maxMemory is called reflectively, so runtimes without it report -1 here instead of
            // failing.
            Method getMax = runtime.getClass().getMethod("maxMemory");
            max = (Number) getMax.invoke(runtime);
        } catch (Throwable ignored) {
            max = new Integer(-1); // not available, blow off method
        }
        return i18n.getString("Platform.extendedMemoryDisplay",
                getMemoryStatus(), max, heapsize);
    }

    /**
     * Returns a display-friendly string describing the complete keystroke
     * that includes the supplied keycode and
     * modifiers. Implementations that need to build a keystroke identifier
     * should install a platform specific implementation of this
     * method that is appropriate for the platform.<p>
     *
     * The default implementation builds a string consisting of the modifier
     * key names joined to the name of the key by the localized modifier
     * separator.
     *
     * @param keyCode     The <code>KeyEvent</code> VK key code
     * @param keyMod      One or more of the modifier masks defined
     *       in the <code>InputEvent</code> class, by adding.
     *
     * @return A String that describes a keystroke with all modifier
     *         keys, if present, properly named.
     */
    public String getKeystrokeText(int keyCode, int keyMod)
    {
        // The separator is added only when there are modifiers, so keyMod 0 yields just the key
        // name. With modifiers, the modifier text comes first, then the localized separator, then
        // the key name.
        return new StringBuffer().append(keyMod != 0 ?
                KeyEvent.getKeyModifiersText(keyMod) + i18n.getString("Platform.modKeySeparator") :
                "").append(getKeyName(keyCode)).toString();
    }

    /**
     * Gets the display friendly name for a given key code. Default
     * implementation calls KeyEvent.getKeyText().
     *
     * @param keyCode   Desired key VK code
     *
     * @return String containing the name
     */
    public String getKeyName(int keyCode)
    {
        return KeyEvent.getKeyText(keyCode);
    }

    /**
     * Returns true if keys are "hot", which is to say that keys are
     * available for capture and use outside the bounds of the Java
     * environment. Subclasses must override this method if they
     * support hot-key functionality.
     *
     * @return false by default
     */
    public boolean hasHotKeys()
    {
        return false;
    }

    /**
     * Default implementation returns NULL to indicate lack of support.
     *
     * @param keyCode      The key code value as used by
     *       <code>java.awt.event.KeyEvent</code>.
     * @param keyModifiers One or more of the modifier masks defined
     *       in <code>java.awt.event.KeyEvent</code>
     * @param action       An action to be run by the hotkey system
     *       when the requested keystroke occurs.
     *
     * @return <code>null</code>, indicating support for the current
     *         operation is missing or untested.
     */
    public HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
    {
        return null;
    }

    /**
     * Notifies the hot key system to release all allocated hot key
     * resources. Default implementation is a no-op.
     */
    public void shutDownHotKeys()
    {
    }

    /**
     * Returns a platform specific application registered for the given mime
     * type.  This method returns <code>null</code> by default, indicating
     * no support for checking for registered mime type strings.
     *
     * @param mimeType The mime type we want an application to run a file
     *       type.
     *
     * @return Null to indicate no data available
     */
    public File findAppByMIME(String mimeType)
    {
        return null;	// No support
    }

    /**
     * Returns a platform specific application registered for the given
     * file extension.  This method returns <code>null</code> by default,
     * indicating no support for checking for registered extensions.
     *
     * @param extension The extension we want an application to run a file
     *       type for.
     *
     * @return The application that's been registered for the file extension
     *         or null if no application can be identified, or the platform
     *         doesn't support such registrations.
     */
    public File findAppByExtension(String extension)
    {
        return null;	// No support
    }

    /**
     * Returns a platform specific application specified for lookup by
     * the provided reference string. Default implementation treats the
     * supplied string as a direct path reference.
     *
     * @param appRef String containing some reference to an application
     *       we can try to execute.
     *
     * @return The File object specifing the application to run, or null
     *         if none can be found.
     */
    public File findAppByReference(String appRef)
    {
        File app = new File(appRef);
        return (app.exists() ? app : null);
    }

    /**
     * Attempts to launch an application.
     *
     * @param app File representing the application to launch
     *
     * @return true if the application is launched, false otherwise
     */
    public boolean launchApp(File app)
    {
        return false;	// Not supported by default
    }

    /**
     * Attempts to execute a command. The first parameter is the path to the
     * executable file, and the second the document, if any, to be passed
     * to it.
     *
     * @param app      File representing the application to launch
     * @param document File to be passed as an argument to the application, can be
     *       null if no argument is to be passed.
     *
     * @return true if the application is launched, false otherwise
     */
    public boolean launchApp(File app, File document)
    {
        return false;	// Not supported by default
    }

    /**
     * Returns true if components have window handles and windows support
     * docking. Default implementation returns false.
     *
     * @return true if there are window handle values obtainable.
     */
    public boolean hasWindowHandles()
    {
        return false;
    }

    /**
     * Returns the window handle for a component that has one. Default
     * implementation returns null (unimplemented, invalid handle).
     *
     * @param c Target for which a handle is desired
     *
     * @return Some type of handle, but not a Java Component<br>
     *         Returns <code>null</code> if there is no handle for the
     *         supplied component.
     */
    public Object getWindowHandle(Component c)
    {
        return null;
    }

    /**
     * Returns true if frames can be docked to either their parents or the
     * desktop without close or destruction of their parent window.  Really
     * implementation dependent, default returns false.
     *
     * @return false by default
     */
    public boolean isDockingSupported()
    {
        return false;
    }

    /**
     * Docks a frame to a mode. Default implementation does nothing but
     * throws an exception if the <code>mode</code> value is something
     * other than <code>'N'</code> (undocked).
     *
     * @param frame Frame to dock
     * @param mode  Mode for displaying docked window.
     */
    public void dockFrame(Frame frame, char mode)
    {
        // 'N' (undocked) is the only mode accepted; any other mode throws here.
        if (mode == 'N')
            return;
        throw new RuntimeException("Frame docking not supported for mode: " + mode);
    }

    /**
     * Detaches a frame from its parent/desktop dock. Default implementation
     * does nothing.
     *
     * @param frame Frame to detach
     */
    public void undockFrame(Frame frame)
    {
        return;
    }

    /**
     * Returns true if windows can be made to stay in front of all other
     * desktop windows. Default implementation just checks for the presence
     * of the <code>setAlwaysOnTop</code> method on the
     * <code>Window</code> class. Subclasses may override for specialized
     * behavior.
     *
     * @return true if the local platform and JVM support the ability to
     *         set windows to always-on-top state. Default impl tests the VM.
     */
    public boolean isFloatingSupported()
    {
        return (alwaysOnTopMethod != null ? true : false);
    }

    /**
     * Sets a window to float or releases it from float mode. Default
     * handler verifies and invokes <code>setAlwaysOnTop</code> method
     * if present, else throws an exception.
     *
     * @param w            Window to be modified for floating
     * @param mode         true to force the window to float over
     *       all others, false to release the floating constraint.
     */
    public void setFloating(Window w, boolean mode)
    {
        // Support is checked before the window, so an unsupported JRE throws
        // UnsupportedOperationException even when w is null.
        if (alwaysOnTopMethod == null) {
            throw new UnsupportedOperationException("Floating windows not supported in this JRE");
        }
        if (w == null) throw new NullPointerException("Window to float is null.");
        try {
            Object[] args = new Object[]{(mode ? Boolean.TRUE : Boolean.FALSE)};
            // Failures from the reflective call are swallowed, so the caller cannot tell whether
            // the window state actually changed.
            alwaysOnTopMethod.invoke(w, args);
        } catch (Throwable t) {
        }
    }

    /**
     * Returns the screen insets for the specified graphics configuration in
     * this toolkit. The insets contains information such as the height of the
     * title bar, regions reserved for desktop menu bars, and the task bar.
     *
     * @param graphConfig A graphics configuration for which information
     *       is desired.
     *
     * @return A new Insets object with desktop relevant screen information.
     */
    public Insets getScreenInsets(GraphicsConfiguration graphConfig)
    {
        Toolkit tk = Toolkit.getDefaultToolkit();
        return tk.getScreenInsets(graphConfig);
    }

    /**
     * Retrieve theme-aware fonts for use as system defaults in the JVM.
     * Falls back to a plain <code>PlatformTheme</code> if the native
     * theme cannot be created.
     *
     * @return Theme-aware font substitutions for the current platform.
     *
     * @see {PlatformAPI#getTheme}
     */
    public PlatformTheme getTheme()
    {
        try {
            // Catching Throwable also covers native link and class-loading Errors raised while
            // building the native theme.
            return new NativeTheme();
        } catch (Throwable t) {
            return new PlatformTheme();
        }
    }

    /**
     * Gets the appropriate MIME type based on the file's suffix, using the
     * built-in suffix to type table.
     *
     * @param filespec The file name to look up.
     *
     * @return The type associated with the suffix, or
     *         <code>application/octet-stream</code> if no mapping
     *         can be found.
     */
    String getMimeTypeInternal(String filespec)
    {
        // A null extension, or one not in the table, falls through to application/octet-stream.
        String ext = Utils.getExtensionString(filespec);
        String mime = null;

        if (PlatformDebug.GENERAL.show()) {
            Debug.message(this, "getMimeType", "(GenericPlatform) looking up " + ext);
        }

        if (ext != null) {
            // Lower-casing lets "PHOTO.JPG" and "photo.jpg" both resolve to image/jpeg.
            ext = ext.toLowerCase();
            mime = (String) ExtToMime.get(ext);
            if (mime != null) {
                return mime;
            }
        }

        return "application/octet-stream";
    }

    /**
     * Returns the appropriate file suffix based on a file's MIME type, using
     * the internal mapping between types and suffixes.
     *
     * @param mime MIME or content type we want a file extension for.
     *
     * @return The file's usual suffix, or an empty string if there is no
     *         mapping to suffix for the supplied content type.
     */
    String getExtensionFromMimeInternal(String mime)
    {
        String ext;

        if (PlatformDebug.GENERAL.show()) {
            Debug.message(this, "getExtension", "(GenericPlatform) looking up " + mime);
        }

        // mime must not be null. Lower-casing lets "IMAGE/JPEG" find "jpg"; unknown types give "".
        mime = mime.toLowerCase();
        ext = (String) MimeToExt.get(mime);
        return (ext != null ? ext : "");
    }

    /**
     * Creates a native mutex object for cross-process and even cross-user
     * synchronization. The created mutex object is returned as a general
     * object that must be used in conjunction with all the other methods
     * related to native mutex handling.
     *
     * @return A new mutex object, or null if there isn't one available.
     */
    public Object createNativeMutex()
    {
        // null means no native mutex is available. The lock and unlock defaults below just return
        // 0.
        return null;
    }

    /**
     * Disposes a native mutex object when no longer needed. Implementations
     * must ensure that there is no leaving a system lock held when the mutex
     * is disposed.
     *
     * @param mutex The mutex to be destroyed as returned by the call to
     *       <code>createNativeMutex()</code>.
     */
    public void disposeNativeMutex(Object mutex)
    {
    }

    /**
     * Acquires a lock on the provided mutex object.
     *
     * @param mutex The platform-specific mutex object to lock
     *
     * @return A lock id that can be used on an unlock call
     */
    public int lockNativeMutex(Object mutex)
    {
        return 0;
    }

    /**
     * Releases a lock held on the mutex object. It is <i>important</i> to
     * ensure that one and only one unlock call is made for each successful
     * call to <code>lockNativeMutex()</code>.
     *
     * @param mutex  The mutex object to be unlocked
     * @param lockID The lock ID returned from the matching call to
     *       <code>lockNativeMutex.</code>.
     *
     * @return The result of the unlock; 0 by default.
     */
    public int unlockNativeMutex(Object mutex, int lockID)
    {
        return 0;
    }

    /**
     * Retrieves the current platform time. The intent here
     * is to allow platform support to normalize to the actual time being
     * measured.
     *
     * @return The number of milliseconds since the epoch.
     */
    public long currentTimeMillis()
    {
        // Overridable so a platform can supply its own clock; the default is the JVM clock.
        return System.currentTimeMillis();
    }

    // Loads a class by name, rethrowing a missing class as an error
    static Class classForName(String className)
    {
        try {
            // Converts the checked ClassNotFoundException into NoClassDefFoundError, so callers
            // need no throws clause. The constructor's catch of Throwable absorbs it.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
