package com.dormelio.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;

/**
 * Keeps at most one of its buttons selected: selecting one deselects the
 * others.  Unlike a ButtonGroup, all of them may be deselected.
 */
public class ToggleGroup implements ItemListener
{
    private ArrayList buttons = new ArrayList();

    public void add(AbstractButton button)
    {
        if (!buttons.contains(button))
        {
            buttons.add(button);
            button.addItemListener(this);
        }
    }

    public void remove(AbstractButton button)
    {
        if (buttons.remove(button))
            button.removeItemListener(this);
    }

    /**
     * Deselects every button of the group.
     */
    public void deselectAll()
    {
        for (int i = 0; i < buttons.size(); i++)
            ((AbstractButton)buttons.get(i)).setSelected(false);
    }

    public void itemStateChanged(ItemEvent e)
    {
        if (e.getStateChange() != ItemEvent.SELECTED)
            return;
        for (int i = 0; i < buttons.size(); i++)
        {
            AbstractButton b = (AbstractButton)buttons.get(i);
            if (b != e.getSource())
                b.setSelected(false);
        }
    }
}
