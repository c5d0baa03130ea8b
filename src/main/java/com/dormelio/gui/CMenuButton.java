package com.dormelio.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A button that opens a popup menu below itself when pressed.  The menu is
 * filled by {@link #populateMenu()} just before it shows and emptied by
 * {@link #clearMenu()} after it closes, so subclasses build it from the
 * current state each time.  {@link #add(JMenuItem)} and {@link #removeAll()}
 * act on the popup menu.
 */
public class CMenuButton extends JButton
{
    private CPopupMenu menu = new CPopupMenu();

    /**
     * Constructs a menu button with no text or icon.
     */
    public CMenuButton()
    {
        super();

        addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                populateMenu();
                // An empty menu is not shown.
                if (menu.getComponentCount() > 0)
                    menu.show(CMenuButton.this, 0, getHeight());
            }
        });

        menu.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                // Emptied later, so a chosen item still fires its action first.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        clearMenu();
                    }
                });
            }

            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
    }

    /**
     * Fills the popup menu; called each time before it shows.  The default
     * adds nothing.
     */
    public void populateMenu()
    {
    }

    /**
     * Empties the popup menu; called each time after it closes.
     */
    public void clearMenu()
    {
        removeAll();
    }

    /**
     * Adds an item to the popup menu.
     *
     * @param item the item to add
     * @return the item added
     */
    public JMenuItem add(JMenuItem item)
    {
        return menu.add(item);
    }

    /**
     * Removes every item from the popup menu.
     */
    public void removeAll()
    {
        menu.removeAll();
    }
}
