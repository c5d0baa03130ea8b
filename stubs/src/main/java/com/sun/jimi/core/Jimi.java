// Stand-in for Sun's Jimi image toolkit (com.sun.jimi.core), which is not served by any
// package registry. A small working replacement over javax.imageio: it reads and writes
// real images, with only the members the project calls.
package com.sun.jimi.core;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

public class Jimi
{
    /** The largest image, in pixels, that callers should try to show. */
    public static final int MAX_IMAGE_PIXELS = 4096 * 4096;

    private Jimi()
    {
    }

    /**
     * Reads an image from a stream. The format is recognised from the data
     * (the MIME type is not needed). Data that javax.imageio cannot read is
     * handed to the AWT toolkit, whose image reports an error when loaded if
     * it cannot decode it either; so does a stream that cannot be read.
     */
    public static Image getImage(InputStream in, String mimeType)
    {
        byte[] data = new byte[0];
        try
        {
            data = in.readAllBytes();
            BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(data));
            if (img != null)
                return img;
        }
        catch (IOException ex)
        {
        }
        return Toolkit.getDefaultToolkit().createImage(data);
    }

    /**
     * Creates a writer for the image format of the given MIME type.
     *
     * @throws IOException if no writer exists for that type
     */
    public static JimiWriter createJimiWriter(String mimeType, OutputStream out) throws IOException
    {
        Iterator writers = ImageIO.getImageWritersByMIMEType(mimeType);
        if (!writers.hasNext())
            throw new IOException("No image writer for " + mimeType);
        return new JimiWriter((ImageWriter)writers.next());
    }

    /**
     * Copies any AWT image into an RGB (or ARGB) buffered image, waiting for
     * its pixels if it is still being produced.
     */
    static BufferedImage toBufferedImage(Image image, boolean alpha) throws IOException
    {
        PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
        try
        {
            if (!pg.grabPixels() || (pg.getStatus() & java.awt.image.ImageObserver.ABORT) != 0)
                throw new IOException("Image could not be read");
        }
        catch (InterruptedException ex)
        {
            throw new IOException("Interrupted while reading image");
        }
        int w = pg.getWidth();
        int h = pg.getHeight();
        BufferedImage bi = new BufferedImage(w, h,
            alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        bi.setRGB(0, 0, w, h, (int[])pg.getPixels(), 0, w);
        return bi;
    }
}
