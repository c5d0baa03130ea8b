package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.WorkerThread;
import com.sun.jimi.core.Jimi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * <p>A component that can be used by <code>JFileChooser</code> to display an
 * image.</p>
 *
 * <p>A single instance of this component can be reused by different instances
 * of <code>JFileChooser</code>, but only be one at a time.</p>
 *
 * <p>The following code fragment shows how to add this component to a <code>
 * JFileChooser</code> instance:</p>
 *
 * <blockquote><pre>
 * JFileChooser fc = new JFileChooser();
 * JComponent preview = new ImagePreview(fc, 128, 128);
 * preview.setBorder(BorderFactory.<br>       createLineBorder(Color.black, 1));
 * preview.setToolTipText(&quot;Image Preview&quot;);
 * fc.setAccessory(preview);
 * </pre></blockquote>
 */
public class ImagePreview extends JComponent implements ImageObserver, PropertyChangeListener, Runnable
{
    static I18n i18n = new I18n(new Object() {});

    static final String BOLD_STYLE = "bold";
    static final String ITALIC_STYLE = "italic";
    static final String PLAIN_STYLE = "plain";

    /**
     * This is parsed once at class load. A non-numeric resource value makes Integer.parseInt
     * throw, which fails class initialization.
     */
    static final int TEXT_SIZE = Integer.parseInt(i18n.getString("ImagePreview.textSize"));
    static final int TEXT_STYLE = parseStyle(i18n.getString("ImagePreview.textStyle"));
    static final String BIG_MESSAGE = i18n.getString("ImagePreview.bigMessage");
    static final String ERROR_MESSAGE = i18n.getString("ImagePreview.errorMessage");
    static final String IO_ERROR_MESSAGE = i18n.getString("ImagePreview.ioErrorMessage");
    static final String NO_PREVIEW_MESSAGE = i18n.getString("ImagePreview.noPreviewMessage");
    static final String PREPARE_MESSAGE = i18n.getString("ImagePreview.prepareMessage");
    static final String INTERRUPT_MESSAGE = i18n.getString("ImagePreview.interruptedMessage");
    public static final boolean SUPPORT_ANIMATION = true;

    static final int BORDER = 3;
    static final int TEXT_BORDER = 8;

    Image previewImage = null;
    File previewFile = null;
    String message = null;
    Thread previewThread = null;

    /**
     * Converts a text string to a text style constant.
     * @param text contains tokens to be converted to text style constants
     * @return an integer possibly containing bits that are set if the bits are
     * set in tokens within the text string
     */
    public static int parseStyle(String text)
    {
        // Tokens are split on whitespace, and an empty string yields 0 (Font.PLAIN). "plain"
        // clears any bold or italic set by earlier tokens, but later tokens still add bits, so
        // "bold plain italic" gives Font.ITALIC. Unknown tokens are logged and otherwise ignored.
        int result = 0;
        StringTokenizer parser = new StringTokenizer(text);
        while (parser.hasMoreTokens())
        {
            String token = parser.nextToken();
            if (token.equalsIgnoreCase(BOLD_STYLE))
                result |= Font.BOLD;
            else if (token.equalsIgnoreCase(ITALIC_STYLE))
                result |= Font.ITALIC;
            else if (token.equalsIgnoreCase(PLAIN_STYLE))
                result = Font.PLAIN;
            else
            {
                // The class lookup is cached in imagePreviewClass after the first invalid token.
                Debug.message(imagePreviewClass == null
                        ? imagePreviewClass = classForName("com.dormelio.gui.imageLoading.ImagePreview")
                        : imagePreviewClass,
                        "parseStyle", "Invalid style token: " + token);
            }
        }
        return result;
    }

    /**
     * Creates a new <code>ImagePreview</code> instance and adds ther object as
     * a property change listener to the specified <code>JFileChooser</code>
     * instance.
     * @param fc the component which selects files to display
     * @param width preferred width of the component
     * @param height preferred height of the component
     */
    public ImagePreview(JFileChooser fc, int width, int height)
    {
        // The preferred size is fixed here. Actual painting uses the current size and insets
        // instead.
        setPreferredSize(new Dimension(width, height));
        fc.addPropertyChangeListener(this);
    }

