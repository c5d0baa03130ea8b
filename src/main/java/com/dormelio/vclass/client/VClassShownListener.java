package com.dormelio.vclass.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

//----------------------------------------------------------------------------------
/**
 * Hides the auxiliary GUI whenever the listened-to component is shown.
 *
 */
class VClassShownListener
    extends ComponentAdapter
{
    //----------------------------------------------------------------------------------
    VClassShownListener(VClass vclass) {
        this.vclass = vclass;
    } // end: VClassShownListener(VClass)

    //----------------------------------------------------------------------------------
    public void componentShown(ComponentEvent e) {
        // This runs on every show, so the auxiliary GUI is hidden each time the component becomes
        // visible, as the deiconify listener also does.
        vclass.auxapi.hideAuxiliary();
    } // end: componentShown(ComponentEvent)

    private final VClass vclass;

} // end: VClassShownListener
