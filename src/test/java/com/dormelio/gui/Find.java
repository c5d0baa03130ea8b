package com.dormelio.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;

/** Test helper: finds components in open windows and waits for conditions. */
public final class Find
{
    private Find()
    {
    }

    /** The first component of the given type under c that matches, or null. */
    public static <T> T in(Component c, Class<T> type, Predicate<T> match)
    {
        if (type.isInstance(c) && match.test(type.cast(c)))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents())
            {
                T t = in(child, type, match);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** The button under c whose text is the given one, or null. */
    public static AbstractButton button(Component c, String text)
    {
        return in(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** The first showing window that holds a matching component, or null. */
    public static <T> T showing(Class<T> type, Predicate<T> match)
    {
        for (Window w : Window.getWindows())
            if (w.isShowing())
            {
                T t = in(w, type, match);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** Waits up to ms milliseconds for the condition; returns whether it held. */
    public static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(50);
        }
        return true;
    }
}