    /**
     * This method is reserved for use by the <code>JFileChooser</code> instance
     * that dispatches the property change events.
     * @param evt the <code>PropertyChangeEvent</code> generated by the <code>
     * JFileChooser</code> instance
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        String property = evt.getPropertyName();
        // Changing the view, filter or directory drops the preview and forgets the file. A later
        // selection of the same file therefore loads again.
        if (property.equals(JFileChooser.FILE_VIEW_CHANGED_PROPERTY) ||
            property.equals(JFileChooser.CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY) ||
            property.equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY))
            dispose();
        // Selection changes only start a load while the component is showing.
        if (isShowing() && (property.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY) ||
                property.equals(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY)))
        {
            File[] files = null;
            if (property.equals(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY))
                files = (File [])evt.getNewValue();
            else
            {
                File f = (File)evt.getNewValue();
                if (f != null)
                {
                    files = new File[1];
                    files[0] = f;
                }
            }
            // Only a selection of exactly one file gets a new preview. Files are compared by
            // reference, so the same File object does not restart loading. With none or several
            // files selected, the current preview is kept.
            if (files != null && files.length == 1 && files[0] != previewFile)
            {
                // dispose() clears previewFile, so it must run before the new file is assigned.
                dispose();
                previewFile = files[0];
                // The thread is started while holding the lock. Its run() therefore blocks until
                // previewThread already refers to it, and the identity check passes.
                synchronized (this)
                {
                    // Directories and missing paths start no loader.
                    if (previewFile != null && previewFile.isFile())
                    {
                        message = PREPARE_MESSAGE;
                        previewThread = new WorkerThread(this, "Image Loading Preview");
                        // As a daemon, a pending load does not keep the JVM alive.
                        previewThread.setDaemon(true);
                        previewThread.start();
                    }
                }
            }
        }
        repaint();
    }

    /**
     * Sets whether the component is visible.
     * @param visible true to make the component visible, otherwise false
     */
    public void setVisible(boolean visible)
    {
        // Hiding the component stops any loader and releases the image.
        if (!visible) dispose();
        super.setVisible(visible);
    }

    /**
     * Releases resources used by this object.
     */
    public void dispose()
    {
        synchronized (this)
        {
            if (previewThread != null)
            {
                // Once the field is cleared, a running loader no longer matches previewThread.
                // When it finishes, it discards its result.
                previewThread.interrupt();
                previewThread = null;
            }
            if (previewImage != null)
            {
                previewImage.flush();
                previewImage = null;
            }
            previewFile = null;
        }
    }

