/*
 * Runs on a worker thread and takes a new snapshot while the frame is out of the way. First it
 * calls Compatibility.hideWindow on the Swing thread and keeps the Runnable that call returns.
 * Next it retries the image panel refresh, then runs that Runnable on the Swing thread to restore
 * the frame, and finally queues the requested follow-ups.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.util.Debug;
import com.dormelio.util.WorkerThread;

/**
 * Hides the frame, refreshes its snapshot and then restores the frame.
 */
class RefreshThread
    extends WorkerThread
{
    final boolean updateWhenDone;
    final boolean snapWhenDone;
    final SelectFrame frame;

    RefreshThread(SelectFrame frame, String threadName, boolean updateWhenDone, boolean snapWhenDone)
    {
        super(threadName);
        this.frame = frame;
        this.updateWhenDone = updateWhenDone;
        this.snapWhenDone = snapWhenDone;
    }

    public void run()
    {
        // A one-element array lets the anonymous Runnable, which can only capture final locals,
        // pass back the undo action.
        final Runnable[] undo = new Runnable[] {null};
        try
        {
            Debug.swingInvokeAndWait(new Runnable() {
                public void run() {
                    undo[0] = Compatibility.hideWindow(frame);
                }
            });
        }
        catch (InterruptedException ignored) {}
        boolean ok = false;
        // The update clause runs after each pass, so refresh runs at most three times. A sleep
        // comes only before the second and third tries: refresh, sleep, refresh, sleep, refresh.
        for (int ix=0; ix<3 && !ok; ok = frame.imgPanel.refresh(),ix++)
        {
            if (ix > 0)
            {
                Debug.message(this, "run (for SelectFrame.doRefresh)",
                              "Snap retry " + ix);
                // Sleep for a quarter second and then check again.
                try { Thread.sleep(250L); } catch (Throwable t) {}
            }
        }

        if (!ok)
        {
            Debug.message(this, "run (for SelectFrame.doRefresh)", "Failed to acquire snapshot.");
        }
        // The frame is restored whether or not a snapshot was taken. An interrupt while waiting is
        // swallowed.
        try { Debug.swingInvokeAndWait(undo[0]); }
        catch (InterruptedException ignored) {}

        // These are queued without waiting and run after the frame has been restored.
        if (updateWhenDone || snapWhenDone)
        {
            Debug.swingInvokeLater(new Runnable() {
                public void run()
                {
                    if (updateWhenDone)
                    {
                        frame.updateDisplay(true);
                    }
                    if (snapWhenDone)
                    {
                        frame.doSnap();
                    }
                }
            });
        }
    }
}
