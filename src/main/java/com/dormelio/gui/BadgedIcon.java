package com.dormelio.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * Paints a badge icon over a base icon.  The icon is as large as the larger
 * of the two; the base is centred and the badge placed by its alignments
 * (SwingConstants LEFT/CENTER/RIGHT and TOP/CENTER/BOTTOM).
 */
public class BadgedIcon implements Icon
{
    private Icon base;
    private Icon badge;
    private int hAlign;
    private int vAlign;

    /**
     * @param base the icon painted first
     * @param badge the icon painted over it
     * @param hAlign the horizontal place of the badge
     * @param vAlign the vertical place of the badge
     */
    public BadgedIcon(Icon base, Icon badge, int hAlign, int vAlign)
    {
        this.base = base;
        this.badge = badge;
        this.hAlign = hAlign;
        this.vAlign = vAlign;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        int w = getIconWidth();
        int h = getIconHeight();
        base.paintIcon(c, g, x + (w - base.getIconWidth()) / 2,
            y + (h - base.getIconHeight()) / 2);
        badge.paintIcon(c, g, x + place(hAlign, w - badge.getIconWidth()),
            y + place(vAlign, h - badge.getIconHeight()));
    }

    private static int place(int align, int room)
    {
        switch (align)
        {
            case SwingConstants.LEFT:
            case SwingConstants.LEADING:
            case SwingConstants.TOP:
                return 0;
            case SwingConstants.RIGHT:
            case SwingConstants.TRAILING:
            case SwingConstants.BOTTOM:
                return room;
            default:
                return room / 2;
        }
    }

    public int getIconWidth()
    {
        return Math.max(base.getIconWidth(), badge.getIconWidth());
    }

    public int getIconHeight()
    {
        return Math.max(base.getIconHeight(), badge.getIconHeight());
    }
}
