package com.dormelio.util;

import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Class I18n provides a simple utility to load resources from a properties
 * bundle.  It uses Compatibility to acquire a Locale-appropriate resource
 * bundle, accessible by pathname (not just by class).
 *
 */
public class I18n
    extends I18nText
{
    /**
     * Size of each read in getBytes and the starting capacity of its output buffer.
     */
    private static final int READ_BLOCK_SIZE = 8192;

    /**
     * Jimi lookup state, resolved at most once by loadPng. When Jimi can't be reflected, getImg
     * stays null and every later PNG load returns null.
     */
    private static Class jimi = null;
    private static Method getImg = null;
    private static boolean jimiInit = false;
    /**
     * java.net.URL, resolved lazily through classForName when loadPng first builds the method
     * signature.
     */
    static Class urlClass;

    /**
     * Create a new <code>I18n</code> for the named class.
     *
     * @param obj context to associate with properties.
     */
    public I18n(Object obj)
    {
        super(obj);
    }

    /**
     * Get an icon with the given name.
     *
     * @param key the resource key describing the icon.
     *
     * @return ImageIcon from named file.
     */
    public ImageIcon getIcon(String key)
    {
        ImageIcon   result = null;
        URL         url = null;
        String      desc = null;
        // An undefined key throws MissingResourceException from getString before the null check is
        // reached.
        String      path = getString(key);

        if (path == null)
        {
            return null;
        }

        // The ".desc" entry is optional; any failure to look it up leaves the icon without a
        // description.
        try
        {
            desc = getString(key + ".desc");
        }
        catch (Throwable t)
        {
            desc = null;
        }

        String  suffix = Utils.getExtensionString(path);

        // PNG files bypass ImageIcon only when Platform.checkJREVersion("1.4+") fails. That branch
        // returns null on failure instead of throwing.
        if (suffix.equalsIgnoreCase("png") && !Platform.checkJREVersion("1.4+"))
        {
            result = loadPng(cls, path);
        }
        else
        {
            // A leading "/" names a classpath resource relative to cls. Anything else is tried as
            // a URL first, then as a resource relative to the package of cls.
            if (path.startsWith("/"))
            {
                url = cls.getResource(path);
            }
            else
            {
                try
                {
                    url = new URL(path);
                }
                catch (MalformedURLException mux)
                {
                    url = cls.getResource(path);
                }
            }

            if (url != null)
            {
                result = new ImageIcon(url, desc);
            }
            else
            {
                // A path that resolves nowhere throws here, unlike the PNG branch, which returns
                // null.
                throw new IllegalArgumentException("Image resource "+path+
                    " not found for "+key);
            }
        }

        return result;
    }

    /**
     * Get an image with the given name.
     *
     * @param key the resource key describing the Image.
     *
     * @return Image from named file.
     */
    public Image getImage(String key)
    {
        Image   result = null;
        String  path = getString(key);

        if (path == null)
        {
            return null;
        }

        result = loadImage(path, key);

        return result;
    }

    /**
     * Load an image directly from the given path.
     *
     * @param path resource to load as an image.
     * @param key key information, used in error messages.
     *
     * @return Image loaded from path, if able.
     */
    private Image loadImage(String path, String key)
    {
        URL     url = null;
        Image   result = null;

        // Same resolution order as getIcon, with resources looked up relative to cls.
        if (!path.startsWith("/"))
        {
            try
            {
                url = new URL(path);
            }
            catch (MalformedURLException mux)
            {
                url = null;
            }
        }

        if (url == null)
        {
            url = cls.getResource(path);
        }

        if (url != null)
        {
            // Toolkit.createImage loads asynchronously, so the returned Image may not be fully
            // decoded yet.
            result = Toolkit.getDefaultToolkit().createImage(url);
        }
        else
        {
            throw new IllegalArgumentException("Image resource "+path+
                " not found for "+key);
        }

        return result;
    }

    /**
     * Load a PNG image directly, using the Jimi lightweight toolkit.  Jimi
     * classes are resolved using reflection to avoid a requirement to include
     * them in this package.
     *
     * @param cls    class to use as load context.
     * @param path   pathname of resource within classpath.
     *
     * @return ImageIcon loaded from given pathname (relative to cls) or null if
     *         the attempt to load fails.
     */
    private ImageIcon loadPng(Class cls, String path)
    {
        ImageIcon    result = null;

        // Checked again under the lock so only one thread performs the reflection. jimiInit is set
        // even when reflection fails, so the lookup is never retried.
        if (!jimiInit)
        {
            synchronized (getClass())
            {
                if (!jimiInit)
                {
                    try
                    {
                        jimi = Class.forName("com.sun.jimi.core.Jimi");
                        getImg = jimi.getMethod(
                                "getImage",
                                (urlClass != null) ? urlClass
                                                   : (urlClass = classForName("java.net.URL")));
                    }
                    catch (Throwable t)
                    {
                        Debug.error(this, "loadPng",
                            "Unable to reflect Jimi.getImage: "+t);
                    }

                    jimiInit = true;
                }
            }
        }

        if (getImg == null)
        {
            return null;
        }

        try
        {
            Image    img;
            Object[] args = new Object[1];

            args[0] = cls.getResource(path);

            // Static method, hence the null target.
            img = (Image)getImg.invoke(null, args);

            // Jimi delivers pixels through the image's producer. This consumer ignores the pixel
            // data and only records that imageComplete was called, whatever the status.
            class ImageWaiter
                implements ImageConsumer
            {
                boolean isComplete = false;
                Object  lock = new Object();

                public void setDimensions(int h, int w) { }
                public void setProperties(Hashtable props) { }
                public void setColorModel(ColorModel m) { }
                public void setHints(int hints) { }
                public void setPixels(int x, int y, int w, int h,
                                      ColorModel m, byte [] p,
                                      int off, int sz) { }
                public void setPixels(int x, int y, int w, int h,
                                      ColorModel m, int [] p,
                                      int off, int sz) { }
                public void imageComplete(int status)
                {
                    synchronized (lock)
                    {
                        isComplete = true;
                        lock.notifyAll();
                    }
                }

                public boolean waitFor()
                    throws InterruptedException
                {
                    synchronized (lock)
                    {
                        // The loop absorbs spurious wakeups. Each wait lasts at most ten seconds
                        // before the flag is checked again.
                        while (!isComplete)
                        {
                            lock.wait(10000);
                        }
                    }

                    return isComplete;
                }
            }

            ImageWaiter waiter = new ImageWaiter();
            ImageProducer producer = img.getSource();

            // Registering the consumer starts production. Waiting here means the ImageIcon is
            // built from a finished image.
            producer.addConsumer(waiter);
            if (waiter.waitFor())
            {
                result = new ImageIcon(img);
            }
        }
        catch (Throwable t)
        {
            // Any failure while loading or waiting is logged and leaves the result null.
            Debug.error(this, "loadPng", "call to Jimi.getImage failed for "+
                        path+": "+t);
        }

        return result;
    }

    /**
     * Get an array of bytes from the resource at the given path.  The array
     * comprises all the bytes from this named resource.
     *
     * @param key the resource key.
     *
     * @return full contents of the resource with the given key.
     *
     * @throws IllegalArgumentException if the resource can't be opened.
     */
    public byte[] getBytes(String key)
        throws IOException
    {
        String              path = getString(key);

        if (path == null) return null;

        InputStream         stream = cls.getResourceAsStream(path);

        if (stream == null)
        {
            throw new IllegalArgumentException("Failed to open resource file "+
                path+" for "+key);
        }
        else
        {
            ByteArrayOutputStream   os =
                new ByteArrayOutputStream(READ_BLOCK_SIZE);
            // min starts above any possible read size and max below zero, so the first nonempty
            // read sets both.
            int                     read = 0, len = 0, min = READ_BLOCK_SIZE+1,
                                    max = -1, count = 0;
            byte[]                  buf = new byte[READ_BLOCK_SIZE];

            try
            {
                do
                {
                    read = stream.read(buf);
                    // Zero-byte reads are skipped; only -1 ends the loop.
                    if (read > 0)
                    {
                        os.write(buf, 0, read);
                        count++;
                        len += read;
                        if (read < min) min = read;
                        if (read > max) max = read;
                    }
                } while (read >= 0);
            }
            finally
            {
                stream.close();
            }
            if (UtilDebug.RESOURCE_READ.show())
            {
                // The last column is the mean read size rounded to nearest: 20000 bytes over 3
                // reads gives (20000 + 1) / 3 = 6667. The count guard avoids division by zero for
                // an empty resource.
                Debug.message(this, "getBytes", path+":\t"+
                    len+"\t"+min+"\t"+max+"\t"+count+"\t"+
                    (count > 0 ? (len+(count/2))/count : 0));
            }
            os.flush();
            return os.toByteArray();
        }
    }

    /**
     * Get a requested Icon from the Resource context of the given Message.
     * This tries to get an icon whose name is provided by a message's name,
     * in the context of a given class.
     *
     * @param msg message whose class provides a resource bundle, and
     *            whose name identifies that resource.
     *
     * @return loaded icon, or null if none.
     */
    public static Icon getIcon(I18nMessage msg)
    {
        Icon    icon = null;
        Class   cls = I18nText.getMessageContext(msg);

        if (cls != null)
        {
            I18n    rsrc = new I18n(cls);

            try
            {
                // The message name serves as the icon key. Any failure, including a missing key or
                // resource, yields null.
                icon = rsrc.getIcon(I18nText.getMessageName(msg));
            }
            catch (Throwable ignored)
            {
            }
        }

        return icon;
    }

    /**
     * Helper method for use by initialization expressions for class fields.
     * This method simply resolves a class by name, and rethrows a possible
     * ClassNotFoundException as a NoClassDefFoundError.
     *
     * @param  className      name of the class to resolve.
     *
     * @return resolved Class.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Converts the checked exception so the call can sit inside a field initializer or an
            // expression.
            throw(new NoClassDefFoundError(e.getMessage()));
        }
    }
}
