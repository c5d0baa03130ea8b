package com.dormelio.util.gifProcessing;

import java.awt.Graphics2D;
import java.awt.AlphaComposite;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * A GIF image decoded into its animation frames. Each frame is composed
 * onto the full logical screen, following the disposal method of the frame
 * before it, so every frame can be drawn on its own.
 */
public class GifFile
{
    /** Shown time of frames that give none (or a very short one), in ms */
    private static final int DEFAULT_DELAY = 100;

    private String name;
    private ArrayList frames = new ArrayList();

    /**
     * Decodes a GIF.
     *
     * @param data the bytes of the GIF file.
     * @param name the file name (for messages).
     * @throws IllegalArgumentException if the data is not a readable GIF.
     */
    public GifFile(byte[] data, String name)
    {
        this.name = name;

        try
        {
            decode(data);
        }
        catch (IOException iox)
        {
            throw new IllegalArgumentException("Unreadable GIF " + name + ": " + iox);
        }

        if (frames.isEmpty())
            throw new IllegalArgumentException("GIF " + name + " has no frames");
    }

    /**
     * The file name given at construction.
     */
    String getName()
    {
        return name;
    }

    /**
     * The decoded frames, in order.
     */
    AnimationFrame[] getFrames()
    {
        return (AnimationFrame[])frames.toArray(new AnimationFrame[frames.size()]);
    }

    private void decode(byte[] data) throws IOException
    {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        Iterator readers = ImageIO.getImageReadersByFormatName("gif");
        if (in == null || !readers.hasNext())
            throw new IOException("no GIF reader");

        ImageReader reader = (ImageReader)readers.next();
        try
        {
            reader.setInput(in, false);

            int width = -1;
            int height = -1;
            Node screen = child(reader.getStreamMetadata() == null ? null
                : reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                "LogicalScreenDescriptor");
            if (screen != null)
            {
                width = intAttr(screen, "logicalScreenWidth", -1);
                height = intAttr(screen, "logicalScreenHeight", -1);
            }

            BufferedImage canvas = null;
            BufferedImage saved = null;
            String disposal = "none";
            int px = 0, py = 0, pw = 0, ph = 0;

            for (int i = 0; ; i++)
            {
                BufferedImage img;
                try
                {
                    img = reader.read(i);
                }
                catch (IndexOutOfBoundsException end)
                {
                    break;
                }

                IIOMetadata meta = reader.getImageMetadata(i);
                Node root = meta.getAsTree("javax_imageio_gif_image_1.0");
                Node desc = child(root, "ImageDescriptor");
                Node ctl = child(root, "GraphicControlExtension");
                int x = intAttr(desc, "imageLeftPosition", 0);
                int y = intAttr(desc, "imageTopPosition", 0);

                if (canvas == null)
                {
                    if (width <= 0 || height <= 0)
                    {
                        width = x + img.getWidth();
                        height = y + img.getHeight();
                    }
                    canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                }

                // Undo the previous frame as its disposal method asks.
                Graphics2D g = canvas.createGraphics();
                if ("restoreToBackgroundColor".equals(disposal))
                {
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(px, py, pw, ph);
                    g.setComposite(AlphaComposite.SrcOver);
                }
                else if ("restoreToPrevious".equals(disposal) && saved != null)
                {
                    canvas.setData(saved.getRaster());
                }

                disposal = (ctl == null) ? "none" : attr(ctl, "disposalMethod", "none");
                if ("restoreToPrevious".equals(disposal))
                {
                    saved = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                    saved.setData(canvas.getRaster());
                }
                px = x;
                py = y;
                pw = img.getWidth();
                ph = img.getHeight();

                g.drawImage(img, x, y, null);
                g.dispose();

                BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                frame.setData(canvas.getRaster());

                // The delay is given in hundredths of a second.
                int delay = (ctl == null) ? 0 : intAttr(ctl, "delayTime", 0) * 10;
                if (delay < 20)
                    delay = DEFAULT_DELAY;
                frames.add(new AnimationFrame(frame, delay));
            }
        }
        finally
        {
            reader.dispose();
            in.close();
        }
    }

    private static Node child(Node parent, String name)
    {
        if (parent == null)
            return null;

        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (name.equals(n.getNodeName()))
                return n;
        }
        return null;
    }

    private static String attr(Node node, String name, String dft)
    {
        if (node == null || node.getAttributes() == null)
            return dft;

        Node a = node.getAttributes().getNamedItem(name);
        return (a == null) ? dft : a.getNodeValue();
    }

    private static int intAttr(Node node, String name, int dft)
    {
        try
        {
            return Integer.parseInt(attr(node, name, "" + dft));
        }
        catch (NumberFormatException nfx)
        {
            return dft;
        }
    }
}
