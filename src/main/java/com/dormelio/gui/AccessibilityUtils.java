package com.dormelio.gui;

import java.awt.Component;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;

/**
 * Helpers that give components the names and descriptions assistive
 * technologies read.
 */
public class AccessibilityUtils
{
    private AccessibilityUtils()
    {
    }

    /**
     * Gives the component and the components inside it an accessible name
     * where they have none, taken from their text, icon or tool tip.
     *
     * @param c the component
     */
    public static void initComponent(JComponent c)
    {
        AccessibleContext ac = c.getAccessibleContext();
        if (ac != null && ac.getAccessibleName() == null)
        {
            String name = GuiUtils.getImmutableInfo(c);
            if (name != null)
                ac.setAccessibleName(name);
        }
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof JComponent)
                initComponent((JComponent)children[i]);
        }
    }

    /**
     * Sets the accessible name and description of a component.
     *
     * @param c the component
     * @param info the text that names and describes it
     */
    public static void setAccessibleInfo(JComponent c, String info)
    {
        AccessibleContext ac = c.getAccessibleContext();
        if (ac != null)
        {
            ac.setAccessibleName(info);
            ac.setAccessibleDescription(info);
        }
    }
}
