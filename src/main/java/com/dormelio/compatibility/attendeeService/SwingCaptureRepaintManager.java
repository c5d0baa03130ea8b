package com.dormelio.compatibility.attendeeService;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * A SwingCaptureRepaintManager extends Swing's RepaintManager base class to
 * provide the ability to collect information about when and where Swing asks
 * for repaints. This action is modulated by the static state found in the
 * AttendeeService class.
 */
public class SwingCaptureRepaintManager extends RepaintManager
{
    /**
     * Created on the first call to getRepaintManager() and reused after that.
     */
    private static SwingCaptureRepaintManager myRepaintManager;
    private static ComponentRepaintManager componentRepaintManager = 
        ComponentRepaintManager.getInstance();

    private JRootPane oldRootPane;

    /** Installs this manager as the current RepaintManager while capturing.
     */
    private SwingCaptureRepaintManager()
    {
        // Installation happens only here, once. If capturing starts after the first
        // getRepaintManager() call, this manager is never installed.
        if (AttendeeService.isCapturingData())
        {
            RepaintManager.setCurrentManager(this);
        }
    }

    /**
     * Retrieves (or creates) the SwingCaptureRepaintManager. If it hasn't
     * already been created, this creates it, which installs it as the current
     * RepaintManager when data is being captured.
     */
    public static SwingCaptureRepaintManager getRepaintManager()
    {
        if (myRepaintManager == null)
        {
            myRepaintManager = new SwingCaptureRepaintManager();
        }

        return myRepaintManager;
    }

    /**
     * Initiates painting on all dirty regions that Swing has collected. If
     * data is being captured and echoed then we pass this call onto the parent
     * class. Otherwise we only pass it on if data is not being captured.
     */
    @Override
    public void paintDirtyRegions()
    {
        // The test reduces to one rule: paint unless capturing is on and echoing is off.
        if ((AttendeeService.isCapturingData() && AttendeeService.isEchoingData()) ||
            (!AttendeeService.isCapturingData()))
        {
            super.paintDirtyRegions();
        }
    }

    /**
     * Adds a dirty region as usual and, while capturing, also forwards it to
     * the ComponentRepaintManager. Forwarding always happens on the event
     * dispatch thread.
     */
    @Override
    public void addDirtyRegion(final JComponent c, final int x, final int y, 
        final int width, final int height)
    {
        // Swing's own dirty-region bookkeeping always runs, whether or not capture is on.
        super.addDirtyRegion(c, x, y, width, height);

        if (AttendeeService.isCapturingData())
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                componentRepaintManager.addDirtyRegion(c, x, y, width, height);
            }
            else
            {
                // The parameters are final so this Runnable can capture them. Off the event
                // thread, forwarding runs later, after the call has returned.
                Runnable dispatch = new Runnable()
                {
                    public void run()
                    {
                        componentRepaintManager.addDirtyRegion(c, x, y, width, height);
                    }
                };
            
                SwingUtilities.invokeLater(dispatch); 
            }
        }
    }
}
