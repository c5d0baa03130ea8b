package com.dormelio.gui;

import java.awt.LayoutManager;

import javax.swing.JComponent;

/**
 * A container whose children may overlap.  Children are painted from the
 * last to the first, so the child at index 0 is on top.  The layout that
 * places them is set with {@link #setOverlayLayout}.
 */
public class OverlayPane extends JComponent
{
    /**
     * Constructs an empty overlay pane without a layout.
     */
    public OverlayPane()
    {
        super();
    }

    /**
     * Sets the layout that places the overlapping children.
     *
     * @param mgr the layout manager
     */
    public void setOverlayLayout(LayoutManager mgr)
    {
        super.setLayout(mgr);
    }

    /**
     * Children overlap, so Swing must not assume they tile.
     */
    public boolean isOptimizedDrawingEnabled()
    {
        return false;
    }
}
