// Stand-in for Sun's Jimi image toolkit (com.sun.jimi.core), which is not served by any
// package registry: writes an image through a javax.imageio writer.
package com.sun.jimi.core;

import com.sun.jimi.core.options.JPGOptions;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.ImageIO;

public class JimiWriter
{
    private ImageWriter writer;
    private JPGOptions options;
    private Image source;

    JimiWriter(ImageWriter writer)
    {
        this.writer = writer;
    }

    /** Sets the encoding options (the JPEG quality). */
    public void setOptions(JPGOptions options)
    {
        this.options = options;
    }

    /** Sets the image to write. */
    public void setSource(Image image)
    {
        source = image;
    }

    /** Encodes the source image onto the stream. */
    public void putImage(OutputStream out) throws IOException
    {
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (options != null && param.canWriteCompressed())
        {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(options.getQuality() / 100.0F);
        }
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try
        {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(Jimi.toBufferedImage(source, false), null, null), param);
        }
        finally
        {
            ios.close();
            writer.dispose();
        }
    }
}
