/*
 * Stand-in for Apple's apple.laf.AquaScrollListBorder, the scroll list border of
 * the Aqua look and feel in Apple's Java 1.4-6 for Mac OS X. That Java is not
 * available here; this plain border (a one-pixel line) only lets code that
 * extends it compile and run.
 */
package apple.laf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class AquaScrollListBorder extends AbstractBorder
{
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        g.setColor(isFocused(c) ? Color.darkGray : Color.gray);
        g.drawRect(x, y, width - 1, height - 1);
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        insets.top = insets.left = insets.bottom = insets.right = 1;
        return insets;
    }

    /** Tells whether the border is drawn in its focused state. */
    protected boolean isFocused(Component c)
    {
        return c.hasFocus();
    }
}
