/*
 * Handles deiconification of a window: it hides the auxiliary GUI, schedules a timed restore of
 * the layout saved on the shared VClass object, clears that saved layout, and invalidates and
 * repaints the main frame and each window it owns.
 */
package com.dormelio.vclass.client;

import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.imps.Imps;
import com.dormelio.util.LightweightTimer;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.RootPaneContainer;

//----------------------------------------------------------------------------------
/**
 * Listens for deiconifications and restores the saved layout, if any.
 *
 */
class VClassDeiconifyListener
    extends WindowAdapter
{
    //----------------------------------------------------------------------------------
    VClassDeiconifyListener(VClass vclass) {
        this.vclass = vclass;
    } // end: VClassDeiconifyListener(VClass)

    //----------------------------------------------------------------------------------
    public void windowDeiconified(WindowEvent e)
    {
        // The delay starts at zero and gains 200 ms before scheduling, so the restore runs 200 ms
        // after this event.
        long delay = 0;
        vclass.auxapi.hideAuxiliary();
        LayoutAPI api = (LayoutAPI)Imps.findBest(LayoutAPI.class);
        // The restore is scheduled only when a layout API exists and the saved layout is non-null,
        // differs from the current layout and is valid.
        if(api != null && vclass.savedLayout != null &&
               !vclass.savedLayout.equals(api.getCurrentLayout()) &&
               api.isLayoutValid(vclass.savedLayout)) {
            String restoreLayout = vclass.savedLayout;
            Runnable layoutAction = new VClassLayoutRestorer(this, api,
                    restoreLayout);
                LightweightTimer timer = new LightweightTimer(
                    (byte)2,
                    layoutAction);
                delay += 200;
                timer.scheduleIn(delay);
        }
        // This is cleared whether or not a restore was scheduled, because the restorer keeps its
        // own copy of the layout.
        vclass.savedLayout = null;
        vclass.mainFrame.getContentPane().invalidate();
        vclass.mainFrame.repaint();
        Window[] ws = vclass.mainFrame.getOwnedWindows();
        // Content panes are invalidated only for windows that are RootPaneContainers, but every
        // owned window is repainted.
        for(int i = 0; i < ws.length; i++) {
            Window w = ws[i];
            if(w instanceof RootPaneContainer) {
                ((RootPaneContainer)w).getContentPane().invalidate();
            }
            w.repaint();
        }
    } // end: windowDeiconified(WindowEvent)

    private final VClass vclass;

} // end: VClassDeiconifyListener
