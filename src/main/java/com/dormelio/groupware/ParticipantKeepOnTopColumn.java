package com.dormelio.groupware;

import com.dormelio.jinx.ClientList;

import java.beans.PropertyChangeListener;

/**
 * A participant list column offering filters that keep participants at the
 * top of the list.
 */
public interface ParticipantKeepOnTopColumn
    extends ParticipantInfoColumn
{
    /**
     * Returns the filters of this column; may be null.
     */
    ParticipantInfoKeepOnTopFilter[] getFilters();

    /**
     * Tells whether the filter is active.
     */
    boolean isFilterActive(ParticipantInfoKeepOnTopFilter filter);

    /**
     * Makes the filter active or inactive.
     */
    void setFilterActive(ParticipantInfoKeepOnTopFilter filter, boolean active);

    /**
     * Adds a listener for the properties the active filters depend on.
     */
    void addKeepOnTopPropertyChangeListener(ClientList clients, PropertyChangeListener lst);

    /**
     * Removes a listener added by {@link #addKeepOnTopPropertyChangeListener}.
     */
    void removeKeepOnTopPropertyChangeListener(ClientList clients, PropertyChangeListener lst);
}
