package com.dormelio.gui.imageLoading;

import com.dormelio.util.Debug;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes an AWT image as PNG bytes, through the javax.imageio PNG writer.
 */
public class PngEncoder
{
    private Image image;
    private boolean encodeAlpha;
    private int compressionLevel;

    /**
     * @param image the image to encode (it may still be loading)
     * @param encodeAlpha <code>true</code> to keep the alpha channel
     * @param filter the PNG row filter; the writer chooses its own filters, so
     *               this is not used
     * @param compressionLevel 0 (none) to 9 (most)
     */
    public PngEncoder(Image image, boolean encodeAlpha, int filter, int compressionLevel)
    {
        this.image = image;
        this.encodeAlpha = encodeAlpha;
        this.compressionLevel = Math.max(0, Math.min(9, compressionLevel));
    }

    /**
     * Encodes the image, with alpha as given to the constructor.
     *
     * @return the PNG bytes, or null if the image could not be encoded
     */
    public byte[] pngEncode()
    {
        return pngEncode(encodeAlpha);
    }

    /**
     * Encodes the image.
     *
     * @param alpha <code>true</code> to keep the alpha channel
     * @return the PNG bytes, or null if the image could not be encoded
     */
    public byte[] pngEncode(boolean alpha)
    {
        try
        {
            // The grabber waits for an image that is still being produced.
            PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
            if (!pg.grabPixels() || (pg.getStatus() & ImageObserver.ABORT) != 0)
                return null;
            int w = pg.getWidth();
            int h = pg.getHeight();
            BufferedImage bi = new BufferedImage(w, h,
                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            bi.setRGB(0, 0, w, h, (int[])pg.getPixels(), 0, w);

            ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName("png").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            // The writer's deflate level goes down as the quality goes up: quality 1 is level 0.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(1.0F - compressionLevel / 9.0F);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
            try
            {
                writer.setOutput(out);
                writer.write(null, new IIOImage(bi, null, null), param);
            }
            finally
            {
                out.close();
                writer.dispose();
            }
            return bytes.toByteArray();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "pngEncode", ex, true);
            return null;
        }
    }
}
