package com.dormelio.compatibility;

import com.dormelio.util.StringComparator;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.JViewport;

/**
 ******************************************************************************* 
 * Generic static utility methods.
 *******************************************************************************
 */

public class Utils
{
    /**
     * The file extension separator character.
     */
    private static final char extensionSeparator = '.';


    /**
     * Find the first occurrence of a file in the path.
     */
    public static final File findFileInPath(String file)
    {
        // Searches the entries of java.library.path in order, not the system PATH, and returns the
        // first entry that holds a regular file of that name, or null if none does.
        String sep = System.getProperty("path.separator");
        String path = System.getProperty("java.library.path");
        int index = 1;
        String dirPath = "";

        // The loop ends once the remaining path is empty. For "a:b" the entries "a" and "b" are
        // tried, and the loop then stops.
        while (path.length() > 0)
        {
            index = path.indexOf(sep);

            if (index < 0)
            {
                index = path.length();
            }

            dirPath = path.substring(0, index);

            // Empty entries, from a leading, trailing or doubled separator, are skipped rather
            // than looked up.
            if (!dirPath.equals(""))
            {
                File test = new File(dirPath, file);

                if (test.isFile())
                {
                    return test;
                }
            }

            // When the entry just taken was the last one, or the separator is the final character,
            // nothing remains.
            if ((index + 1) > path.length())
            {
                path = "";
            }
            else
            {
                path = path.substring(index + 1);
            }
        }

        return null;
    }


    /**
     * Gets the extension portion of a file.
     *
     * @param   f  The file to get the extension of.
     * @return     The extension portion of the filename, in lower case format.
     * If the file has no extension, then null is returned.
     */
    public static final String getExtension(File f)
    {
        if (f == null)
        {
            return null;
        }

        String s = f.getName();
        return getExtensionString(s);
    }


    /**
     * Gets the extension portion of a filename string.
     *
     * @param   s  The filename from which to get the extension of.
     * @return     The extension portion of the filename, in lower case format.
     * If the filename has no extension, then null is returned.
     */
    public static final String getExtensionString(String s)
    {
        if (s == null)
        {
            return null;
        }

        String ext = null;
        int i = s.lastIndexOf(extensionSeparator);

        // i > 0 treats a leading dot as part of the name, so ".profile" has no extension, and a
        // trailing dot as in "name." also gives null. "Report.TXT" gives "txt".
        if ((i > 0) && (i < (s.length() - 1)))
        {
            ext = s.substring(i + 1).toLowerCase();
        }

        return ext;
    }


    /**
     * Sets the extension portion of a file to the default extension to use if
     * the file didn't already have one.
     *
     * @param   file  The file to potentially change the extension of.
     * @param   ext   the string to use as the default ext for the file. 
     * (ie: "txt").
     * @return      if the file already had a extension, then we simple return it.
     * otherwise, we return a new name with the default extension appended.
     */
    public static final File setExtensionDefault(File file, String ext)
    {
        String name = file.getName();

        // A file with no parent keeps a name with no directory, since File(null, child) uses the
        // child alone.
        return (new File(file.getParent(), setExtensionDefault(name, ext)));
    }


    /**
     * Sets the extension portion of a filename to the default extension to use if
     * the file didn't already have one.
     *
     * @param file  the file name to potentially change the extension of.
     * @param ext   the string to use as the default ext for the name. (ie: "txt"). 
     * @return      if the file already had a extension, then we simple return it.
     * otherwise, we return a new name with the default extension appended.
     */
    public static final String setExtensionDefault(String file, String ext)
    {
        String extension = getExtensionString(file);

        // The comparison ignores case, and a different extension is kept with the default appended
        // after it: "a.TXT" with "txt" stays as it is, while "a.doc" with "txt" becomes
        // "a.doc.txt".
        if ((extension == null) || !extension.equalsIgnoreCase(ext))
        {
            file = file + '.' + ext;
        }

        return file;
    }


    /**
     ******************************************************************************* 
     * Replaces the extension of the file with the given extension if the current
     * extension isn't the same as the given extension.
     *
     *******************************************************************************
     */
    public static final String replaceExtension(String name, String ext)
    {
        int idx = name.lastIndexOf('.');

        // No dot, or only a leading dot, means there is no extension, so ext is appended: ".cfg"
        // with "txt" gives ".cfg.txt".
        if (idx <= 0)
        {
            return name + '.' + ext;
        }

        // Only the existing extension is lower-cased, so ext matches here only when it is given in
        // lower case. Otherwise everything after the last dot is replaced: "notes.doc" with "txt"
        // gives "notes.txt".
        if (name.substring(idx + 1).toLowerCase().equals(ext))
        {
            return name;
        }

        else
        {
            return name.substring(0, idx) + '.' + ext;
        }
    }


