package com.dormelio.compatibility;

import java.awt.Color;

/**
 * Colour helpers.
 */
public class CompatibleColor
{
    /** Don't allow instances of this class to be created. */
    private CompatibleColor()
    {
    }

    /**
     * The colour <code>c</code> with the given opacity.
     *
     * @param c the colour.
     * @param alpha opacity, 0 (transparent) to 255 (opaque).
     */
    public static Color makeColor(Color c, int alpha)
    {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }
}
