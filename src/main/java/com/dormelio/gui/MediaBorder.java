package com.dormelio.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * The border around a media view: a thin sunken frame in the colors of the
 * current look and feel.
 */
public class MediaBorder extends AbstractBorder
{
    /** Width of the border in pixels. */
    private static final int THICKNESS = 2;

    public Insets getBorderInsets(Component c)
    {
        return new Insets(THICKNESS, THICKNESS, THICKNESS, THICKNESS);
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        insets.top = insets.left = insets.bottom = insets.right = THICKNESS;
        return insets;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Color shadow = UIManager.getColor("controlShadow");
        Color highlight = UIManager.getColor("controlLtHighlight");

        if (shadow == null) {
            shadow = Color.gray;
        }
        if (highlight == null) {
            highlight = Color.white;
        }

        // Shadow on the top and left edges, highlight on the bottom and right.
        g.setColor(shadow);
        g.drawLine(x, y, x + width - 2, y);
        g.drawLine(x, y, x, y + height - 2);
        g.setColor(Color.black);
        g.drawLine(x + 1, y + 1, x + width - 3, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + height - 3);
        g.setColor(highlight);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    }
}