    /**
     ******************************************************************************* 
     * Placeholder component used to construct the global MediaTracker; also
     * serves as the lock for generating tracker identifiers.
     *
     *******************************************************************************
     */
    private static final Component sComponent =
        new Component()
        {
        };

    /** The single MediaTracker instance provide centralized image status loading. */
    private static final MediaTracker sTracker = new MediaTracker(sComponent);

    /** Controls generation of unique identifiers for the MediaTracker. */
    private static int sID = 0;


    /**
     * Causes the caller to wait until the specified image is fully loaded, until
     * the load fails, or until the wait times out. If the image did not report
     * an error, true is returned, else false.
     * 
     * <p>
     * Note: This call is only suited to those images that were created via a call
     * to Toolkit.getImage. If the image was retrieved via Toolkit.getDefaultImage
     * or created via a call to Image.createImage, then this method's behavior is
     * undefined.
     * </p>
     * 
     * @param image - The image to wait for.
     * 
     * @return true if the image loaded successfully, otherwise false.
     */
    public static boolean waitForImage(
        Image image)
    {
        // Validate the image.
        if (image == null)
        {
            // A null image reports failure without touching the tracker.
            return false;
        }

        // Assign a new unique identifier to this tracking request.
        int id;

        // Each call gets its own id under the shared lock, so concurrent waits on the one tracker
        // never wait on or remove each other's images.
        synchronized (sComponent)
        {
            id = sID++;
        }

        // Tell the tracker to monitor this image.
        sTracker.addImage(image, id);

        // The wait is capped at 3000 ms. Interruption or any other exception yields false, and the
        // finally block still removes the image so the shared tracker does not keep it.
        try
        {
            // Wait for the image to either load or error out.
            sTracker.waitForID(id, 3000);

            // Ensure that the image loaded without error.
            return !sTracker.isErrorID(id);
        }
        catch (Exception ie)
        {
            return false;
        }
        finally
        {
            // Remove the image from the tracker.
            sTracker.removeImage(image, id);
        }
    }


    /**
     * Returns a BufferedImage with TYPE_INT_ARGB
     */
    public static BufferedImage makeBufferedImage(
        Image image)
    {
        return makeBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    }


    /**
     * Returns a buffered image of the given type with the image drawn into it.
     */
    public static BufferedImage makeBufferedImage(
        Image image,
        int imageType)
    {
        // Width and height are read as they are now. An image that is still loading reports -1,
        // and BufferedImage rejects sizes below 1 with IllegalArgumentException, so the image must
        // be loaded first, for example with waitForImage.
        BufferedImage bufferedImage =
            new BufferedImage(image.getWidth(null),
                image.getHeight(null),
                imageType);

        Graphics2D g2 = bufferedImage.createGraphics();

        // The image is drawn at the origin with no transform and no observer, so only pixels that
        // are already available are copied.
        g2.drawImage(image, null, null);
        g2.dispose();

        return bufferedImage;
    }


    /**
     * Prints all the System Properties
     **/
    public static void printSystemProperties()
    {
        printSystemProperties("");
    }


    /**
     * Prints all the System Properties
     **/
    public static void printSystemProperties(String title)
    {
        System.out.println(title);

        // where records the step reached, so the message names the step that failed. Throwable is
        // caught so that printing never propagates an error, such as a SecurityException from
        // getProperties.
        String where = "getting properties";

        try
        {
            Properties sys = System.getProperties();
            where = "printing properties";
            printProperties(sys);
        }
        catch (Throwable t)
        {
            System.out.println("Exception while: " + where);
            t.printStackTrace();
        }
    }


    /**
     * Prints all the Properties
     **/
    public static void printProperties(Properties properties)
    {
        Enumeration namesEnumeration = properties.keys();

        // Keys are printed in StringComparator order instead of hash order.
        Map propertyMap = new TreeMap(new StringComparator());

        while (namesEnumeration.hasMoreElements())
        {
            // Every key must be a String, or the cast throws ClassCastException. getProperty
            // returns null for a non-String value, which prints as "null".
            String key = (String)namesEnumeration.nextElement();
            String value = properties.getProperty(key);
            propertyMap.put(key, value);
        }

        for (Iterator it = propertyMap.keySet().iterator() ; it.hasNext() ; )
        {
            String key = (String)it.next();
            // Prints one line per property, in the form  key="value", with no escaping of quotes
            // inside the value.
            System.out.println(" " + key + "=\"" + propertyMap.get(key) + "\"");
        }

        System.out.println();
    }


