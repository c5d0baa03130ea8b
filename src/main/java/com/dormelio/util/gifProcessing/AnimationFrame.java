package com.dormelio.util.gifProcessing;

import java.awt.Image;

/**
 * One frame of an animation: a full-size image and how long it is shown.
 */
public class AnimationFrame
{
    private Image image;
    private int delay;

    /**
     * @param image the complete image of the frame.
     * @param delay milliseconds the frame is shown.
     */
    AnimationFrame(Image image, int delay)
    {
        this.image = image;
        this.delay = delay;
    }

    /**
     * The complete image of the frame.
     */
    public Image getImage()
    {
        return image;
    }

    /**
     * Milliseconds the frame is shown before the next one.
     */
    int getDelay()
    {
        return delay;
    }
}
