package com.dormelio.gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JViewport;
import javax.swing.Timer;

/**
 * Shows a component in the space it is given; when the component is wider
 * than that space, it is scrolled sideways step by step, like a marquee, and
 * starts again from its left edge after reaching its right edge.
 */
public class MarqueeScroller extends JViewport
{
    private static final int STEP = 4;

    private Timer timer;

    /**
     * @param view the component to show
     * @param interval the time between two scroll steps, in milliseconds
     */
    public MarqueeScroller(Component view, int interval)
    {
        setView(view);
        timer = new Timer(interval, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                step();
            }
        });
    }

    public void addNotify()
    {
        super.addNotify();
        timer.start();
    }

    public void removeNotify()
    {
        timer.stop();
        super.removeNotify();
    }

    private void step()
    {
        Component view = getView();
        if (view == null)
            return;
        int extra = view.getPreferredSize().width - getWidth();
        int x = getViewPosition().x + STEP;
        if (extra <= 0 || x > extra)
            x = 0;
        if (x != getViewPosition().x)
            setViewPosition(new Point(x, 0));
    }
}