    /**
     * Walks from child components upward to find the enclosing JDesktopPane (
     * <code>null</code> if none exists).
     *
     * @param component Child <code>Component</code>
     * @return Enclosing <code>JDesktopPane</code>
     */
    public static JDesktopPane getDesktopPane(Component component)
    {
        Component c = component;

        // The search begins with the component itself, and a null component returns null.
        while (c != null)
        {
            if (c instanceof JDesktopPane)
            {
                return (JDesktopPane)c;
            }

            c = c.getParent();
        }

        return null;
    }


    /**
     * Walks from child components upward to find the enclosing JLayeredPane (<code>null</code> if none exists).
     * 
     * @param component Child <code>Component</code>
     * @return Enclosing <code>JLayeredPane</code>
     */
    public static JLayeredPane getLayeredPane(Component component)
    {
        Component c = component;
        
        // As in getDesktopPane, the component itself is checked first, and null returns null.
        while (c != null)
        {
            if (c instanceof JLayeredPane)
            {
                return (JLayeredPane)c;
            }
            
            c = c.getParent();
        }
        
        return null;
    }


    /**
     * Walks from child components upward to find the enclosing Frame (<code>null</code> if none exists).
     * 
     * @param component Child <code>Component</code>
     * @return Enclosing <code>Frame</code>
     */
    public static Frame getFrame(Component component)
    {
        Component c = component;

        // As in getDesktopPane, the component itself is checked first, and null returns null.
        while (c != null)
        {
            if (c instanceof Frame)
            {
                return (Frame)c;
            }

            c = c.getParent();
        }

        return null;
    }

    
    /**
     * Traverses a string to escape the XML special characters and convert
     * non-ASCII chars to &#nnn; notation where nnn is the decimal char code.
     *
     * <p>
     * WARNING: Do not call this method on a string that already has had
     * stringToXML applied to it or else it will double encode.
     * </p>
     *
     * @param inString String to encode
     * @return Encoded string
     */
    public static String stringToXML(StringBuffer inString)
    {
        return stringToXML(inString.toString());
    }



    /**
     * Escapes the five XML special characters and writes each char at or above 128 as a decimal
     * reference: "a<é" gives "a&lt;&#233;". Characters below 128, control characters included, are
     * copied unchanged. A null string throws NullPointerException.
     */
    public static String stringToXML(String inString)
    {
        // Starts with 10% headroom for escapes; the buffer grows if more is needed.
        StringBuffer outString = new StringBuffer((int)(inString.length() * 1.1));

        for (int i = 0; i < inString.length(); i++)
        {
            char c = inString.charAt(i);

            switch (c)
            {
                case '<':
                {
                    outString.append("&lt;");
                    break;
                }

                case '>':
                {
                    outString.append("&gt;");
                    break;
                }

                case '\'':
                {
                    outString.append("&apos;");
                    break;
                }

                case '"':
                {
                    outString.append("&quot;");
                    break;
                }

                case '&':
                {
                    outString.append("&amp;");
                    break;
                }

                default:
                {
                    if (c < 128)
                    {
                        outString.append(c);
                    }
                    else
                    {
                        int x = inString.codePointAt(i);
                        i += Character.charCount(x) - 1;
                        outString.append("&#");
                        outString.append(Integer.toString(x) + ";");
                    }
                    break;
                }
            }
        }

        return outString.substring(0);
    }


    /**
     * Set a JViewport into backing store mode.
     */
    public static void setBackingStoreScrollMode(final JViewport viewport)
    {
        viewport.setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
    }


    ////////////////////////////////////////////////////////////////////////////////
    // byte sequence to/from hex-string conversion routines
    ////////////////////////////////////////////////////////////////////////////////

