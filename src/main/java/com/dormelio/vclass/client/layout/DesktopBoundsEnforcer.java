package com.dormelio.vclass.client.layout;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * This class makes sure all internal frames stay within the confines of the
 * desktop area so that they can be grabbed to move around.
 */
public class DesktopBoundsEnforcer extends ComponentAdapter
{
    private int minimumY = 0;
    private VClassLayoutMgr layoutMgr;

    /***************************************************************************
     * Constructs an instance of the component enforcer.
     * @param layout the layout manager that supplies the desktop bounds
     */
    public DesktopBoundsEnforcer(VClassLayoutMgr layout)
    {
        super();

        layoutMgr = layout;
    }

    public void componentMoved(ComponentEvent event)
    {
        keepPartOfComponentVisible(event.getComponent());
    }

    public void componentResized(ComponentEvent event)
    {
        keepPartOfComponentVisible(event.getComponent());
    }

    public void componentShown(ComponentEvent event)
    {
        keepPartOfComponentVisible(event.getComponent());
    }

    private void keepPartOfComponentVisible(Component c)
    {
        Rectangle desktopRect = layoutMgr.getDesktopRect();
        Point leftCornerPoint =
            calcPointToKeepPartVisible(desktopRect, c.getBounds());

        // Move only when the clamped point differs. setLocation fires componentMoved, which comes
        // back here, and that second pass stops because the point is already in range.
        if (!c.getLocation().equals(leftCornerPoint))
        {
            c.setLocation(leftCornerPoint);
        }
    }

    private Point calcPointToKeepPartVisible(Rectangle desktop, Rectangle frame)
    {
        Point p = new Point(frame.x, frame.y);
        // At least 32 pixels of the frame's width stay on the desktop. With a desktop 800 wide and
        // a frame 200 wide, x stays within -168..768.
        p.x = Math.min(desktop.width - 32, p.x);
        p.x = Math.max(32 - frame.width, p.x);
        // The desktop height counts as at least 300, so on a desktop 200 high y can still reach
        // 272. The top never goes above minimumY.
        p.y = Math.min(Math.max(300, desktop.height) - 28, p.y);
        p.y = Math.max(this.minimumY, p.y);
        return p;
    }
}
