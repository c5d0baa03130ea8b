/*
 * Builds a color theme from the defaults of the platform's system look and feel. The constructor
 * loads and initializes that look and feel and, when THEMES debugging is on, logs its defaults
 * sorted by key. It then copies button, menu and text area colors into the inherited primary and
 * secondary arrays and into its own fields. A failure during the lookup becomes a
 * RuntimeException, so no theme object is produced in that case. The getters return the stored
 * colors, and several of them share one value.
 */
package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.StringComparator;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * The parts that make up a shared theme for components under the
 * native Look And Feel.
 */
public class NativeTheme extends PlatformTheme
{
    /**
     * Set only in the constructor from named system look and feel defaults, and returned unchanged
     * by the getters below.
     */
    ColorUIResource txt;
    ColorUIResource hiTxt;
    ColorUIResource menuFG;
    ColorUIResource winBG;
    ColorUIResource winFG;
    ColorUIResource txtHighlight;

    public NativeTheme()
    {
        UIDefaults defaults = null;

        // Trigger any static initialization in the UIManager before
        // reading the defaults of the system look and feel.
        try
        {
            UIManager.getLookAndFeel();
            String sysName = UIManager.getSystemLookAndFeelClassName();
            // The system look and feel is created by class name but never installed, so the look
            // and feel that UIManager currently uses is left as it is.
            Class sysClass = Class.forName(sysName);
            LookAndFeel system = (LookAndFeel)sysClass.newInstance();

            system.initialize();
            defaults = system.getDefaults();

            // Dump the defaults for the look and feel if requested.
            if (PlatformDebug.THEMES.show())
            {
                // The TreeMap gives the dump a stable key order. Entries gathered in a retried
                // pass land in the same map, and a later pass replaces earlier values.
                TreeMap sorted = new TreeMap(new StringComparator(false));

                boolean done = false;
                while (!done)
                {
                    String key = null;

                    try
                    {
                        for (Enumeration i = defaults.keys(); i.hasMoreElements(); )
                        {
                            key = (String)i.nextElement();
                            Object value = defaults.get(key);

                            sorted.put(key, value);
                        }

                        // This is reached only after a full pass over the keys finishes without
                        // throwing.
                        done = true;
                    }

                    // A key whose value cannot be read is recorded as null
                    // and the scan starts over.
                    catch (Throwable t)
                    {
                        sorted.put(key, null);
                    }
                }

                Debug.message("Look and feel defaults:");
                for (Iterator i = sorted.keySet().iterator(); i.hasNext(); )
                {
                    String key = (String)i.next();
                    Object val = sorted.get(key);

                    if (val == null)
                        Debug.message("  " + key + " = null");
                    else
                        Debug.message("  " + key + " = " + val);
                }

                Debug.message("");
            }
        }

        catch (Throwable t)
        {
            if (PlatformDebug.THEMES.show())
                Debug.exception(this, "<init>", t, true);

            // Every failure, including one from the debug dump, is rethrown with no message or
            // cause, so the details appear only when THEMES debugging is on.
            throw new RuntimeException();
        }

        // Secondary colors run from index 3, the button background, down to index 0, which is one
        // darker() step below the button's dark shadow.
        secondary[3] = new ColorUIResource(defaults.getColor("Button.background"));
        secondary[2] = new ColorUIResource(defaults.getColor("Button.shadow"));
        secondary[1] = new ColorUIResource(defaults.getColor("Button.darkShadow"));
        secondary[0] = new ColorUIResource(secondary[1].darker());

        // Primary colors start at index 3 from the menu selection background, and each lower index
        // is darker() of the one above it, so index 0 is three darker() steps away.
        primary[3] = new ColorUIResource(defaults.getColor("MenuItem.selectionBackground"));
        primary[2] = new ColorUIResource(primary[3].darker());
        primary[1] = new ColorUIResource(primary[2].darker());
        primary[0] = new ColorUIResource(primary[1].darker());

        txt = new ColorUIResource(defaults.getColor("Button.foreground"));
        hiTxt = new ColorUIResource(defaults.getColor("TextArea.selectionForeground"));
        menuFG = new ColorUIResource(defaults.getColor("Menu.foreground"));
        // Window background and user text take the text area colors, which are the colors of
        // editable text.
        winBG = new ColorUIResource(defaults.getColor("TextArea.background"));
        winFG = new ColorUIResource(defaults.getColor("TextArea.foreground"));
        txtHighlight = new ColorUIResource(defaults.getColor("TextArea.selectionBackground"));

        // Must find all these colors
        if (txt == null || hiTxt == null || menuFG == null || winBG == null || winFG == null)
            throw new RuntimeException();

        // Must find all the primary and secondary colors too.
        for (int ix = 0; ix < 4; ix++)
        {
            // All four slots of both arrays are checked, so each of indexes 0 to 3 must have been
            // filled above.
            if (primary[ix] == null || secondary[ix] == null)
                throw new RuntimeException();
        }
    }

    public ColorUIResource getMenuSelectedForeground()
    {
        return hiTxt;
    }

    public ColorUIResource getMenuForeground()
    {
        return menuFG;
    }

    public ColorUIResource getSystemTextColor()
    {
        return txt;
    }

    /**
     * Control text shares the button foreground with getSystemTextColor.
     */
    public ColorUIResource getControlTextColor()
    {
        return txt;
    }

    public ColorUIResource getWindowBackground()
    {
        return winBG;
    }

    public ColorUIResource getUserTextColor()
    {
        return winFG;
    }

    public ColorUIResource getHighlightedTextColor()
    {
        // Same color as getMenuSelectedForeground: the text area selection foreground.
        return hiTxt;
    }

    public ColorUIResource getTextHighlightColor()
    {
        return txtHighlight;
    }
}
