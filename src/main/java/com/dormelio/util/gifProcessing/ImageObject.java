package com.dormelio.util.gifProcessing;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * An image that can be drawn by an {@link AnimationInstance}: the frames of
 * a GIF, or a single still image.
 */
public class ImageObject
{
    /** Component the media tracker loads still images for */
    private static final Canvas TRACKER_COMPONENT = new Canvas();

    private String name;
    private AnimationFrame[] frames;

    /**
     * An animated (or single frame) GIF.
     *
     * @throws InterruptedException if interrupted while the image loads.
     */
    public ImageObject(GifFile gif, String name) throws InterruptedException
    {
        this.name = name;
        frames = gif.getFrames();
    }

    /**
     * A still image. The call waits until the image has loaded.
     *
     * @throws InterruptedException if interrupted while the image loads.
     */
    public ImageObject(Image img, String name) throws InterruptedException
    {
        this.name = name;

        MediaTracker tracker = new MediaTracker(TRACKER_COMPONENT);
        tracker.addImage(img, 0);
        try
        {
            tracker.waitForID(0);
        }
        finally
        {
            tracker.removeImage(img, 0);
        }

        frames = new AnimationFrame[] { new AnimationFrame(img, 0) };
    }

    /**
     * The number of frames.
     */
    public int getFrameCount()
    {
        AnimationFrame[] f = frames;
        return (f == null) ? 0 : f.length;
    }

    /**
     * Frame <code>index</code> (counted modulo the frame count), or
     * <code>null</code> after a flush.
     */
    AnimationFrame getFrame(int index)
    {
        AnimationFrame[] f = frames;
        if (f == null || f.length == 0)
            return null;
        return f[index % f.length];
    }

    /**
     * The file name given at construction.
     */
    String getName()
    {
        return name;
    }

    /**
     * Releases the frames' image resources. The frames stay usable: they are
     * rebuilt from their source when drawn again.
     */
    public void flush()
    {
        AnimationFrame[] f = frames;
        if (f == null)
            return;

        for (int i = 0; i < f.length; i++)
        {
            f[i].getImage().flush();
        }
    }
}
