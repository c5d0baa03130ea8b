package com.dormelio.gui;

import com.dormelio.platform.Platform;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * A mouse listener that shows a popup menu on the platform's popup gesture,
 * and optionally also when a given mouse button is pressed.  Subclasses can
 * choose where the menu opens ({@link #determineInitialPosition}) and fill
 * or veto it ({@link #prepareToShow}).
 */
public class PopupGestureHandler extends MouseAdapter
{
    private JPopupMenu popup;
    /** A mouse button (MouseEvent.BUTTON1...) whose press also opens the menu, or 0. */
    private int button;
    private boolean popupTriggered = false;

    /**
     * Shows the menu on the platform popup gesture only.
     *
     * @param popup the menu to show
     */
    public PopupGestureHandler(JPopupMenu popup)
    {
        this(popup, 0);
    }

    /**
     * Shows the menu on the platform popup gesture and on a press of the given
     * mouse button.
     *
     * @param popup the menu to show
     * @param button a mouse button number such as MouseEvent.BUTTON1, or 0
     */
    public PopupGestureHandler(JPopupMenu popup, int button)
    {
        this.popup = popup;
        this.button = button;
    }

    public void mousePressed(MouseEvent e)
    {
        // A new gesture starts with the press.
        popupTriggered = false;
        checkPopup(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        checkPopup(e);
    }

    /**
     * Tells whether the current gesture (from the last press) opened the menu.
     *
     * @return <code>true</code> if the menu was shown for this gesture
     */
    public boolean wasPopupTriggered()
    {
        return popupTriggered;
    }

    /**
     * Gives the point, in the coordinates of <code>c</code>, where the menu
     * opens.  The default is the mouse position.
     *
     * @param me the triggering event
     * @param c the component the event came from
     * @return the menu position
     */
    protected Point determineInitialPosition(MouseEvent me, Component c)
    {
        return me.getPoint();
    }

    /**
     * Called before the menu shows.  The default lets it show.
     *
     * @param me the triggering event
     * @return <code>false</code> to keep the menu from showing
     */
    protected boolean prepareToShow(MouseEvent me)
    {
        return true;
    }

    private void checkPopup(MouseEvent e)
    {
        if (popupTriggered || popup.isVisible())
            return;
        boolean trigger = Platform.isPopupTrigger(e) ||
            (button != 0 && e.getID() == MouseEvent.MOUSE_PRESSED && e.getButton() == button);
        if (!trigger || !prepareToShow(e))
            return;

        popupTriggered = true;
        Component c = e.getComponent();
        Point pt = determineInitialPosition(e, c);
        popup.show(c, pt.x, pt.y);
    }
}
