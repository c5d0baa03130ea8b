package com.dormelio.vclass.client.layout;

import com.dormelio.util.Debug;
import com.dormelio.vclass.VClassFlags;
import com.dormelio.vclass.client.VClassToolPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Measures the desktop area of the main window (the area between the tool
 * bar and the bottom pane) and applies a {@link VClassLayout} to it. A layout
 * that hides the content area shrinks the window to its interaction panes;
 * the window bounds from before the shrink are kept as the normal bounds.
 */
public class VClassLayoutMgr
{
    /** The main window. */
    private RootPaneContainer main;

    /** Tool bar of the main window. */
    private VClassToolPanel toolBar;

    /** Status bar of the main window, may be null. */
    private JPanel statusBar;

    /** Playback control pane of the main window, may be null. */
    private JPanel playbackPane;

    /** True if the status bar is stacked above the playback pane. */
    private boolean statusStacked;

    /** Desktop rectangle as last measured; null after a resize. */
    private Rectangle desktop = null;

    /** Area given to the content panes by the last layout, or null. */
    private Rectangle content = null;

    /** Window bounds before the window was shrunk to its interaction panes, or null. */
    private Rectangle normalBounds = null;

    /**
     * Creates a layout manager for a main window.
     *
     * @param main the main window
     * @param toolBar the tool bar
     * @param statusBar the status bar, may be null
     * @param playbackPane the playback control pane, may be null
     * @param statusStacked whether the status bar is stacked above the playback pane
     * @param originalBounds the window bounds to restore, or null
     */
    public VClassLayoutMgr(RootPaneContainer main, VClassToolPanel toolBar, JPanel statusBar,
                           JPanel playbackPane, boolean statusStacked, Rectangle originalBounds)
    {
        this.main = main;
        this.toolBar = toolBar;
        this.statusBar = statusBar;
        this.playbackPane = playbackPane;
        this.statusStacked = statusStacked;

        if (originalBounds != null)
            ((Component) main).setBounds(originalBounds);
    }

    /**
     * Returns the desktop rectangle, in desktop coordinates, as measured at the
     * last layout or after the last resize.
     */
    public Rectangle getDesktopRect()
    {
        if (desktop == null)
            desktop = getRawDesktopRect();
        return new Rectangle(desktop);
    }

    /**
     * Measures the desktop rectangle, in desktop coordinates, from the window
     * as it is now.
     */
    public Rectangle getRawDesktopRect()
    {
        Container win = (Container) main;
        Component desk = getDesktopComponent();

        if (desk != null)
        {
            win.validate();
            return new Rectangle(0, 0, desk.getWidth(), desk.getHeight());
        }

        // Without a desktop component, estimate it from the window and the bars around it.
        Insets ins = win.getInsets();
        int w = win.getWidth() - ins.left - ins.right;
        int h = win.getHeight() - ins.top - ins.bottom;
        JMenuBar mb = main.getRootPane().getJMenuBar();
        if (mb != null)
            h -= mb.getPreferredSize().height;
        Dimension tb = toolBar.getPreferredSize();
        if (toolBar.getOrientation() == SwingConstants.HORIZONTAL)
            h -= tb.height;
        else
            w -= tb.width;
        int status = (statusBar != null) ? statusBar.getPreferredSize().height : 0;
        int playback = (playbackPane != null) ? playbackPane.getPreferredSize().height : 0;
        h -= statusStacked ? status + playback : Math.max(status, playback);
        return new Rectangle(0, 0, Math.max(w, 0), Math.max(h, 0));
    }

    /**
     * Returns the area given to the content panes by the last layout, or the
     * desktop rectangle before the first layout.
     */
    public Rectangle getContentRect()
    {
        if (content == null)
            return getDesktopRect();
        return new Rectangle(content);
    }

    /**
     * Returns the normal bounds of the window: the bounds from before it was
     * shrunk to its interaction panes, or else its current bounds.
     */
    public Rectangle getWindowBounds()
    {
        if (normalBounds != null)
            return new Rectangle(normalBounds);
        return ((Component) main).getBounds();
    }

    /**
     * Tells the manager that the window changed size; the desktop is measured
     * again when next asked for.
     */
    public void resized()
    {
        desktop = null;
    }

    /**
     * Lays out the desktop with the given layout.
     *
     * @param layout the layout to apply
     */
    public void execute(VClassLayout layout)
    {
        Component win = (Component) main;
        Rectangle desk = getRawDesktopRect();
        Point origin = new Point(0, 0);
        Component deskComp = getDesktopComponent();
        if (deskComp != null)
            SwingUtilities.convertPointToScreen(origin, deskComp);

        Rectangle region = layout.execute(origin, desk, new Point(0, 0));
        content = layout.getContentArea();
        desktop = desk;

        if (layout.getHideContentArea() && (region != null))
        {
            // Shrink the window so that its desktop holds just the interaction panes.
            Rectangle b = win.getBounds();
            int w = b.width - desk.width + region.width;
            int h = b.height - desk.height + region.height;
            if (normalBounds == null)
                normalBounds = b;
            if ((w != b.width) || (h != b.height))
            {
                if (VClassFlags.LAYOUT.show())
                    Debug.message(this, "execute", "Fitting window to " + region);
                win.setSize(w, h);
                desktop = new Rectangle(0, 0, region.width, region.height);
            }
        }
        else if (normalBounds != null)
        {
            win.setBounds(normalBounds);
            normalBounds = null;
            desktop = null;
        }
    }

    /**
     * Returns the component in the center of the main window's content pane,
     * which holds the module windows.
     */
    private Component getDesktopComponent()
    {
        Container cont = main.getContentPane();
        LayoutManager lm = cont.getLayout();
        if (lm instanceof BorderLayout)
            return ((BorderLayout) lm).getLayoutComponent(BorderLayout.CENTER);
        return null;
    }
}
