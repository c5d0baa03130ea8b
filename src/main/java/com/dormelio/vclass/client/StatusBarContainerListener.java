package com.dormelio.vclass.client;

import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

//----------------------------------------------------------------------------------
/*
 * Revalidates the StatusBar's scroller when components are added to or removed
 * from its panel.
 *
 */
class StatusBarContainerListener
    implements ContainerListener
{
    //----------------------------------------------------------------------------------
    StatusBarContainerListener(VClass.StatusBar bar) {
            statusBar = bar;
    } // end: StatusBarContainerListener(VClass.StatusBar)

    //----------------------------------------------------------------------------------
    public void componentAdded(ContainerEvent ev) {
        // The scroller is revalidated, not only the panel, so it lays out again whenever the
        // panel's content changes.
        statusBar.statusScroller.revalidate();
    } // end: componentAdded(ContainerEvent)

    //----------------------------------------------------------------------------------
    public void componentRemoved(ContainerEvent ev) {
        // Removals need the same relayout as additions.
        statusBar.statusScroller.revalidate();
    } // end: componentRemoved(ContainerEvent)

    private final VClass.StatusBar statusBar;

} // end: StatusBarContainerListener
