package com.dormelio.vclass.client.layout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;

class VClassLayoutController$4
    extends JComponent
    {
    private final VClassLayoutController   controller;

    VClassLayoutController$4(VClassLayoutController controller)
        {
        this.controller = controller;
        }

    public boolean isOptimizedDrawingEnabled()
        {
        // The children overlap, because the last one fills the whole area beneath the others.
        // Swing's optimized drawing assumes they do not overlap.
        return false;
        }

    /**
     * Lays out the children: the last component fills the whole inner
     * area, and the others are placed at their preferred size from the
     * right edge inward, keeping their vertical position within bounds.
     */

    public void doLayout()
        {
        Insets insets = getInsets();
        Dimension dim = getSize();
        int width = dim.width-insets.left-insets.right;
        int height = dim.height-insets.top-insets.bottom;
        Component[] cmp = getComponents();

        // The last component fills the whole inner area.

        if (cmp.length > 0)
            {
            cmp[cmp.length-1].setBounds(insets.left, insets.top,
                width, height);
            cmp[cmp.length-1].invalidate();
            }

        // The remaining components are placed to the right,
        // beginning at the righthand boundary and proceeding
        // inward.

        int x = insets.left+width;

        // Component 0 ends up rightmost. A null entry is skipped and takes no space.
        for (int i=0; i<cmp.length-1; i++)
            {
            if (cmp[i] != null)
                {
                int y = cmp[i].getY();
                Dimension sz = cmp[i].getPreferredSize();

                // The current y is kept but clamped inside the inner area. With inner height 300,
                // top inset 0, y=280 and height 50, y becomes 250. A component taller than the
                // area ends up above insets.top.
                if (y < insets.top)
                    y = insets.top;

                if (y+sz.height > insets.top+height)
                    y = insets.top+height-sz.height;

                x -= sz.width;
                cmp[i].setBounds(x, y, sz.width, sz.height);
                cmp[i].invalidate();
                }
            }
        }
    }
