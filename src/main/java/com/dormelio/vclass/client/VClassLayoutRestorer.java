package com.dormelio.vclass.client;

import com.dormelio.groupware.imps.LayoutAPI;

//----------------------------------------------------------------------------------
/*
 * Runs the layout restorer that came into play because the VClass window was
 * deiconified.
 *
 */
class VClassLayoutRestorer
    implements Runnable
{
    //----------------------------------------------------------------------------------
    VClassLayoutRestorer(VClassDeiconifyListener vDIListener, LayoutAPI api, String layout)
    {
        this.listener = vDIListener;
        this.api = api;
        this.restoreLayout = layout;
    } // end: VClassLayoutRestorer(VClassDeiconifyListener, LayoutAPI, String)

    //----------------------------------------------------------------------------------
    public void run()
    {
        // This runs from the deiconify timer and applies the layout captured when it was
        // scheduled. The saved layout field has been cleared by then.
        api.applyLayout(restoreLayout);
    } // end: run()

    private final LayoutAPI api;
    private final String restoreLayout;
    private final VClassDeiconifyListener listener;

} // end: VClassLayoutRestorer
