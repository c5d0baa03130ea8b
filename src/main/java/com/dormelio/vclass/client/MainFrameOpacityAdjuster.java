package com.dormelio.vclass.client;

import com.dormelio.util.Debug;
import com.dormelio.vclass.VClassFlags;

/**
 * Makes the main window fully opaque again shortly after it opens. Some
 * window systems carry the opacity of the mini-controller window over to the
 * main window.
 */
class MainFrameOpacityAdjuster
    extends Thread
{
    /** Time to wait for the window system to finish opening the window. */
    private static final long DELAY = 500;

    private final MainFrame frame;

    public MainFrameOpacityAdjuster(MainFrame frame)
    {
        super("MainFrameOpacityAdjuster");
        this.frame = frame;
        setDaemon(true);
    }

    public void run()
    {
        try
        {
            Thread.sleep(DELAY);
        }
        catch (InterruptedException ex)
        {
            return;
        }

        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                if (frame.getOpacity() < 1.0F)
                {
                    if (VClassFlags.AUXCON.show())
                        Debug.message(frame, "run", "Resetting opacity " + frame.getOpacity());
                    frame.setOpacity(1.0F);
                }
            }
        });
    }
}
