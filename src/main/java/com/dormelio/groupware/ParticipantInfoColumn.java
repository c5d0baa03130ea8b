package com.dormelio.groupware;

import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;

import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * A column of the participant list. Each column describes itself, supplies
 * the value shown for every participant and group, and handles clicks on its
 * cells and header.
 */
public interface ParticipantInfoColumn
{
    /**
     * Returns the description of this column, shown in the header when the
     * column has no header icon.
     */
    String getDescription();

    /**
     * Returns the header icon, or null to show the description.
     */
    ImageIcon getHeaderIcon();

    /**
     * Returns the header tooltip.
     *
     * @param isChair whether the local participant is chair
     */
    String getHeaderTooltip(boolean isChair);

    /**
     * Returns the class of the values of this column.
     */
    Class getValueClass();

    /**
     * Returns the value shown for a participant or a group; one of the two
     * arguments is null.
     */
    Object getValue(ClientInfo ci, ClientGroup cg);

    /**
     * Returns the fixed width of the column, or 0 or less for a resizable
     * column.
     */
    int getColumnWidth();

    /**
     * Tells whether a change of the named property changes this column.
     */
    boolean needsRepaint(String prop);

    /**
     * Adds the property listeners the column needs to repaint.
     */
    void addListeners(ClientList clients, PropertyChangeListener lst);

    /**
     * Removes the listeners added by {@link #addListeners}.
     */
    void removeListeners(ClientList clients, PropertyChangeListener lst);

    /**
     * Handles a click on the cell of a participant.
     */
    void handleClick(ClientInfo ci, boolean isChair);

    /**
     * Handles a click on the cell of a group.
     */
    void handleGroupClick(ClientGroup cg, boolean isChair);

    /**
     * Handles a click on the column header.
     */
    void handleHeaderClick(boolean isChair);
}
