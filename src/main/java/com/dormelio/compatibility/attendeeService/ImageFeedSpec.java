package com.dormelio.compatibility.attendeeService;

import java.awt.Dimension;

/**
 * The output size and encoding that an -imagesize argument gives one image feed.
 */
class ImageFeedSpec
{
    private String feedName;
    private Dimension size;
    /**
     * 0 = lossy, 1 = lossless.
     */
    private byte encoding;

    public ImageFeedSpec(String feedName, int width, int height, byte encoding)
    {
        this.feedName = feedName;
        this.size = new Dimension(width, height);
        this.encoding = encoding;
    }

    public Dimension getSize()
    {
        return (new Dimension(size));
    }

    public byte getEncoding()
    {
        return (encoding);
    }

    public String toString()
    {
        return ("ImageFeedSpec: " + feedName + " " + size.width + "x" + size.height + ", encoding " + encoding);
    }
}
