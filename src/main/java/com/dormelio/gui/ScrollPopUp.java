/*
 * Shows popup entries as ScrollablePopUpItem buttons stacked in a one-column panel inside a scroll
 * pane that never shows a horizontal bar. Hovering an item calls its setSelected(true), which
 * recolors it and reports to the popup's selected method; that clears the previously highlighted
 * item and scrolls the new one into view. Entries are added as strings with an action listener,
 * while JMenuItems are refused. getPreferredSize sizes the popup from its items, capped at half
 * the screen height.
 */
package com.dormelio.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A JPopupMenu like object that displays its items in a scroll pane.
 */
public class ScrollPopUp extends CPopupMenu
{
    /**
     * The item currently highlighted, or null before any hover and after removeAll.
     */
    private ScrollablePopUpItem lastSelected;

    static final class ScrollablePopUpItem extends JButton
    {
        private final static Color FG_COLOR = UIManager.getColor("MenuItem.foreground");

        private final static Color BG_COLOR = UIManager.getColor("MenuItem.background");

        private final static Color SELECTED_FG_COLOR = UIManager.getColor("MenuItem.selectionForeground");

        private final static Color SELECTED_BG_COLOR = UIManager.getColor("MenuItem.selectionBackground");

        private ScrollPopUp parent;

        ScrollablePopUpItem(ScrollPopUp parent)
        {
            super();
            setUI(BasicButtonUI.createUI(this));
            addMouseListener(createMouseListener());
            // Must be set before any setSelected(true) call, because that path calls
            // parent.selected.
            this.parent = parent;
        }

        private MouseListener createMouseListener()
        {
            return new MouseAdapter()
            {
                public void mouseEntered(MouseEvent e)
                {
                    setSelected(true);
                }

                public void mouseExited(MouseEvent e)
                {
                    setSelected(false);
                }
            };
        }

        /**
         * Only selecting notifies the parent; deselecting just restores the normal menu colors. So
         * parent.selected calling setSelected(false) on the old item cannot loop back.
         */
        public void setSelected(boolean selected)
        {
            super.setSelected(selected);

            if (selected)
            {
                setColors(SELECTED_FG_COLOR, SELECTED_BG_COLOR);
                parent.selected(this);
            }
            else
            {
                setColors(FG_COLOR, BG_COLOR);
            }
        }

        private void setColors(Color fg, Color bg)
        {
            setForeground(fg);
            setBackground(bg);
        }
    }

    private JScrollPane scrollPane = new JScrollPane();

    private JPanel menuList = new JPanel();

    private int indexCount;

    private GridBagConstraints gbc = new GridBagConstraints();

    public ScrollPopUp()
    {
        super();
        scrollPane.setViewportView(menuList);
        new Dimension(200, 350);

        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        // Zero rows with one column lets the grid take any number of items, each getting an
        // equal-height row.
        menuList.setLayout(new GridLayout(0, 1));

        gbc.fill = GridBagConstraints.HORIZONTAL;

        add(scrollPane);
    }

    public Component add(String s, ActionListener al)
    {
        JButton b = addString(s);
        b.addActionListener(al);
        return b;
    }

    /**
     * Width is the widest item plus 30 and height is the sum of item heights plus 8. For example,
     * items 100x20, 120x20 and 80x20 give 150x68; on an 800-pixel-high screen the height is capped
     * at 400.
     */
    public Dimension getPreferredSize()
    {
        Component[] components = menuList.getComponents();
        Dimension d = new Dimension();
        for (int i = 0; i < components.length; i++)
        {
            if (components[i].getPreferredSize().width > d.width)
            {
                d.width = components[i].getPreferredSize().width;
            }
            d.height += components[i].getPreferredSize().height;
        }
        d.height += 8;
        d.width += 30;
        d.height = Math.min(d.height, Toolkit.getDefaultToolkit().getScreenSize().height / 2);

        return d;
    }

    /**
     * Components that are not ScrollablePopUpItems are ignored.
     */
    public void setSelected(Component c)
    {
        if (c instanceof ScrollablePopUpItem)
        {
            ((ScrollablePopUpItem) c).setSelected(true);
        }
    }

    /**
     * Clearing lastSelected keeps a later selection from deselecting a removed item.
     */
    public void removeAll()
    {
        menuList.removeAll();
        lastSelected = null;
    }

    public JMenuItem add(JMenuItem m)
    {
        throw new UnsupportedOperationException("Can not use JMenuItem with ScrollPopUp, tried it, doesn't work.");
    }

    /**
     * The same item is not deselected again, since that would undo the highlight just applied.
     */
    private void selected(ScrollablePopUpItem selected)
    {
        if ((lastSelected != null) && (lastSelected != selected))
        {
            lastSelected.setSelected(false);
        }
        menuList.scrollRectToVisible(selected.getBounds());
        lastSelected = selected;
    }

    private void add(JButton b)
    {
        // Starts each new item in the unselected colors; this does not notify the popup.
        b.setSelected(false);
        menuList.add(b, gbc);
    }

    private JButton addString(String s)
    {
        JButton b = new ScrollablePopUpItem(this);
        // The 15-pixel left inset indents the text.
        b.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
        b.setText(s);
        b.setHorizontalAlignment(SwingConstants.LEFT);
        add(b);
        return b;
    }
}