    /** lookup array for creating hex-encoded byte sequence */
    final static char[] hexChars = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };

    /**
     * Convert byte sequence to hex-string. There are twice as many hex-digits in
     * the returned string as there are bytes in the given buffer.
     * 
     * @param bytes byte sequence to convert to hex-string
     * @return given byte sequence as a hex-string
     */
    public static String bytesToHex(byte[] bytes)
    {
        // allow for null
        if (bytes == null)
            return "";

        char[] hex = new char[2 * bytes.length];

        for (int i = 0; i < bytes.length; i++)
        {
            // The shift sign-extends negative bytes, so the mask keeps only the high nibble: byte
            // -1 (0xFF) shifts to -1, masks to 15 and yields "FF". Output digits are upper case.
            hex[2 * i] = hexChars[(bytes[i] >> 4) & 0x0F];
            hex[(2 * i) + 1] = hexChars[bytes[i] & 0x0F];
        }

        return new String(hex);
    }


    /**
     * Convert a hex-string representation (as returned by bytesToHex(byte[])) to
     * a byte sequence. Only pairs of hex-digits should appear in the string.
     * 
     * @param str hex-string to convert into byte sequence
     * @return given hex-string as a byte sequence
     */
    public static byte[] bytesFromHex(String str)
    {
        // A trailing odd character is dropped, since the array has length / 2 and the loop needs
        // both digits: "ABC" yields the single byte 0xAB. Any character that is not a hex digit
        // counts as 0, so "G7" yields 0x07. A null string throws NullPointerException.
        byte[] result = new byte[str.length() / 2];
        byte value = 0;      

        for (int i = 0; (i + 1) < str.length(); i += 2)
        {
            value = 0;

            switch (str.charAt(i))
            {
                case '0':
                    value = 0;

                    break;

                case '1':
                    value = 1;

                    break;

                case '2':
                    value = 2;

                    break;

                case '3':
                    value = 3;

                    break;

                case '4':
                    value = 4;

                    break;

                case '5':
                    value = 5;

                    break;

                case '6':
                    value = 6;

                    break;

                case '7':
                    value = 7;

                    break;

                case '8':
                    value = 8;

                    break;

                case '9':
                    value = 9;

                    break;

                case 'a':
                case 'A':
                    value = 10;

                    break;

                case 'b':
                case 'B':
                    value = 11;

                    break;

                case 'c':
                case 'C':
                    value = 12;

                    break;

                case 'd':
                case 'D':
                    value = 13;

                    break;

                case 'e':
                case 'E':
                    value = 14;

                    break;

                case 'f':
                case 'F':
                    value = 15;

                    break;
            }

            // value is a byte, so the compound shift narrows back to 8 bits: "F0" gives 15 << 4 =
            // 240, stored as -16 (0xF0), and "FF" then adds 15 for -1 (0xFF).
            value <<= 4;

            switch (str.charAt(i + 1))
            {
                case '0':
                    value += 0;

                    break;

                case '1':
                    value += 1;

                    break;

                case '2':
                    value += 2;

                    break;

                case '3':
                    value += 3;

                    break;

                case '4':
                    value += 4;

                    break;

                case '5':
                    value += 5;

                    break;

                case '6':
                    value += 6;

                    break;

                case '7':
                    value += 7;

                    break;

                case '8':
                    value += 8;

                    break;

                case '9':
                    value += 9;

                    break;

                case 'a':
                case 'A':
                    value += 10;

                    break;

                case 'b':
                case 'B':
                    value += 11;

                    break;

                case 'c':
                case 'C':
                    value += 12;

                    break;

                case 'd':
                case 'D':
                    value += 13;

                    break;

                case 'e':
                case 'E':
                    value += 14;

                    break;

                case 'f':
                case 'F':
                    value += 15;

                    break;
            }

            result[i / 2] = value;
        }

        return result;
    }


    /**
     * Convert a StringBuffer to a String.
     */
    public static String StringBufferToString(StringBuffer buffer)
    {
        return buffer.substring(0);
    }


    /**
     * Creates a double where all the trailing '0's are stripped.
     */
    public static String doubleToString(double val)
    {
        char[] value = Double.toString(val).toCharArray();

        int lastZero = 0;

        if (new String(value).indexOf('E') >= 0)
        {
            return new String(value);
        }

        // Strips trailing '0' characters from the Double.toString text, never going below index 1;
        // text in exponent form is returned as it is.
        // If stripping stops at the decimal point, the point is dropped too: 2.0 gives "2", 100.0
        // gives "100", 0.0 gives "0", and 1.25 is unchanged.
        for (lastZero = value.length - 1 ; (lastZero > 1) && (value[lastZero] == '0') ; --lastZero)
        {
        }

        if (value[lastZero] == '.')
        {
            --lastZero;
        }

        return new String(value, 0, lastZero + 1);
    }


    /**
     * Place the supplied action in the action map with the specified name, such
     * that it will be available when the component has the focus.
     */
    public static void actionMapPut(
        JComponent component,
        String actioName,
        Action action)
    {
        ActionMap actionMap = component.getActionMap();

        actionMap.put(actioName, action);
    }


    /**
     * Do a full garbage collect. Repeats finalization and gc() for as long as
     * the amount of free memory keeps increasing, so it may block for a while.
     */
    public static void fullGC()
    {
        Runtime rt = Runtime.getRuntime();
        long isFree = rt.freeMemory();
        long wasFree;

        do
        {
            wasFree = isFree;

            // Finalization runs before each gc so that objects released by finalizers can be
            // reclaimed in the same pass. The loop stops at the first pass that frees no more
            // memory.
            rt.runFinalization();
            rt.gc();
            isFree = rt.freeMemory();
        }
        while (isFree > wasFree);
    }
}