    /**
     * Loads the image displayed by the <code>ImagePreview</code> component.
     * @param file the file to load, may be a non-image file in which case
     * a message will be returned
     * @param width width in pixels of the available space
     * @param height height in pixels of the available space
     * @return the <code>Image</code> instance that was loaded, or a string
     * message
     */
    private Object loadPreviewImage(File file, int width, int height)
    {
        Object result = null;
        Image image = null;
        FileInputStream fis = null;
        if (file != null && file.isFile())
        {
            // Files over 2 MiB (2,097,152 bytes) are rejected without being read.
            if (file.length() > 1024 * 1024 * 2)
                result = BIG_MESSAGE;
            else
            {
                try
                {
                    // GIFs go through the Toolkit so their animation frames are kept. The whole
                    // file is read into memory, and a short read is reported as an I/O error.
                    if (Platform.getMimeType(file).equals("image/gif") && SUPPORT_ANIMATION)
                    {
                        fis = new FileInputStream(file);
                        byte[] bytes = new byte[fis.available()];
                        if (fis.read(bytes) != bytes.length)
                        {
                            fis.close();
                            return IO_ERROR_MESSAGE;
                        }
                        else
                            image = Toolkit.getDefaultToolkit().createImage(bytes);
                    }
                    else if (PICTImporter.isPICT(file))
                    {
                        image = PICTImporter.loadPICT(file);
                    }
                    else
                    {
                        fis = new FileInputStream(file);
                        image = Jimi.getImage(fis, Platform.getMimeType(file));
                    }
                    if (!Utils.waitForImage(image))
                    {
                        image.flush();
                        result = NO_PREVIEW_MESSAGE;
                    }
                    else
                    {
                        int w = image.getWidth(this);
                        int h = image.getHeight(this);
                        // A negative width or height means the size is not known.
                        if (w < 0 || h < 0)
                            result = NO_PREVIEW_MESSAGE;
                        else if (w * h > Jimi.MAX_IMAGE_PIXELS)
                            result = BIG_MESSAGE;
                        else
                            result = image;
                    }
                }
                catch (RuntimeException rEx)
                {
                    Debug.exception(this, "loadPreviewImage", rEx, true);
                    result = ERROR_MESSAGE;
                }
                catch (InterruptedIOException ioEx)
                {
                    result = INTERRUPT_MESSAGE;
                }
                catch (IOException ioEx)
                {
                    Debug.message(this, "loadPreviewImage", "Error loading " + file + ".\n" + Debug.getStackTrace(ioEx));
                    result = IO_ERROR_MESSAGE;
                }
                catch (Throwable t)
                {
                    Debug.exception(this, "loadPreviewImage", t, true);
                    result = ERROR_MESSAGE;
                }
                finally
                {
                    // The stream is closed on every path, and failures while closing are ignored.
                    if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (Throwable ignored) { }
                    }
                }
            }
        }
        else
            result = NO_PREVIEW_MESSAGE;
        return result;
    }

    /**
     * This method is reserved for use by the <code>Thread</code> instance used
     * to load the preview image.
     */
    public void run()
    {
        try
        {
            File f = null;
            synchronized (this)
            {
                // This exits without loading if dispose() or a newer selection replaced this
                // thread before it got the lock.
                if (Thread.currentThread() != previewThread) return;
                f = previewFile;
            }
            // Loading happens outside the lock so painting and property events are not blocked
            // during file I/O.
            Object result = loadPreviewImage(f, getSize().width - BORDER * 2, getSize().height - BORDER * 2);
            synchronized (this)
            {
                if (Thread.currentThread() != previewThread)
                {
                    // The result of a superseded load is flushed and dropped.
                    if (result instanceof Image)
                        ((Image)result).flush();
                    return;
                }
                previewThread = null;
                if (previewImage != null)
                {
                    previewImage.flush();
                    previewImage = null;
                }
                // A new image does not clear the message here. paintComponent clears it after the
                // image draws completely.
                if (result == null)
                    message = null;
                else if (result instanceof Image)
                    previewImage = (Image)result;
                else
                    message = result.toString();
            }
        }
        catch (Throwable t)
        {
            synchronized (this)
            {
                // Only the current loader reports a failure. dispose() leaves message untouched,
                // so ERROR_MESSAGE survives it.
                if (Thread.currentThread() == previewThread)
                {
                    dispose();
                    message = ERROR_MESSAGE;
                }
                else
                    return;
            }
        }
        // The repaint runs on the event thread. Stale loaders return before reaching this point.
        Debug.swingInvokeLater(new Runnable() { public void run() { repaint(); } });
    }

    /**
     * Draws the <code>ImagePreview</code> component.
     * @param g the <code>Graphics</code> instance to use
     */
    public void paintComponent(Graphics g)
    {
        // This locks on the same monitor as the loader so previewImage and message are read
        // consistently.
        synchronized (this)
        {
            Insets ins = getInsets();
            int componentWidth = getWidth() - ins.left - ins.right;
            int componentHeight = getHeight() - ins.top - ins.bottom;
            int imageWidth = -1;
            int imageHeight = -1;
            if (previewImage != null)
            {
                imageWidth = previewImage.getWidth(this);
                imageHeight = previewImage.getHeight(this);
            }
            // Until the image has positive dimensions, the background and message are painted
            // instead.
            if (imageWidth > 0 && imageHeight > 0)
            {
                int paintWidth = imageWidth;
                int paintHeight = imageHeight;
                int imageX = (componentWidth - imageWidth) / 2;
                int imageY = (componentHeight - imageHeight) / 2;
                boolean displayGood;
                // The image is drawn at natural size only if it fits with at least BORDER pixels
                // on every side. Otherwise it is shrunk.
                if (imageX >= BORDER && imageY >= BORDER)
                    displayGood = g.drawImage(previewImage, ins.left + imageX,
                            ins.top + imageY, this);
                else
                {
                    // With a 128x128 component and a 400x200 image, the target is 122x122. The
                    // scales are 0.305 and 0.61, and the smaller wins, giving 122x61 drawn at
                    // 3,33. The smaller scale is always below 1, so images are never enlarged.
                    int targetWidth = componentWidth - BORDER - BORDER;
                    int targetHeight = componentHeight - BORDER - BORDER;
                    double scaleWidth = (double)targetWidth / (double)imageWidth;
                    double scaleHeight = (double)targetHeight / (double)imageHeight;
                    if (scaleWidth < scaleHeight)
                    {
                        paintWidth = (int)(scaleWidth * (double)imageWidth);
                        paintHeight = (int)(scaleWidth * (double)imageHeight);
                    }
                    else
                    {
                        paintWidth = (int)(scaleHeight * (double)imageWidth);
                        paintHeight = (int)(scaleHeight * (double)imageHeight);
                    }
                    imageX = (componentWidth - paintWidth) / 2;
                    imageY = (componentHeight - paintHeight) / 2;
                    displayGood = g.drawImage(previewImage,
                        ins.left + imageX, ins.top + imageY, paintWidth, paintHeight, this);
                    // The black frame is drawn only around scaled images.
                    g.setColor(Color.black);
                    g.drawRect(ins.left, ins.top, componentWidth - 1, componentHeight - 1);
                }
                // The message is cleared only once drawImage reports the image complete. The
                // tooltip shows the original pixel size and is set only when it changes.
                if (displayGood)
                {
                    message = null;
                    String anno = i18n.getString("ImagePreview.sizeAnnotation", new Integer(imageWidth), new Integer(imageHeight));
                    if (!anno.equals(getToolTipText())) setToolTipText(anno);
                }
                else
                    setToolTipText(null);
            }
            else
            {
                setToolTipText(null);
                // The background is filled explicitly because super.paintComponent is not called.
                g.setColor(getBackground());
                g.fillRect(ins.left, ins.top, componentWidth, componentHeight);
                if (message != null)
                {
                    Font f = getFont().deriveFont(TEXT_STYLE, TEXT_SIZE);
                    paintMessage(g, f, message, ins.left, ins.top, componentWidth, componentHeight);
                }
            }
        }
    }

    /**
     * Draws the passed-in message within the passed-in width.
     * @param g the Graphics instance to use
     * @param f the Font to draw the message in
     * @param text the message to display, which may contain newline characters
     * that will be honored
     * @param x the x coordinate to start at
     * @param y the y coordinate to start at
     * @param w the width to fill with text
     * @param h the height to fill with text
     */
    private void paintMessage(Graphics g, Font f, String text, int x, int y, int w, int h)
    {
        FontMetrics fm = g.getFontMetrics(f);
        // The text area leaves TEXT_BORDER pixels on each side, so a width of 128 wraps at 112.
        String[] lines = breakLines(text, fm, w - TEXT_BORDER * 2);
        g.setFont(f);
        g.setColor(Color.black);
        // Text is centered vertically and clamped to the top when it is too tall. Lines whose
        // baseline falls past h are not drawn.
        int vIndent = (h - lines.length * fm.getHeight()) / 2;
        if (vIndent < 0) vIndent = 0;
        int dY = fm.getAscent() + vIndent;
        for (int ix = 0; ix < lines.length && dY < h; ++ix)
        {
            // Lines wider than the area start at the left edge.
            int hIndent = (w - fm.stringWidth(lines[ix])) / 2;
            if (hIndent < 0) hIndent = 0;
            g.drawString(lines[ix], x + hIndent, y + dY);
            dY += fm.getHeight();
        }
    }

    /**
     * Breaks the message at line feed characters and at the maximum width of
     * the area to be painted.
     * @param text String message to break in to lines
     * @param width int width in pixels of the space in which to draw the text
     * to be printed
     * @param fm FontMetrics instance to use in calculating the text metrics
     * @return a String array with each entry a line for this message
     */
    private String[] breakLines(String text, FontMetrics fm, int width)
    {
        ArrayList list = new ArrayList();
        // Empty lines are dropped by the tokenizer, so "a\n\nb" gives two lines. Each line is
        // trimmed.
        StringTokenizer parser = new StringTokenizer(text, "\n");
        while (parser.hasMoreTokens())
        {
            text = parser.nextToken().trim();
            String line = text;
            int lineWidth = fm.stringWidth(line);
            if (lineWidth <= width)
                list.add(line);
            else
            {
                int breakPos = -1;
                int contPos = -1;
                int startPos = 0;
                char[] chars = text.toCharArray();
                for (int pos = 0; pos < chars.length; ++pos)
                {
                    // On whitespace, breakPos records the first blank and contPos the next
                    // non-blank. The run of blanks is then skipped.
                    if (Character.isWhitespace(chars[pos]) && pos > 0)
                    {
                        breakPos = pos++;
                        while (pos < chars.length && Character.isWhitespace(chars[pos]))
                            ++pos;
                        contPos = pos;
                        continue;
                    }
                    // This is the width from the current line start through pos inclusive.
                    int posWidth = fm.charsWidth(chars, startPos, pos - startPos + 1);
                    if (posWidth > width)
                    {
                        // The line breaks at the last whitespace if there is one. Otherwise it
                        // breaks mid-word before pos.
                        if (breakPos > 0)
                        {
                            list.add(new String(chars, startPos, breakPos - startPos));
                            startPos = contPos;
                            breakPos = -1;
                            contPos = -1;
                        }
                        else
                        {
                            list.add(new String(chars, startPos, pos - startPos));
                            startPos = pos;
                        }
                    }
                }
                // Whatever remains after the last break becomes the final line.
                if (startPos < chars.length)
                    list.add(new String(chars, startPos, chars.length - startPos));
            }
        }
        return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * This method is called when information about an <code>Image</code>
     * referenced by <code>img</code> is available.
     * @param img the <code>Image</code> for which information is being reported
     * @param flags a set of flags indicating the status of the loading
     * @param xLoc the x location of byte information
     * @param yLoc the y location of byte information
     * @param w used for height and and width
     * @param h used for height and and width
     * @return <code>true</code> if the <code>imageUpdate</code> notification is
     * needed to obtain additional image data, or <code>false</code> if no more
     * notification is required
     */
    public boolean imageUpdate(Image img, int flags, int xLoc, int yLoc, int w, int h)
    {
        synchronized (this)
        {
            // While previewImage is null, updates for the image being loaded pass through. Once a
            // preview exists, updates for any other image flush it and stop its notifications.
            if (previewImage != null && img != previewImage)
            {
                img.flush();
                return false;
            }
            // Repainting on each finished frame keeps GIF animations advancing.
            if ((flags & (FRAMEBITS | ALLBITS)) != 0 && previewImage != null)
            {
                repaint();
            }
            // Notifications continue until ALLBITS. Animated GIFs report only FRAMEBITS, so they
            // keep updating.
            return (flags & ALLBITS) == 0;
        }
    }

    //-------------------------------------------------------------------------
    // Utility methods
    //-------------------------------------------------------------------------

    /**
     * Loads the class with the specified name.
     */
    static Class classForName(String className)
    {
        // A missing class becomes an unchecked Error, so callers need no handler.
        try  { return Class.forName(className); }
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }

    static Class imagePreviewClass;
}
