package com.dormelio.gui;

import javax.swing.JList;

/**
 * CList is a drop-in replacement for JList, used throughout the client so
 * that lists can be given common behaviour in one place.
 */
public class CList extends JList
{
    /**
     * Constructs an empty list.
     */
    public CList()
    {
        super();
    }

    /**
     * Constructs a list showing the elements of the given array.
     *
     * @param listData the elements of the list
     */
    public CList(Object[] listData)
    {
        super(listData);
    }
}
