package com.dormelio.util;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.platform.Platform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 *  Exception Tracking and Reporting Agent. ExTRA only reports exceptions in the
 *  Java heirarchy specified by you, so you do not need to worry about JVM
 *  exceptions unless you want to.
 * <br>
 * <br>
 *  ExTRA tracks the exceptions posted and will not accept the same sequence
 *  twice.
 * <br>
 * <br>
 *  The JVM is exited as soon as exit is called and all exception dialogs
 *  are closed.
 * <br>
 * <br>
 *  If no exception dialog is open, the JVM is exited immediately.
 * <br>
 * <br>
 *  The following fields are collected automatically by ExTRA:
 * <br>
 * <br>
 *  <ul>
 *    <li> date - The current (as reported by the client system) date and time
 *    <li> jre - Java JRE version string
 *    <li> version - The version of your main application. (See {@link
 *    VersionManager your VersionManager identifier}.)
 *    <li> os - A string containing your OS name, version, and architecture
 *    <li> reporter - If the Java trace does not contain any stack frames,
 *    ExTRA will add the Java trace from where the ExTRA report was triggered
 *    from. It can be helpful.
 *    <li> details - The string returned by
 *    {@link Platform#getDetailedInfo Platform.getDetailedInfo()}
 *    <li> memory - The string returned by
 *    {@link Platform#getExtendedMemoryStatus Platform.getExtendedMemoryStatus()}
 *    <li> trace - The Java trace from the posted exception
 *    <li> wrapped - If the posted exception was {@link Debug#wrapException
 *    wrapped}, the wrapped exception is reported as well
 *    <li> locale - The current locale string, including English display name
 *    from Locale.US.displayName
 *    <li> language - The locale's language code and English display name
 *    <li> uid - A unique ID for the system this application is running on.
 *    <li> previousExtras - The list of ExTRA IDs submitted from this system,
 *    if any
 *    <li> thread - The name of the Java thread which this takes place in
 *    <li> source - If a source String is provided in the exception call, you
 *    may report it through this.
 *    <li> message - If a message String is provided in the exception call, you
 *    may report it through this.
 *  </ul>
 * <br>
 *  In addition other fields are reported by the client application. These are
 *  provided by name to postException as id/value pairs. Pairs whose name has
 *  already been reported are ignored; the others are added to the report.
 * <br>
 * <br>
 *  You must assign a web service URL and a preferences key to ExTRA using the
 *  static init method before ExTRA can be used. The identifier will be used to
 *  store your user's email address and unique ID for the client. Then users
 *  with mail addresses on file will not be asked to enter their email address
 *  the first time a report is sent.
 * <br>
 * <br>
 *  It is strongly recommended you use the VersionManager to communicate your
 *  application's version to ExTRA. During testing, you might want to do it like
 *  this: // WEB=http://localhost:8080/ExTRA/store // PREFIX=Test-ExTRA
 */

public class ExTRA
        extends JFrame
{
    private final static String EVENT_LOOP = "at java.awt.EventDispatchThread.pumpOneEvent";
    private final static String DFT_MESSAGE = "/com/dormelio/util/ExTRA.html";
    private final static int DFT_HEIGHT = 320;
    private final static int DFT_WIDTH = 480;

    /**
     *  Name of the properties file that will be stored via the {@link Platform }
     *  file system
     */
    public final static String EXTRA_SETTINGS = "ExTRA.properties";

    private static I18n i18n = null;
    private static TreeMap fields = new TreeMap(new StringComparator());
    private static URL target = null;
    private static String prefix = null;
    private static File preferencesDir = null;
    private static String messageRsrc = DFT_MESSAGE;
    private static URL messageURL = null;
    private static String messageHtml = null;
    private static ImageIcon icon = null;
    private static LinkedList history = new LinkedList();
    private static LinkedList active = new LinkedList();
    private static boolean exiting = false;
    private static int exitStatus = 0;
    private static LinkedList heirarchies = new LinkedList();
    private static String sentList = null;

    private TreeMap reportFields = null;
    private Throwable exception = null;
    private JPanel actionPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    JButton sendBtn = new JButton();
    JButton abortBtn = new JButton();
    private GridLayout buttonLayout = new GridLayout();
    private BorderLayout actionLayout = new BorderLayout(6, 0);
    private JPanel contentPanel = new JPanel();
    private GridBagLayout contentLayout = new GridBagLayout();
    private JLabel emailLabel = new JLabel();
    private JLabel descLabel = new JLabel();
    private JTextField email = new JTextField();
    private JScrollPane descScroller = new JScrollPane();
    private JTextArea desc = new JTextArea();
    private JButton previewBtn = new JButton();
    private JEditorPane message = null;
    private JScrollPane messageScroller = null;

    // =========================================
    // Public Interface
    // =========================================

    /**
     *  Initialize ExTRA for use. This must be called before ExTRA until is
     *  prepared to post reports for the application.
     *
     *@param  sendTo  URL to send reports to
     *@param  pfx     Prefix String for finding the user's email address on
     *      file. This will be something like "LTO" for preference lookups.
     */
    public static void init(URL sendTo, String pfx)
    {
        // The I18n must exist before any dialog is built, because the constructor reads its title
        // from it.
        i18n = new I18n((exClass != null) ? exClass : (exClass = classForName("com.dormelio.util.ExTRA")));
        target = sendTo;
        prefix = pfx;
        // Each call appends "com.dormelio" again. removeHeirarchy removes one occurrence per
        // call.
        heirarchies.add("com.dormelio");

        DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z");
        setField("startTime", fmt.format(new Date()));
    }

    /**
     *  Determine if ExTRA is initialized for use.
     *
     *@return    true is ExTRA is initialized for use
     */
    public static boolean isInitialized()
    {
        return target != null;
    }

    /**
     *  May be called to change the resource used to load the standard dialog
     *  message.
     *
     *@param  resource  resource string for styled message in HTML
     */
    public static void setMessageResource(String resource)
    {
        messageRsrc = resource;
        messageURL = null;
        messageHtml = null;
    }

    /**
     *  May be called to change the resource used to load the standard dialog
     *  message.
     *
     *@param  url  URL to use for styled message (must be HTML)
     */
    public static void setMessageURL(URL url)
    {
        messageURL = url;
        messageRsrc = null;
        messageHtml = null;
    }

    /**
     *  May be called to provide direct HTML source as the message to display.
     *
     *@param  html  HTML source as the message to display
     */
    public static void setMessageHtml(String html)
    {
        messageHtml = html;
        messageURL = null;
        messageRsrc = null;
    }

    /**
     *  May be called to set an icon for the exception dialog.
     *
     *@param  dlgIcon  icon for the exception dialog
     */
    public static void setIcon(ImageIcon dlgIcon)
    {
        icon = dlgIcon;
    }

    /**
     *  Retrieve the icon set for the exception dialog.
     *
     *@return    icon for the exception dialog, or null if unset.
     */
    public static ImageIcon getIcon()
    {
        return icon;
    }

    /**
     *  Set a package in which the cause of an exception must be found.
     *
     *@param  pkg  package in which the cause of an exception must be found.
     *@see Debug#wrapException(Throwable, String)
     */
    public static void addHeirarchy(String pkg)
    {
        heirarchies.add(pkg);
    }

    /**
     *  Clear a package as a possible cause of an exception.
     *
     *@param  pkg  package to be cleared
     */
    public static void removeHeirarchy(String pkg)
    {
        heirarchies.remove(pkg);
    }

    /**
     *  Post an exception without source or extra information attached.
     *
     *@param  t  throwable exception to post
     */
    public static void postException(Throwable t)
    {
        postException(null, t, null, null);
    }

    /**
     *  Post an exception with a source String and no message String attached.
     *
     *@param  src  String identifying the source of the exception
     *@param  t    throwable exception to post
     */
    public static void postException(String src, Throwable t)
    {
        postException(src, t, null, null);
    }

    /**
     *  Post an exception with a source String and message attached.
     *
     *@param  src  String identifying the source of the exception
     *@param  t    throwable to post
     *@param  msg  String with extra information about the exception (can be
     *      null)
     */
    public static void postException(String src, Throwable t, String msg)
    {
        postException(src, t, msg, null);
    }

    /**
     *  Post an exception with a source String and message attached as well as
     *  a map of extra information.
     *
     *@param  src  String identifying the source of the exception
     *@param  t    throwable to post
     *@param  msg  String with extra information about the exception (can be
     *      null)
     *@param  extraFields   Map of extra fields as String id/String value pairs.
     */
    public static void postException(String src, Throwable t, String msg, Map extraFields)
    {
        // Nothing is reported until init has set a target. Target is also cleared if building a
        // dialog fails, which stops all further reports.
        if (target == null)
            return;

        if (!checkHeirarchy(t))
            return;

        // checkHistory records the signature as a side effect, so it runs after the hierarchy
        // filter and exceptions rejected there are never recorded. Exceptions posted while exiting
        // are still recorded and will be rejected if posted again.
        if (!checkHistory(t))
            return;

        // After exit has been requested, no new dialog is opened.
        if (exiting)
            return;

        // Work on a copy. The constructor writes uid, trace, date and the other automatic fields
        // into this map, and they must not leak into the shared fields used by later reports.
        TreeMap reportFields = (TreeMap)fields.clone();
        if (src != null)
            reportFields.put("source", src);
        if (msg != null)
            reportFields.put("message", msg);
        if (extraFields != null)
            mergeFields(reportFields, extraFields);

        ExTRA extra = new ExTRA(reportFields, t);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the dialog. For example, on a 1024x768 screen it is placed at 272,224 with size
        // 480x320.
        extra.setBounds((screen.width - DFT_WIDTH) / 2, (screen.height - DFT_HEIGHT) / 2, DFT_WIDTH, DFT_HEIGHT);
        activate(extra);
    }

    /**
     *  Add a custom field to the report for every exception posted. Typically
     *  this would include items like "Conference Title", "Scenario",
     *  "Participant Name", etc.
     * <br>
     * <br>
     *  Any name/value pairs reported to postException will not replace these
     * values for the current report. Some fields also appear automatically.
     * Review the {@link ExTRA class comments} for a list.
     *
     *@param  name   name of the field to post in ExTRA report
     *@param  value  value of that field or null to clear it
     */
    public static void setField(String name, String value)
    {
        if (value == null)
            fields.remove(name);
        else
            fields.put(name, value);
    }

    /**
     *  Get a custom field reported on every exception posted.
     *
     *@param  name  name of the field to return value
     *@return       value of the field reported on every exception or null if
     *                not existing
     */
    public static String getField(String name)
    {
        return (String)fields.get(name);
    }

    /**
     *  Merge a secondary field map into the primary map, keeping existing
     *  values.
     *
     *@param  fields  primary map of values
     *@param  adds    secondary map with values to merge in
     */
    private static void mergeFields(Map fields, Map adds)
    {
        // Keys already present, null keys and null values are skipped. A non-String key or value
        // is logged and skipped without stopping the merge.
        Iterator i = adds.keySet().iterator();
        while (i.hasNext())
        {
            Object cur = i.next();
            try
            {
                String key = (String)cur;
                if (key == null)
                    continue;
                if (fields.containsKey(key))
                    continue;
                String value = (String)adds.get(key);
                if (value != null)
                    fields.put(key, value);
            }
            catch (Throwable t)
            {
                Debug.error((exClass != null) ? exClass : (exClass = classForName("com.dormelio.util.ExTRA")), "mergeFields",
                        new StringBuffer().append("Caught exception processing ").append(cur).append(": ").append(Debug.getStackTrace(t)).toString());
            }
        }
    }

    /**
     *  Get an iterator over all persistent fields currently collected for ExTRA
     *  posts.
     *
     *@return    Iterator over the current persistent fields
     */
    public static Iterator iterator()
    {
        return fields.keySet().iterator();
    }

    /**
     *  Exit the JVM with the given status code once all open ExTRA posts (still
     *  undergoing user dialog) are closed, hiding all other visible frames.
     *
     *@param  status  status for the exit command
     */
    public static void exit(int status)
    {
        LinkedList closeList = new LinkedList();

        synchronized (active)
        {
            // The exiting flag makes later exit calls no-ops, so the first status wins.
            if (exiting)
                return;

            // With no dialog open, the JVM exits at once while still holding the lock.
            if (active.isEmpty())
                System.exit(status);

            exiting = true;
            exitStatus = status;

            // Collect the frames to close here and hide them after releasing the lock on active.
            try
            {
                // Frame.getFrames is reached by reflection. Any failure only means that other
                // frames stay visible.
                Method getFrames = ((frameClass != null) ? frameClass : (frameClass = classForName("java.awt.Frame"))).getMethod("getFrames");
                Frame[] frames = (Frame[])getFrames.invoke(null);
                for (int i = 0; i < frames.length; i++)
                {
                    // Open report dialogs stay visible so the user can finish them. The exit
                    // itself happens in deactivate once the last one closes.
                    if (active.contains(frames[i]))
                        continue;
                    if (frames[i].isVisible())
                        closeList.add(frames[i]);
                }

            }
            catch (Exception ex)
            {
                // Ignore-- not technically necessary.
            }
        }
        Iterator i = closeList.iterator();
        while (i.hasNext())
        {
            Frame f = (Frame)i.next();
            f.setVisible(false);
        }
    }

    /**
     *  Activate a given exception dialog.
     *
     *@param  dlg  exception dialog to be activated
     */
    private static void activate(ExTRA dlg)
    {
        synchronized (active)
        {
            // Adding under the same lock as exit and deactivate means exit cannot miss a dialog
            // that is being shown.
            active.add(dlg);
            dlg.setVisible(true);
        }
    }

    /**
     *  Deactivate the given exception dialog and exit the JVM if one of the
     *  {@link ExTRA#exit exit} calls has been made previously.
     *
     *@param  dlg  exception dialog to be deactivated
     */
    private static void deactivate(ExTRA dlg)
    {
        synchronized (active)
        {
            active.remove(dlg);
            dlg.setVisible(false);

            // A deferred exit(status) runs here, once the last open report is sent or dismissed.
            if (exiting && active.isEmpty())
                System.exit(exitStatus);
        }
    }

    /**
     *  Check to see if the given exception has already been reported based on
     *  the trace signature (MD5).
     *
     *@return    True if the exception is unique and false if it may be a loop
     */
    private static boolean checkHistory(Throwable t)
    {
        PrintWriter prt = null;
        Object sig = null;

        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            prt = new PrintWriter(bytes);
            MessageDigest md = MessageDigest.getInstance("md5");
            t.printStackTrace(prt);
            prt.close();

            // Here is the MD5 signature of the exception's Java trace:
            byte[] digest = md.digest(bytes.toByteArray());

            // Here is a printable signature of the exception's Java trace:
            sig = new BigInteger(digest);
        }
        catch (Exception ex)
        {
            // Fall back to the full trace text as a key for matching.
        }
        if (sig == null)
        {
            try
            {
                StringWriter writer = new StringWriter();
                prt = new PrintWriter(writer);
                t.printStackTrace(prt);
                prt.close();

                sig = writer.toString();
            }
            catch (Exception ex)
            {
                // If the trace cannot even be printed, the exception is treated as a repeat and
                // not reported.
                return false;
            }
        }

        // If all goes well, return true if it does not match a signature in the history.
        synchronized (history)
        {
            Iterator i = history.iterator();
            // Each distinct signature stays in history for the life of the JVM, so a later identical
            // trace is rejected.
            while (i.hasNext())
            {
                if (sig.equals(i.next()))
                    return false;
            }
            history.add(sig);
            return true;
        }
    }

    /**
     *  Examine a stack trace to determine if it was caused underneath one of
     *  the established heirarchies that should be reported.
     *
     *@return    True if a report can be submitted; false if no report can be.
     */
    private static boolean checkHeirarchy(Throwable t)
    {
        // See if a proper wrapper exists underneath this one.
        Throwable chained = Debug.getWrappedException(t);
        // The wrapped exception is tested first and can qualify the report on its own. Comparing
        // with t stops endless recursion when an exception returns itself as its wrapped
        // exception.
        if ((chained != null) && (chained != t) && checkHeirarchy(chained))
            return true;

        String trace;

        try
        {
            StringWriter str = new StringWriter();
            PrintWriter prt = new PrintWriter(str);
            t.printStackTrace(prt);
            prt.close();
            trace = str.toString();
        }
        catch (Exception ex)
        {
            return false;
        }

        // If the stack trace is only a message deep, go ahead and report it.
        // This also covers the case where something is posted without the stack trace.
        int linePos = trace.indexOf('\n');
        // A one-line trace, or one with no frame lines after the first line, carries no package
        // information, so it is always reported.
        if (linePos < 0)
            return true;
        // Java prints frames as "\tat "; " at " also matches traces indented with spaces.
        if ((trace.indexOf(" at ", linePos) < 0) && (trace.indexOf("\tat ", linePos) < 0))
            return true;

        // Only text before the AWT event pump frame and before the first "Caused by:" counts. A
        // listed package that appears only in event-dispatch frames or in a nested cause does not
        // qualify the report. Without an event pump frame the cutoff lies past the end, so a match
        // anywhere qualifies.
        int cutOff = trace.indexOf(EVENT_LOOP);
        if (cutOff < 0)
            cutOff = trace.length() + 1;
        int causedBy = trace.indexOf("\nCaused by:");
        if ((causedBy > 0) && (causedBy < cutOff))
            cutOff = causedBy;

        Iterator i = heirarchies.iterator();
        while (i.hasNext())
        {
            String heir = (String)i.next();
            int pos = trace.indexOf(heir);
            if ((pos >= 0) && (pos < cutOff))
                return true;
        }

        return false;
    }

    /**
     *  Generate a unique client ID for this client system.
     *
     *@return    unique ID for this JVM
     */
    private static String generateClientID()
    {
        // UUID generation is attempted only on 1.5 or later JREs. Any failure falls through to the
        // hashed fallback, then to a random value.
        if (Platform.checkJavaVersion("1.5+"))
        {
            try
            {
                return generateUUID();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }

        try
        {
            return generateFallbackClientID();
        }
        catch (Throwable t)
        {
            t.printStackTrace();

            // Negating sets the sign bit of the double, so the hex string always has exactly 16
            // digits, even for -0.0 (8000000000000000), and meets the 16-character minimum.
            long val = Double.doubleToLongBits(-Math.random());
            return Long.toHexString(val);
        }
    }

    /**
     *  Generate a UUID for this client system.
     *
     *@return    UUID for the client system.
     */
    private static String generateUUID() throws Throwable
    {
        Method getMSB;
        Method getLSB;
        Method getRandom;
        Object uuid;
        Class[] noArgsProto = new Class[0];
        Object[] noArgs = new Object[0];
        long msb;
        long lsb;
        String s1;
        String s2;
        Class uuidClass;

        // java.util.UUID is looked up reflectively.
        uuidClass = Class.forName("java.util.UUID");

        getRandom = uuidClass.getMethod("randomUUID", noArgsProto);

        getMSB = uuidClass.getMethod("getMostSignificantBits", noArgsProto);
        getLSB = uuidClass.getMethod("getLeastSignificantBits", noArgsProto);

        uuid = getRandom.invoke(null, noArgs);

        msb = ((Long)getMSB.invoke(uuid, noArgs)).longValue();
        lsb = ((Long)getLSB.invoke(uuid, noArgs)).longValue();

        s1 = Long.toHexString(msb);
        s2 = Long.toHexString(lsb);

        // Pad both halves out to 16 hex digits.
        while (s1.length() < 16)
            s1 = new StringBuffer().append("0").append(s1).toString();
        while (s2.length() < 16)
            s2 = new StringBuffer().append("0").append(s2).toString();
        // Both halves are padded, so the result is always 32 hex digits. For example, an msb of
        // 0x1f contributes 000000000000001f.
        return new StringBuffer().append(s1).append(s2).toString();
    }

    /**
     *  Generate a reasonably unique client ID for this client system.
     *
     *@return    UUID for the client system.
     */
    private static String generateFallbackClientID() throws Throwable
    {
        MessageDigest hash = null;
        hash = MessageDigest.getInstance("MD5");

        byte[] rand = new byte[16];
        // The random bytes make IDs differ even for hosts with the same address, user name and
        // clock.
        new Random().nextBytes(rand);
        hash.update(rand);

        try
        {
            byte[] rawHost = InetAddress.getLocalHost().getAddress();
            if (rawHost != null)
                hash.update(rawHost);
        }
        catch (Throwable ignored)
        {
            // No problem, a missing host block is hardly noticible.
        }

        try
        {
            String uname = System.getProperty("user.name", "unknown");
            hash.update(uname.getBytes());
        }
        catch (Throwable ignored)
        {
            // Let's keep barrelin' alone for now.
        }

        long t = System.currentTimeMillis();
        // The time is fed into the hash as eight bytes, low byte first.
        for (int ix = 0; ix < 8; ++ix)
        {
            hash.update((byte)(t & 0xFF));
            t >>= 8;
        }

        byte[] value = hash.digest();
        // The capacity of 32 is 16 digest bytes times two hex digits.
        StringBuffer result = new StringBuffer(Math.max(value.length * 2, 32));
        // Starts at index 2, so only the last 14 of the 16 MD5 bytes are used. That gives 28 hex
        // digits, which still passes the 16-character minimum the constructor checks. Each byte is
        // zero-padded, e.g. 0x0a becomes "0a".
        for (int ix = 2; ix < value.length; ++ix)
        {
            int x = value[ix] & 0xFF;
            if (x < 16)
                result.append("0");
            result.append(Integer.toHexString(x));
        }

        return result.toString();
    }

    // =========================================
    // Constructors
    // =========================================

    /**
     *  Initialize an instance of ExTRA for internal use.
     *
     *@param  fieldValues  the persistent values for this report-- these should
     *      be completely static over the life of the application
     *@param  t            throwable that caused this report
     */
    private ExTRA(TreeMap fieldValues, Throwable t)
    {
        super(i18n.getString("ExTRA.title"));
        Runtime runtime = Runtime.getRuntime();

        DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z");
        reportFields = fieldValues;
        exception = t;

        String uid = getUID();
        // Any stored UID under 16 characters is replaced. The new value is persisted so later
        // reports from this system share it.
        if ((uid == null) || (uid.length() < 16))
        {
            uid = generateClientID();
            if (uid != null)
                setUID(uid);
        }

        // These automatic values are put after source, message and the merged extra fields, so
        // they replace any caller field with the same name.
        fieldValues.put("uid", uid);
        fieldValues.put("jre", Platform.getJavaInfo());
        fieldValues.put("os", new StringBuffer().append(Platform.getOSName()).append(" ")
                        .append(Platform.getVersionString()).append(" ")
                        .append(Platform.getArchName()).append("\n")
                        .append(System.getProperty("os.name", "???")).append(" ")
                        .append(System.getProperty("os.version", "???")).toString());
        fieldValues.put("details", Platform.getDetailedInfo());
        fieldValues.put("memory", Platform.getExtendedMemoryStatus());
        // sentList is null until a report has been sent. The null value is kept in the map and
        // appendField skips it.
        fieldValues.put("previousExtras", sentList);
        fieldValues.put("thread", Thread.currentThread().getName());
        fieldValues.put("version", VersionManager.getInstance().getVersions());
        fieldValues.put("date", fmt.format(new Date()));

        Locale locale = Locale.getDefault();
        fieldValues.put("locale", new StringBuffer().append(locale.toString()).append("\n")
                        .append(locale.getDisplayName(Locale.US)).toString());
        fieldValues.put("language", new StringBuffer().append(locale.getLanguage()).append("\n")
                        .append(locale.getDisplayLanguage(Locale.US)).toString());

        String stackTrace = generateTrace(t);
        fieldValues.put("trace", stackTrace);

        Throwable wrappedException = Debug.getWrappedException(t);
        if (wrappedException != null)
            fieldValues.put("wrapped", generateTrace(wrappedException));

        // The Java trace has no stack frames, report another.
        int linePos = stackTrace.indexOf('\n');
        if ((linePos < 0) || ((stackTrace.indexOf(" at ", linePos) < 0) && (stackTrace.indexOf("\tat ", linePos) < 0)))
            fieldValues.put("reporter", generateTrace(new Throwable()));

        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            target = null;
            Debug.exception(this, "ExTRA", e, true);
        }
    }

    /**
     *  Initialize an instance of ExTRA for user display and designer GUI.
     */
    private ExTRA()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            target = null;
            Debug.exception(this, "ExTRA", e, true);
        }
    }

    private void jbInit() throws Exception
    {
        // Each setter keeps exactly one source. The precedence here is HTML text, then URL, then
        // class resource.
        if (messageHtml != null)
            message = new JEditorPane("text/html", messageHtml);
        else if (messageURL != null)
            message = new JEditorPane(messageURL);
        else if (messageRsrc != null)
        {
            URL rsrcUrl = getClass().getResource(messageRsrc);
            message = new JEditorPane(rsrcUrl);
        }

        if ((icon != null) && (Platform.getPlatform() != 2))
            setIconImage(icon.getImage());

        String defaultButtonAction = "default-button";
        Action sendAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                sendBtn.doClick();
            }
        };

        // Enter in the message or the description triggers Send, so Enter does not insert a
        // newline in the description. Escape maps to "Don't Send" the same way below.
        message.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), defaultButtonAction);
        message.getActionMap().put(defaultButtonAction, sendAction);

        desc.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), defaultButtonAction);
        desc.getActionMap().put(defaultButtonAction, sendAction);

        String cancelButtonAction = "cancel-button";
        Action cancelAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                abortBtn.doClick();
            }
        };

        message.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelButtonAction);
        message.getActionMap().put(cancelButtonAction, cancelAction);

        desc.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelButtonAction);
        desc.getActionMap().put(cancelButtonAction, cancelAction);

        message.setEditable(false);
        message.setMargin(new Insets(6, 10, 6, 10));
        message.setBackground(Color.WHITE);
        messageScroller = new JScrollPane(message, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        sendBtn.setText(i18n.getString("ExTRA.send"));
        sendBtn.addActionListener(new ExTRA_sendBtn_actionAdapter(this));
        abortBtn.setText(i18n.getString("ExTRA.dontSend"));
        abortBtn.addActionListener(new ExTRA_abortBtn_actionAdapter(this));

        buttonPanel.setLayout(buttonLayout);
        actionPanel.setLayout(actionLayout);
        // One row with zero columns lets GridLayout add as many equal-width columns as there are
        // buttons.
        buttonLayout.setRows(1);
        buttonLayout.setColumns(0);
        buttonLayout.setHgap(6);
        contentPanel.setLayout(contentLayout);
        emailLabel.setText(i18n.getString("ExTRA.eMail"));
        descLabel.setText(i18n.getString("ExTRA.description"));

        email.setText(getEmail());
        desc.setText("");

        previewBtn.setText(i18n.getString("ExTRA.preview"));
        previewBtn.addActionListener(new ExTRA_previewBtn_actionAdapter(this));

        actionPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        actionPanel.add(previewBtn, BorderLayout.WEST);
        actionPanel.add(buttonPanel, BorderLayout.EAST);
        buttonPanel.add(abortBtn, null);
        buttonPanel.add(sendBtn, null);
        descScroller.setViewportView(desc);

        messageScroller.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
        messageScroller.setBackground(message.getBackground());
        // Weight y 10.0 against 3.5 for the description means extra height is split roughly 10 to
        // 3.5 between the message and the description.
        contentPanel.add(messageScroller,
                new GridBagConstraint(0, 0, 2, 1, 1.0, 10.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        contentPanel.add(emailLabel, new GridBagConstraint(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(6, 14, 0, 0), 0, 0));
        contentPanel.add(email, new GridBagConstraint(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 14), 0, 0));
        contentPanel.add(descLabel, new GridBagConstraint(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(6, 14, 0, 0), 0, 0));
        contentPanel.add(descScroller, new GridBagConstraint(1, 2, 1, 1, 1.0, 3.5, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(6, 6, 0, 14), 0, 0));

        JPanel c = (JPanel)getContentPane();
        c.add(contentPanel, BorderLayout.CENTER);
        c.add(actionPanel, BorderLayout.SOUTH);

        getRootPane().setDefaultButton(sendBtn);
    }

    protected void processWindowEvent(WindowEvent e)
    {
        super.processWindowEvent(e);

        // Closing the window counts as "Don't Send": the dialog is deactivated and a pending exit
        // may proceed.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            deactivate(this);
    }

    // =========================================
    // User Data Management
    // =========================================
    /**
     *  Retrieve the user's email address.
     *
     *@return    the user's email address or null if not stored
     */
    private String getEmail()
    {
        Properties props = loadProps();
        return props.getProperty(new StringBuffer().append(prefix).append(".email").toString());
    }

    /**
     *  Set the user's email address. If null or an empty string is passed, the
     *  user's e-mail address will be cleared.
     *
     *@param  address  the new address or an empty string or null to clear the
     *      address
     */
    private void setEmail(String address)
    {
        // The whole file is read, changed and written back, so other keys such as the UID and
        // entries under other prefixes are kept.
        Properties props = loadProps();
        String key = new StringBuffer().append(prefix).append(".email").toString();

        if ((address != null) && !address.equals(""))
            props.put(key, address);
        else
            props.remove(key);

        storeProps(props);
    }

    /**
     *  Retrieve the user's Unique Client ID for this instance of the
     *  application.
     *
     *@return    the user's Unique ID for this instance of the application
     */
    private String getUID()
    {
        Properties props = loadProps();
        return props.getProperty(new StringBuffer().append(prefix).append(".uid").toString());
    }

    /**
     *  Set the user's Unique Client ID for this instance of the application. If
     *  null or an empty string is passed, the user's UID will be cleared.
     *
     *@param  uid  the new uid or an empty string or null to clear the uid
     */
    private void setUID(String uid)
    {
        Properties props = loadProps();
        String key = new StringBuffer().append(prefix).append(".uid").toString();

        if ((uid != null) && !uid.equals(""))
            props.put(key, uid);
        else
            props.remove(key);

        storeProps(props);
    }

    /**
     *  Get the {@link File} from which the preferences are loaded and stored.
     *
     *@return    File for our persistent storage
     */
    private File getPropsFile()
    {
        boolean usingHome = false;
        File dir = preferencesDir;

        if (dir == null)
        {
            String home = System.getProperty("user.home");
            if (home == null)
                return null;
            dir = new File(home);
            usingHome = true;
        }
        // The second argument is true only when a preferences directory was set explicitly.
        // Without one, the file goes in user.home. With no user.home, null is returned and both
        // loading and storing do nothing.
        return new File(dir, Platform.cleanFilename(EXTRA_SETTINGS, !usingHome));
    }

    /**
     *  Set the {@link File directory} in which the preferences are loaded and
     *  stored.
     *
     *@param  dir  path at which to store the ExTRA preferences
     */
    public static void setPreferencesDir(File dir)
    {
        preferencesDir = dir;
    }

    /**
     *  Load our persistent properties.
     *
     *@return    Properties held in the preference file
     */
    private Properties loadProps()
    {
        Properties props = new Properties();

        File propFile = getPropsFile();
        if (propFile != null)
        {
            try
            {
                // A missing or unreadable file yields an empty or partly loaded Properties, never
                // an exception.
                if (propFile.exists())
                {
                    FileInputStream propStream = new FileInputStream(propFile);
                    props.load(propStream);
                    propStream.close();
                }
            }
            catch (Exception ex)
            {
                // Do nothing.
            }
        }

        return props;
    }

    /**
     *  Store our persistent properties.
     *
     *@param  props  properties to be stored
     */
    private void storeProps(Properties props)
    {
        File propFile = getPropsFile();

        if (propFile != null)
        {
            File dir = propFile.getParentFile();
            // The directory is created first so the stream can be opened when nothing has been
            // stored yet. Write errors are ignored.
            if (!dir.exists())
                dir.mkdirs();

            FileOutputStream str = null;
            try
            {
                str = new FileOutputStream(propFile);
                Compatibility.storeProperties(props, str, "ExTRA Preferences");
            }
            catch (Exception ex)
            {
                // Do nothing.
            }
            finally
            {
                if (str != null)
                {
                    try
                    {
                        str.close();
                    }
                    catch (IOException ex)
                    {
                        // Do nothing.
                    }
                }
            }
        }
    }

    // =========================================
    // Report Generation (PUTs)
    // =========================================

    /**
     *  Generate the posted exception report
     *
     *@return    String containing the full text of a report
     */
    private String generateReport()
    {
        StringBuffer report = new StringBuffer();

        report.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        report.append("<ExTRA>\n");
        appendField(report, "eMail", email.getText());
        appendField(report, "description", desc.getText());

        // Fields follow the StringComparator order of the map and come after eMail and
        // description.
        Iterator i = reportFields.keySet().iterator();
        while (i.hasNext())
        {
            String name = (String)i.next();
            String value = (String)reportFields.get(name);
            appendField(report, name, value);
        }

        report.append("</ExTRA>\n");

        return report.toString();
    }

    /**
     *  Generate a trace from a throwable to include in the client message.
     *
     *@param  t  throwable for which to generate the trace text
     *@return    String containing the full java trace for the given Throwable
     */
    private String generateTrace(Throwable t)
    {
        StringWriter write = new StringWriter();
        PrintWriter print = new PrintWriter(write);
        t.printStackTrace(print);
        String trace = write.toString();
        // Splits on CR and LF and drops empty lines, so "a\r\n\r\n\tat b\r\n" becomes "a\n\tat
        // b\n" whatever the platform line ending.
        StringTokenizer parser = new StringTokenizer(trace, "\n\r");
        StringBuffer buf = new StringBuffer();

        while (parser.hasMoreTokens())
        {
            String line = parser.nextToken();
            if (!line.equals(""))
            {
                buf.append(line);
                buf.append("\n");
            }
        }

        return buf.toString();
    }

    /**
     *  Append an XML element based on the passed values. If value is null or
     *  empty (after trim()), this is skipped.
     *
     *@param  report  StringBuffer report accumulator
     *@param  field   name of the field to include
     *@param  value   value of that field or null if to be skipped
     */
    private void appendField(StringBuffer report, String field, String value)
    {
        if (value == null)
            return;

        // Whitespace-only values are left out entirely rather than written as an empty element.
        if (value.trim().equals(""))
            return;

        report.append("    <");
        report.append(field);
        report.append(">\n");
        // Each line is trimmed, escaped and indented eight spaces. Blank lines are dropped by the
        // tokenizer, and the leading tabs of trace frames are lost to the trim.
        StringTokenizer parser = new StringTokenizer(value, "\n");

        while (parser.hasMoreTokens())
        {
            String line = parser.nextToken().trim();
            report.append("        ");
            report.append(escapeXml(line));
            report.append("\n");
        }

        report.append("    </");
        report.append(field);
        report.append(">\n");
    }

    /**
     *  Escape the XML markup characters in a text value.
     *
     *@param  text  text to escape
     *@return       text safe to place inside an XML element
     */
    private static String escapeXml(String text)
    {
        StringBuffer buf = new StringBuffer(text.length());
        for (int ix = 0; ix < text.length(); ++ix)
        {
            char ch = text.charAt(ix);
            // Only &, < and > are replaced; quotes need no escaping inside element text.
            if (ch == '&')
                buf.append("&amp;");
            else if (ch == '<')
                buf.append("&lt;");
            else if (ch == '>')
                buf.append("&gt;");
            else
                buf.append(ch);
        }
        return buf.toString();
    }

    // =========================================
    // Event Handlers
    // =========================================
    /**
     *  Handle the send button being pushed
     *
     *@param  e  event received from the press
     */
    void sendBtn_actionPerformed(ActionEvent e)
    {
        String report = generateReport();
        String serial = null;
        HttpURLConnection connection = null;

        try
        {
            // Any IOException in this block leaves serial null. The steps after the catch still
            // run, so the email is saved and the dialog always closes.
            connection = (HttpURLConnection)target.openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.connect();

            OutputStream ostr = connection.getOutputStream();
            OutputStreamWriter out = new OutputStreamWriter(ostr, "UTF-8");
            BufferedWriter write = new BufferedWriter(out);
            write.write(report);
            // Closing the writer completes the request body, and the response code is read only
            // after that.
            write.close();

            int response = connection.getResponseCode();
            if ((response < 200) || (response >= 300))
            {
                Debug.error(this, "send", new StringBuffer().append("Unable to send ExTRA report to ").append(target)
                        .append("\n    ").append(response).append(" ").append(connection.getResponseMessage()).toString());
            }

            InputStream istr = connection.getInputStream();
            InputStreamReader in = new InputStreamReader(istr);
            BufferedReader read = new BufferedReader(in);
            // The first line of the response is taken as the report's serial and shown to the
            // user.
            serial = read.readLine();

            connection.disconnect();
        }
        catch (IOException ex)
        {
            Debug.error(this, "send", new StringBuffer().append("Unable to send ExTRA report to ").append(target)
                    .append("\n     ").append(ex).toString());
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        // The address is saved whether or not sending worked. An empty field removes the stored
        // address.
        setEmail(email.getText());
        if (serial != null)
        {
            // Serials accumulate as "a, b, c" and go into the previousExtras field of later reports.
            if (sentList == null)
                sentList = serial;
            else
                sentList = new StringBuffer().append(sentList).append(", ").append(serial).toString();

            Debug.message(this, "", new StringBuffer().append("ExTRA report ").append(serial).append(" sent.").toString());

            JOptionPane.showMessageDialog(getParent(), i18n.getString("ExTRA.reportSent", serial),
                    i18n.getString("ExTRA.sentTitle"), JOptionPane.INFORMATION_MESSAGE);
        }
        deactivate(this);
    }

    /**
     *  Handle the abort button being pushed
     *
     *@param  e  event received from the press
     */
    void abortBtn_actionPerformed(ActionEvent e)
    {
        deactivate(this);
    }

    void previewBtn_actionPerformed(ActionEvent e)
    {
        String report = generateReport();
        PreviewExTRA preview = new PreviewExTRA(this, i18n.getString("ExTRA.reportTitle"),
                i18n.getString("ExTRA.ok"), report);
        preview.setResizable(true);
        // The preview opens at the same position and size as the report dialog.
        preview.setBounds(getBounds());
        preview.show();
    }

    /**
     * Turns the checked ClassNotFoundException into an error so this can be called inside the
     * field-caching expressions.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class exClass;
    static Class frameClass;
}
