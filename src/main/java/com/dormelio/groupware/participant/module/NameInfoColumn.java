package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.SortableInfoColumn;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.I18n;

import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;

/**
 * The name column of the participant list: the display name of each
 * participant and the name of each group. The list is sorted by it by
 * default.
 */
public class NameInfoColumn implements SortableInfoColumn
{
    /** Participant properties that change how a name is shown. */
    private static final String[] PROPERTIES =
        {"participant.steppedAway", "participant.settingUpAudio"};

    private I18n i18n = new I18n(this);
    private int sortOrder = 1;

    public String getDescription()
    {
        return i18n.getString("NameInfoColumn.description");
    }

    public ImageIcon getHeaderIcon()
    {
        return null;
    }

    public String getHeaderTooltip(boolean isChair)
    {
        return i18n.getString("NameInfoColumn.tooltip");
    }

    public Class getValueClass()
    {
        return String.class;
    }

    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        if (ci != null)
            return ci.getDisplayName();
        if (cg != null)
            return cg.getName();
        return null;
    }

    public int getColumnWidth()
    {
        return 0;
    }

    public boolean needsRepaint(String prop)
    {
        for (int i = 0; i < PROPERTIES.length; i++)
            if (PROPERTIES[i].equals(prop))
                return true;
        return false;
    }

    public void addListeners(ClientList clients, PropertyChangeListener lst)
    {
        for (int i = 0; i < PROPERTIES.length; i++)
            clients.addClientPropertyChangeListener(PROPERTIES[i], lst);
    }

    public void removeListeners(ClientList clients, PropertyChangeListener lst)
    {
        for (int i = 0; i < PROPERTIES.length; i++)
            clients.removeClientPropertyChangeListener(PROPERTIES[i], lst);
    }

    public void handleClick(ClientInfo ci, boolean isChair)
    {
        // Names are not clickable.
    }

    public void handleGroupClick(ClientGroup cg, boolean isChair)
    {
        // Group names are not clickable.
    }

    public void handleHeaderClick(boolean isChair)
    {
        // Sorting is chosen from the sort button.
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(int order)
    {
        sortOrder = order;
    }

    public boolean isDefaultSortColumn()
    {
        return true;
    }

    public boolean isEnabled()
    {
        return true;
    }

    public String getSortDescription()
    {
        return i18n.getString("NameInfoColumn.sortDescription");
    }
}
