package com.dormelio.util.gifProcessing;

import com.dormelio.util.LightweightTimer;

import java.awt.Image;

/**
 * Plays an {@link ImageObject} for one view. The view draws
 * {@link #getAnimationFrame(ImageObject)} and then calls
 * {@link #imageRendered(ImageObject)}; that starts the timer of the shown
 * frame, and when it runs out the next frame becomes current and
 * {@link #animate(int, int, int, int)} asks the view to draw again. Nothing
 * moves while {@link #canAnimate()} is false.
 */
public abstract class AnimationInstance
{
    private ImageObject image;
    /** Index of the current frame */
    private int frameIndex = 0;
    /** When the current frame ends, or 0 while no change is scheduled */
    private long frameEnd = 0;

    private final LightweightTimer timer = new LightweightTimer(new Runnable()
    {
        public void run()
        {
            nextFrame();
        }
    });

    protected AnimationInstance(ImageObject image)
    {
        this.image = image;
    }

    /**
     * Whether the view wants the image to move.
     */
    protected abstract boolean canAnimate();

    /**
     * Asks the view to draw the given area again: a new frame is current.
     */
    protected abstract void animate(int x, int y, int width, int height);

    /**
     * The frame the view shows.
     */
    protected abstract AnimationFrame getFrame();

    /**
     * The current frame of <code>obj</code>.
     */
    public synchronized AnimationFrame getAnimationFrame(ImageObject obj)
    {
        return obj.getFrame(frameIndex);
    }

    /**
     * Tells that the current frame of <code>obj</code> has been drawn, which
     * starts its display time.
     */
    public void imageRendered(ImageObject obj)
    {
        if (obj.getFrameCount() < 2 || !canAnimate())
            return;

        synchronized (this)
        {
            if (frameEnd != 0)
                return;

            AnimationFrame shown = getFrame();
            long delay = (shown == null) ? 100 : shown.getDelay();
            frameEnd = System.currentTimeMillis() + delay;
            timer.scheduleIn(delay);
        }
    }

    /**
     * Milliseconds until the next frame is due; <code>Long.MAX_VALUE</code>
     * while none is scheduled.
     */
    public synchronized long getTimeRemaining()
    {
        if (frameEnd == 0)
            return Long.MAX_VALUE;

        return Math.max(0, frameEnd - System.currentTimeMillis());
    }

    private void nextFrame()
    {
        Image img;

        synchronized (this)
        {
            frameEnd = 0;
            if (image.getFrameCount() == 0)
                return;
            frameIndex = (frameIndex + 1) % image.getFrameCount();
            img = image.getFrame(frameIndex).getImage();
        }

        animate(0, 0, Math.max(0, img.getWidth(null)), Math.max(0, img.getHeight(null)));
    }
}
