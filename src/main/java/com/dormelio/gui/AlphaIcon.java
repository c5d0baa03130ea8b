package com.dormelio.gui;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Paints another icon with a given opacity (0 is invisible, 1 is opaque).
 */
public class AlphaIcon implements Icon
{
    private Icon icon;
    private float alpha;

    /**
     * @param icon the icon to paint
     * @param alpha its opacity, from 0 to 1
     */
    public AlphaIcon(Icon icon, float alpha)
    {
        this.icon = icon;
        this.alpha = alpha;
    }

    public void setAlpha(float alpha)
    {
        this.alpha = alpha;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
            Math.max(0.0F, Math.min(1.0F, alpha))));
        icon.paintIcon(c, g2, x, y);
        g2.dispose();
    }

    public int getIconWidth()
    {
        return icon.getIconWidth();
    }

    public int getIconHeight()
    {
        return icon.getIconHeight();
    }
}
