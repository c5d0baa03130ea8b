package com.dormelio.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * A border with a title bar: an icon and a title drawn above an inner
 * border.  The title bar can be highlighted with a halo (used to mark the
 * module being presented).
 */
public class LabeledBorder extends AbstractBorder
{
    private static final int GAP = 4;

    private Icon icon;
    private String title;
    private Border border = BorderFactory.createEtchedBorder();
    private Color titleColor = UIManager.getColor("Label.foreground");
    private boolean haloShown = false;

    /**
     * @param icon the icon of the title bar, or null
     * @param title the title, or null
     */
    public LabeledBorder(Icon icon, String title)
    {
        this.icon = icon;
        this.title = title;
    }

    public void setIcon(Icon icon)
    {
        this.icon = icon;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * @param border the border drawn below the title bar
     */
    public void setBorder(Border border)
    {
        this.border = border;
    }

    public void setTitleColor(Color color)
    {
        titleColor = color;
    }

    /**
     * @param shown <code>true</code> to highlight the title bar
     */
    public void setHaloShown(boolean shown)
    {
        haloShown = shown;
    }

    public Insets getBorderInsets(Component c)
    {
        return getBorderInsets(c, new Insets(0, 0, 0, 0));
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        Insets in = border.getBorderInsets(c);
        insets.top = in.top + getTitleHeight(c);
        insets.left = in.left;
        insets.bottom = in.bottom;
        insets.right = in.right;
        return insets;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        int th = getTitleHeight(c);
        border.paintBorder(c, g, x, y + th, width, height - th);

        if (haloShown)
        {
            Color sel = UIManager.getColor("textHighlight");
            g.setColor(new Color(sel.getRed(), sel.getGreen(), sel.getBlue(), 96));
            g.fillRoundRect(x, y, width, th, th / 2, th / 2);
        }

        int tx = x + GAP;
        if (icon != null)
        {
            icon.paintIcon(c, g, tx, y + (th - icon.getIconHeight()) / 2);
            tx += icon.getIconWidth() + GAP;
        }
        if (title != null)
        {
            Font f = getFont(c);
            FontMetrics fm = c.getFontMetrics(f);
            g.setFont(f);
            g.setColor(titleColor);
            g.drawString(title, tx, y + (th - fm.getHeight()) / 2 + fm.getAscent());
        }
    }

    private int getTitleHeight(Component c)
    {
        int h = c.getFontMetrics(getFont(c)).getHeight();
        if (icon != null)
            h = Math.max(h, icon.getIconHeight());
        return h + GAP;
    }

    private static Font getFont(Component c)
    {
        Font f = c.getFont();
        return f != null ? f : UIManager.getFont("Label.font");
    }
}
