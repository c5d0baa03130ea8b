package com.dormelio.vclass.client.layout;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JRootPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Non-modal dialog that keeps its offset from the main frame when either moves.
 */
class MultimediaFrame extends CDialog
{
    /** whether to position this dialog relative to the main frame */
    private boolean autoPosition = true;

    /** relative offset of the dialog from the main frame */
    private int dx = 0, dy = 0;

    /** previous location of this dialog */
    private Point prevPos = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

    /** main frame */
    Frame parent = null;

    /** guard against recursion while repositioning */
    private boolean recursive = false;

    /** positions set by auto-positioning, newest first */
    LinkedList positions = new LinkedList();

    /** used to delay updating of frame's position */
    LightweightTimer posTimer = null;

    /** used to delay updating 'offsets' to the parent frame */
    LightweightTimer offTimer = null;

    //flag to indicate whether we've enabled client-side decoration on this frame
    private boolean clientDecorations = false;

    /** client-side decoration related fields */
    private Method setDecorationStyleMethod = null;
    /**
     * These hold the JRootPane FRAME and NONE constants, read by reflection in
     * useClientDecorations.
     */
    private Object plafDecorationStyle = null;
    private Object selfDecorationStyle = null;

    /**
     * Multimedia Frame constructor.
     * @param owner main frame (parent)
     * @param title title of this frame
     */
    public MultimediaFrame(Frame owner, String title)
    {
        // false makes the dialog non-modal.
        super(owner, title, false);
        parent = owner;

        //initialize timers
        posTimer = new LightweightTimer((byte) 2,
            new Runnable() { public void run() { updatePosition(); } } );
        offTimer = new LightweightTimer((byte) 2,
            new Runnable() { public void run() { updateOffsets(); } });

        // add a component listener to trigger frame updates
        ComponentListener l = new ComponentAdapter()
        {
            public void componentMoved(ComponentEvent e)
            {
                if (parent == null)
                    return;

                if (!isShowing())
                    return;

                // One listener is registered on both the main frame and this dialog, so the source
                // decides which kind of move this is.
                Component c = e.getComponent();
                if (c == parent)
                {
                    // The position is also refreshed 250 ms later, so the dialog follows where the
                    // main frame settles after a burst of moves.
                    updatePosition(); //up-to-date
                    posTimer.scheduleIn(250);
                }
                else if (c == MultimediaFrame.this)
                {
                    // The offset is also recorded again 250 ms later, after the dialog has
                    // settled.
                    updateOffsets();
                    offTimer.scheduleIn(250);
                }
            }

            public void componentShown(ComponentEvent e)
            {
                Component c = e.getComponent();
                if (c == parent)
                {
                    updateOffsets();
                }
                else if (c == MultimediaFrame.this)
                {
                    updatePosition();
                }
            }

            public void componentHidden(ComponentEvent e)
            {
                Component c = e.getComponent();
                if (c == parent)
                {
                    // Pending work for a hidden window is dropped.
                    offTimer.cancel();
                }
                else if (c == MultimediaFrame.this)
                {
                    posTimer.cancel();
                    // Self-made positions are cleared, so a stale entry cannot hide a later user
                    // move to the same point.
                    positions.clear();
                }
            }
        };
        owner.addComponentListener(l);
        addComponentListener(l);
    }

    /***************************************************************************
     * Turns automatic positioning relative to the main frame on or off.
     *
     * @param enable true to follow the main frame
     **************************************************************************/
    public void enableAutoPositioning(boolean enable)
    {
        autoPosition = enable;
    }

    /**
     * overriding hide, otherwise, posTimer keeps running
     */
    public void hide()
    {
        // Both timers are cancelled before hiding, so neither runs against a hidden dialog.
        posTimer.cancel();
        offTimer.cancel();
        super.hide();
    }

