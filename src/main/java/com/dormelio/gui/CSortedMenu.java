package com.dormelio.gui;

import java.text.Collator;

import javax.swing.JMenuItem;

/**
 * CSortedMenu is a menu that keeps its items in sorted order: every item
 * added through {@link #add(JMenuItem)} goes through {@link #insertSorted},
 * which by default places it alphabetically by its text.  Subclasses can
 * change the placement by overriding <code>insertSorted</code> and using
 * {@link #insertNormally}, {@link #addNormally} and {@link #isAfter}.
 */
public class CSortedMenu extends CMenu
{
    /**
     * Constructs an empty sorted menu.
     */
    public CSortedMenu()
    {
        super();
    }

    /**
     * Adds the item at its sorted position.
     *
     * @param item the item to add
     * @return the item added
     */
    public JMenuItem add(JMenuItem item)
    {
        insertSorted(item);
        return item;
    }

    /**
     * Places the item before the first item whose text sorts after its own,
     * or at the end if there is none.  Separators are passed over.
     *
     * @param item the item to place
     */
    protected void insertSorted(JMenuItem item)
    {
        for (int i = 0; i < getItemCount(); i++)
        {
            JMenuItem comp = getItem(i);
            if (comp != null && isAfter(item.getText(), comp.getText()))
            {
                insertNormally(item, i);
                return;
            }
        }
        addNormally(item);
    }

    /**
     * Inserts the item at the given index, without sorting.
     *
     * @param item the item to insert
     * @param index its position in the menu
     */
    protected void insertNormally(JMenuItem item, int index)
    {
        super.insert(item, index);
    }

    /**
     * Appends the item at the end of the menu, without sorting.
     *
     * @param item the item to append
     */
    protected void addNormally(JMenuItem item)
    {
        super.add(item);
    }

    /**
     * Tells whether an item with the text <code>other</code> belongs after an
     * item with the text <code>text</code>, comparing in the order of the
     * current locale.  A missing text counts as empty.
     *
     * @param text the text of the item being placed
     * @param other the text of an item already in the menu
     * @return <code>true</code> if <code>other</code> sorts after
     *         <code>text</code>
     */
    protected boolean isAfter(String text, String other)
    {
        return Collator.getInstance().compare(other == null ? "" : other,
            text == null ? "" : text) > 0;
    }
}
