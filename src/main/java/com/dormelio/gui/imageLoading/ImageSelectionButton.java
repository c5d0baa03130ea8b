package com.dormelio.gui.imageLoading;

import com.dormelio.platform.Platform;
import com.dormelio.util.TimedExecution;
import com.dormelio.util.gifProcessing.AnimationFrame;
import com.dormelio.util.gifProcessing.AnimationInstance;
import com.dormelio.util.gifProcessing.GifFile;
import com.dormelio.util.gifProcessing.ImageObject;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.JToggleButton;

/**
 * A toggle button that draws an image scaled to fit within its margins.  Multi-frame GIF
 * images are animated through an <code>AnimationInstance</code>.
 */
public class ImageSelectionButton extends JToggleButton
{
    // 202 is the platform code for the Macintosh
    private static final boolean IS_MAC = Platform.getOS() == 202;
    private static final boolean MARGINS_OK = !IS_MAC || Platform.checkJavaVersion("1.6+");

    private static final TimedExecution timer = new TimedExecution();
    // Save the image data for this button.
    private ImageData data = null;
    private ImageObject imageObject;
    private int width, height, x, y;
    private int frameIndex;
    private boolean animate;

    private AnimationInstance animationInstance = null;

    /**
     * Base constructor.
     */
    ImageSelectionButton()
    {
        imageObject = null;
        width = height = x = y = 0;
        // This base constructor creates no animation instance, so paint draws no image.
        frameIndex = -1;
        animate = false;
    }

    /**
     * Creates an image selection button with the specified parameters.
     *
     * @param data     the data for this button.
     * @param width    the preferred width.
     * @param height   the preferred height.
     * @param fileName the filename associated with this data
     */
    public ImageSelectionButton(ImageData data, int width, int height, String fileName)
    {
        super();

        setIcon(null);
        setPreferredSize(new Dimension(width, height));
        setToolTipText(data.getToolTipString());

        this.data = data;
        frameIndex = 0;
        boolean scaled = false;

        // Layout is computed once from the requested size, not from the button's later size.
        Insets marge = getCorrectedMargin();
        int insetW = width - (marge.left + marge.right);
        int insetH = height - (marge.top + marge.bottom);

        // Capping at the data size means images are only shrunk, never enlarged. 6 pixels of
        // padding are kept inside the margins. With a 64x64 button, 5-pixel margins and a 96x48
        // image, the box is 48x48, the scale is 0.5, and the image is 48x24 drawn at 8,20.
        int maxWidth = Math.min(insetW - 6, data.getWidth());
        int maxHeight = Math.min(insetH - 6, data.getHeight());
        int w = data.getWidth();
        int h = data.getHeight();
        if (w > maxWidth || h > maxHeight)
        {
            double scalingFactor = Math.min((double)maxWidth/w, (double)maxHeight/h);
            // Adding 0.1 before truncating keeps values like 47.9999 from dropping to 47.
            w = (int)(w * scalingFactor + 0.1);
            h = (int)(h * scalingFactor + 0.1);
            scaled = true;
        }
        x = marge.left + (insetW - w) / 2;
        y = marge.top + (insetH - h) / 2;
        this.width = w;
        this.height = h;

        try
        {

            // GIFs are kept as raw bytes so their frames can animate, and they animate only if
            // there is more than one frame. Other formats are scaled once, and the full-size image
            // is flushed.
            if (data.getMimeType().equals("image/gif"))
            {
                imageObject = new ImageObject(new GifFile(data.getImageBytes(), fileName), fileName);
                animate = imageObject.getFrameCount() > 1;
            }
            else
            {
                Image img = data.getImage();

                //shrink the image on first load
                if (scaled)
                {
                    Image scaledImage = img.getScaledInstance(w, h, Image.SCALE_SMOOTH);
                    img.flush();
                    img = scaledImage;
                }

                imageObject = new ImageObject(img, fileName);
                animate = false;
            }
            animationInstance = new Animation(imageObject);
        }
        catch (InterruptedException ie)
        {
            // Report the exception.
            ie.printStackTrace();
        }

    }

    public String toString()
    {
        return "ImageSelectionButton#" + hashCode() + ": " +
                width + "x" + height + " @ " + x + "," + y +
                (animate ? " animated" : "") + " data=" + data;
    }

    /**
     * Checks for a usable margin for this button.
     *
     * @return the full margin information usable by this button.
     */
    public Insets getCorrectedMargin()
    {
        Insets margin = getMargin();

        // Margins that are null, negative, over 12 on any side, or all zero are replaced by
        // defaults. The Macintosh default has a larger top margin.
        if (margin == null || margin.left < 0 || margin.right < 0 || margin.top < 0 ||
                margin.bottom < 0 || margin.left > 12 || margin.right > 12 ||
                margin.top > 12 || margin.bottom > 12 ||
                (margin.left == 0 && margin.right == 0 && margin.top == 0 && margin.bottom == 0))
        {
            if (IS_MAC)
            {
                margin = new Insets(8, 5, 5, 5);
            }
            else
            {
                margin = new Insets(5, 5, 5, 5);
            }
        }
        return margin;
    }

    /**
     * Gets the contained image data.  Please make a copy of this data if you modify it.
     *
     * @return the image data contained by this button.
     */
    public ImageData getData()
    {
        return data;
    }

    /**
     * Flushes animations
     */
    public void flush()
    {
        if (imageObject != null)
            imageObject.flush();
    }

    public void paint(Graphics g)
    {
        // The image is drawn after the button so it appears on top. imageRendered is reported
        // after each draw.
        super.paint(g);
        if (animationInstance != null && imageObject != null)
        {
            Image img = animationInstance.getAnimationFrame(imageObject).getImage();
            g.drawImage(img, x, y, width, height, this);
            animationInstance.imageRendered(imageObject);
        }
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
    {
        long delay = -1;
        // Finished frames repaint at once. Partial data repaints within at most 100 ms, or the
        // animation's remaining time if sooner. Updates stop after ALLBITS or ABORT.
        long remaining = animationInstance != null ? Math.max(0, animationInstance.getTimeRemaining()) : 100;
        if ((flags & (FRAMEBITS | ALLBITS)) != 0) delay = 0;
        else if ((flags & SOMEBITS) != 0) delay = Math.min(100, remaining);
        if (delay >= 0) repaint(delay, 0, 0, getWidth(), getHeight());
        boolean needsMoreUpdates = (flags & (ALLBITS | ABORT)) == 0;
        return needsMoreUpdates;
    }


    class Animation extends AnimationInstance
    {
        Animation(ImageObject imageObject)
        {
            super(imageObject);
        }

        protected boolean canAnimate()
        {
            return ImageSelectionButton.this.animate;
        }

        protected void animate(int xx, int yy, int width, int height)
        {
            ImageSelectionButton.this.repaint();
        }

        protected AnimationFrame getFrame()
        {
            return ImageSelectionButton.this.animationInstance.getAnimationFrame(ImageSelectionButton.this.imageObject);
        }
    }
}