    /**
     * keep track where the dialog's position, necessary for updatePosition()
     */
    public void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);

        // The move made by updatePosition may come back through here. It must not be recorded as a
        // new offset.
        if (recursive)
            return;

        if (parent == null)
            return;

        // Only placement done before the dialog is shown is recorded here. Moves while it is
        // showing reach updateOffsets through the listener.
        if (isShowing())
            return;

        Point pOrigin = null;
        // getLocationOnScreen throws when the main frame is not showing, so its plain location is
        // used then.
        if (parent.isShowing())
            pOrigin = parent.getLocationOnScreen();
        else
            pOrigin = parent.getLocation();

        updateOffsets(pOrigin, new Point(x, y));
    }

    /**
     * Switches to look-and-feel window decorations when they are supported.
     */
    private void useClientDecorations()
    {
        if (!Platform.checkJREVersion("1.4+"))
            return;

        Method checker = null;
        try
        {
            //check PLAF.getSupportsWindowDecorations()
            Class<?>[] emptySig = new Class[] {};
            Object[] emptyArgs = new Object[] {};

            LookAndFeel laf = UIManager.getLookAndFeel();
            checker = laf.getClass().getMethod("getSupportsWindowDecorations",
                emptySig);

            Boolean decorAvail = (Boolean)(checker.invoke(laf, emptyArgs));
            if (!decorAvail.booleanValue())
                return;

            //stash some style-related refs and setup this frame for client-side
            // decoration.  this should be allowable but still put it in a
            // try-catch.
            setDecorationStyleMethod = JRootPane.class.
                getMethod("setWindowDecorationStyle", new Class<?>[]
                    { int.class });

            Field styleFld = JRootPane.class.getField("FRAME");
            plafDecorationStyle = styleFld.get(null);

            styleFld = JRootPane.class.getField("NONE");
            selfDecorationStyle = styleFld.get(null);

            // This only works while the dialog is not yet displayable. If anything in this block
            // fails, the catch restores decorations and clientDecorations stays false.
            setUndecorated(true);
            setDecorationStyle(plafDecorationStyle);
            clientDecorations = true;
        }
        catch (Throwable t)
        {
            //clean up a wee bit, where we can, if something bad happened
            try
            {
                setUndecorated(false);
            }
            catch(Throwable t1)
            {
            }
        }
    }

    /**
     * Applies the given window decoration style to the root pane.
     */
    private boolean setDecorationStyle(Object style)
    {
        // Returns false when the method was never found, or when invoking it fails.
        if (setDecorationStyleMethod == null)
            return false;

        //wrap this for any wackiness
        try
        {
            //decoration style is one of the style constants on JRootPane
            setDecorationStyleMethod.invoke(getRootPane(), style);
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Update 'offset' values between main frame and this dialog
     */
    final void updateOffsets()
    {
        if (recursive)
            return;

        if (parent == null)
            return;

        if (!isShowing())
            return;

        // Both windows must be showing, because getLocationOnScreen throws otherwise.
        if (!parent.isShowing())
            return;

        updateOffsets(parent.getLocationOnScreen(), getLocationOnScreen());
    }

    /**
     * Records the offset of this dialog from the main frame, unless the move
     * was one made by updatePosition.
     */
    private void updateOffsets(Point pOrigin, Point mOrigin)
    {
        Debug.lockEnter(this,"updateOffsets", "MMFrame", this);
        synchronized (this)
        {
            // The same point as last time means nothing moved, so the offset stays as it is.
            if (mOrigin.equals(prevPos))
            {
                Debug.lockLeave(this,"updateOffsets", "MMFrame", this);
                return;
            }

            prevPos.setLocation(mOrigin);

            // lastIndexOf finds the oldest matching entry, so newer self-made positions remain
            // pending.
            int pos = positions.lastIndexOf(mOrigin);
            if (pos >= 0)
            {
                // this move was made by updatePosition; drop it and older ones
                ListIterator it = positions.listIterator(pos);
                while (it.hasNext())
                {
                    it.next();
                    it.remove();
                }
                Debug.lockLeave(this,"updateOffsets", "MMFrame", this);
                return;
            }

            // Main frame at (100,50) and dialog at (700,80) give dx=600, dy=30.
            dx = mOrigin.x - pOrigin.x;
            dy = mOrigin.y - pOrigin.y;
        }
        Debug.lockLeave(this,"updateOffsets", "MMFrame", this);
    }

    /**
     * Moves this dialog to keep its offset from the main frame, leaving part
     * of it on the desktop.
     */
    final void updatePosition()
    {
        if (!autoPosition) return;
        if (recursive) return;
        if (parent == null) return;
        if (!isShowing()) return;
        if (!parent.isShowing()) return;

        Debug.lockEnter(this,"updatePosition", "MMFrame", this);
        synchronized (this)
        {
            Point p = parent.getLocationOnScreen();

            Dimension siz = getSize();

            p.translate(dx, dy);

            Rectangle dt = Compatibility.getDesktopBounds();
            // At least 24 pixels stay on the desktop on each side. On a desktop of (0,0,1280,1024)
            // with a dialog 300 wide, x=1270 becomes 1256 and x=-290 becomes -276.
            if (p.x + 24 > dt.x + dt.width)
                p.x = dt.x + dt.width - 24;
            if (p.x + siz.width - 24 < dt.x)
                p.x = dt.x - siz.width + 24;
            if (p.y + 24 > dt.y + dt.height)
                p.y = dt.y + dt.height - 24;
            if (p.y + siz.height - 24 < dt.y)
                p.y = dt.y - siz.height + 24;

            if (!p.equals(getLocationOnScreen()))
            {
                // The point is recorded before moving, so the componentMoved this move causes is
                // recognised in updateOffsets and the offset is kept.
                positions.add(0, p);

                try
                {
                    recursive = true; //prevent infinite setBounds recursion!!
                    super.setLocation(p);
                }
                finally
                {
                    recursive = false;
                }
            }
        }
        Debug.lockLeave(this,"updatePosition", "MMFrame", this);
    }
}
