package com.dormelio.platform;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The Metal theme used by the application. The palette is held in two arrays
 * of four colors each, index 0 the darkest and index 3 the lightest; the
 * Metal getters read them, so a subclass such as <code>NativeTheme</code>
 * changes the theme by filling the arrays. The default palette is the
 * standard Metal one.
 */
public class PlatformTheme extends DefaultMetalTheme
{
    /** Primary colors, darkest first. */
    protected ColorUIResource[] primary = new ColorUIResource[4];

    /** Secondary colors, darkest first. */
    protected ColorUIResource[] secondary = new ColorUIResource[4];

    /**
     * Creates the theme with the standard Metal palette, plus a darkest
     * shade below each of its primary and secondary ranges.
     */
    public PlatformTheme()
    {
        primary[3] = super.getPrimary3();
        primary[2] = super.getPrimary2();
        primary[1] = super.getPrimary1();
        primary[0] = new ColorUIResource(primary[1].darker());

        secondary[3] = super.getSecondary3();
        secondary[2] = super.getSecondary2();
        secondary[1] = super.getSecondary1();
        secondary[0] = new ColorUIResource(secondary[1].darker());
    }

    /**
     * Returns the darkest primary color.
     *
     * @return The primary color at index 0.
     */
    public ColorUIResource getPrimary0()
    {
        return primary[0];
    }

    public ColorUIResource getPrimary1()
    {
        return primary[1];
    }

    protected ColorUIResource getPrimary2()
    {
        return primary[2];
    }

    protected ColorUIResource getPrimary3()
    {
        return primary[3];
    }

    protected ColorUIResource getSecondary1()
    {
        return secondary[1];
    }

    protected ColorUIResource getSecondary2()
    {
        return secondary[2];
    }

    protected ColorUIResource getSecondary3()
    {
        return secondary[3];
    }
}
