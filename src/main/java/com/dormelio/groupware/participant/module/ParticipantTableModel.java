package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.ParticipantInfoKeepOnTopFilter;
import com.dormelio.groupware.ParticipantKeepOnTopColumn;
import com.dormelio.groupware.SortableInfoColumn;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.Connection;
import com.dormelio.util.Debug;
import com.dormelio.util.StringComparator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * The rows and columns of the participant list. The participants of the
 * main group (ID 0) come first; each other group follows as a group row with
 * its members below it. Within a group the participants are sorted: the
 * local participant and the chairs first when those filters are on, then the
 * participants matched by the active keep-on-top filters, then by the sort
 * columns in their sort order.
 */
public class ParticipantTableModel extends AbstractTableModel
    implements ClientListener, ClientGroupListener, PropertyChangeListener
{
    /** The participant list, or null. */
    private ClientList clients = null;

    /** The columns, in model order. */
    private ArrayList columns = new ArrayList();

    /** The rows: ClientInfo and ClientGroup objects. */
    private ArrayList rows = new ArrayList();

    /** The sort columns, most significant first. */
    private ArrayList sortColumns = new ArrayList();

    /** The selection of the table, kept across a new sort. */
    private ListSelectionModel selection = null;

    private boolean keepMeOnTop = false;
    private boolean keepChairsOnTop = true;

    /** Descriptions of the preset filters. */
    private String chairsFilterDesc = null;
    private String meFilterDesc = null;

    /** True while a sort is queued on the event thread. */
    private boolean sortQueued = false;

    private Comparator names = new StringComparator(false);

    /**
     * Uses a participant list and follows its participants, groups and
     * properties.
     *
     * @param list the participant list
     */
    public void setClientList(ClientList list)
    {
        if (clients != null)
        {
            clients.removeClientListener(this);
            clients.removePropertyChangeListener(ChairProtocol.PROPERTY, this);
            if (clients.getConnection() != null)
                clients.getConnection().removeClientGroupListener(this);
            for (int i = 0; i < columns.size(); i++)
                ((ParticipantInfoColumn) columns.get(i)).removeListeners(clients, this);
        }

        clients = list;

        if (clients != null)
        {
            clients.addClientListener(this);
            clients.addPropertyChangeListener(ChairProtocol.PROPERTY, this);
            Connection conn = clients.getConnection();
            if (conn != null)
                conn.addClientGroupListener(this);
            for (int i = 0; i < columns.size(); i++)
                ((ParticipantInfoColumn) columns.get(i)).addListeners(clients, this);
        }

        sort();
    }

    /**
     * Sets the descriptions of the preset filters.
     *
     * @param chairsDesc the description of keeping the chairs on top
     * @param meDesc the description of keeping the local participant on top
     */
    public void setParticipantFiltersDescriptions(String chairsDesc, String meDesc)
    {
        chairsFilterDesc = chairsDesc;
        meFilterDesc = meDesc;
    }

    /**
     * Sets the selection model whose selection is kept across a new sort.
     */
    public void setSelectionModel(ListSelectionModel model)
    {
        selection = model;
    }

    /**
     * Keeps the local participant on top.
     *
     * @param on whether the filter is on
     * @param resort whether to sort the list now
     */
    public void setKeepMeOnTop(boolean on, boolean resort)
    {
        keepMeOnTop = on;
        if (resort)
            sort();
    }

    /**
     * Keeps the chairs on top.
     *
     * @param on whether the filter is on
     * @param resort whether to sort the list now
     */
    public void setKeepChairsOnTop(boolean on, boolean resort)
    {
        keepChairsOnTop = on;
        if (resort)
            sort();
    }

    /**
     * Adds a column.
     *
     * @param col the column
     * @param where the model index, clamped to the column count
     * @return the model index of the column
     */
    public int addColumn(ParticipantInfoColumn col, int where)
    {
        where = Math.max(0, Math.min(where, columns.size()));
        columns.add(where, col);
        if (clients != null)
            col.addListeners(clients, this);
        updateSortColumns();
        fireTableStructureChanged();
        return where;
    }

    /**
     * Removes a column.
     */
    public void removeColumn(ParticipantInfoColumn col)
    {
        if (!columns.remove(col))
            return;
        if (clients != null)
            col.removeListeners(clients, this);
        updateSortColumns();
        fireTableStructureChanged();
    }

    public ParticipantInfoColumn getColumn(int idx)
    {
        return (ParticipantInfoColumn) columns.get(idx);
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    public String getColumnName(int col)
    {
        return getColumn(col).getDescription();
    }

    public Class getColumnClass(int col)
    {
        return getColumn(col).getValueClass();
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public Object getValueAt(int row, int col)
    {
        Object obj = getClientOrGroup(row);
        if (obj instanceof ClientInfo)
            return getColumn(col).getValue((ClientInfo) obj, null);
        if (obj instanceof ClientGroup)
            return getColumn(col).getValue(null, (ClientGroup) obj);
        return null;
    }

    /**
     * Returns the participant or group of a row, or null outside the rows.
     */
    public Object getClientOrGroup(int row)
    {
        if ((row < 0) || (row >= rows.size()))
            return null;
        return rows.get(row);
    }

    /**
     * Returns the participant of a row, or null for a group row or outside
     * the rows.
     */
    public ClientInfo getClient(int row)
    {
        Object obj = getClientOrGroup(row);
        return (obj instanceof ClientInfo) ? (ClientInfo) obj : null;
    }

    /**
     * Collects the columns with a positive sort order, in that order, and
     * sorts the list again.
     */
    public void updateSortColumns()
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < columns.size(); i++)
        {
            Object col = columns.get(i);
            if ((col instanceof SortableInfoColumn) && (((SortableInfoColumn) col).getSortOrder() > 0))
                list.add(col);
        }
        Collections.sort(list, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return ((SortableInfoColumn) a).getSortOrder() - ((SortableInfoColumn) b).getSortOrder();
            }
        });
        sortColumns = list;
        sort();
    }

    /**
     * Builds and sorts the rows again, keeping the selected participants and
     * groups selected.
     */
    public void sort()
    {
        ArrayList selected = new ArrayList();
        if (selection != null)
        {
            for (int i = 0; i < rows.size(); i++)
                if (selection.isSelectedIndex(i))
                    selected.add(rows.get(i));
        }

        ArrayList newRows = new ArrayList();
        if (clients != null)
        {
            Comparator order = new ParticipantOrder(ChairProtocol.getChair(clients));
            ArrayList main = new ArrayList();
            ArrayList groups = new ArrayList();

            for (Iterator i = clients.visibleIterator(); i.hasNext();)
            {
                ClientInfo ci = (ClientInfo) i.next();
                if (ci.getGroupID() == 0)
                    main.add(ci);
            }
            Collections.sort(main, order);
            newRows.addAll(main);

            for (Iterator i = clients.groupIterator(); i.hasNext();)
            {
                ClientGroup cg = (ClientGroup) i.next();
                if (cg.getGroupID() != 0)
                    groups.add(cg);
            }
            Collections.sort(groups, new Comparator()
            {
                public int compare(Object a, Object b)
                {
                    return names.compare(((ClientGroup) a).getName(), ((ClientGroup) b).getName());
                }
            });
            for (int g = 0; g < groups.size(); g++)
            {
                ClientGroup cg = (ClientGroup) groups.get(g);
                ArrayList members = new ArrayList();
                for (Iterator i = cg.visibleIterator(); i.hasNext();)
                    members.add(i.next());
                Collections.sort(members, order);
                newRows.add(cg);
                newRows.addAll(members);
            }
        }

        rows = newRows;
        fireTableDataChanged();

        if (selection != null)
        {
            selection.clearSelection();
            for (int i = 0; i < rows.size(); i++)
                if (selected.contains(rows.get(i)))
                    selection.addSelectionInterval(i, i);
        }
    }

    /**
     * Sorts the list on the event thread; several requests before it runs
     * give one sort.
     */
    private void queueSort()
    {
        synchronized (this)
        {
            if (sortQueued)
                return;
            sortQueued = true;
        }

        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                synchronized (ParticipantTableModel.this)
                {
                    sortQueued = false;
                }
                sort();
            }
        });
    }

    public void onAddClient(ClientEvent e)
    {
        queueSort();
    }

    public void onRemoveClient(ClientEvent e)
    {
        queueSort();
    }

    public void clientGroupCreated(ClientGroupEvent e)
    {
        queueSort();
    }

    public void clientGroupDeleted(ClientGroupEvent e)
    {
        queueSort();
    }

    public void clientGroupRenamed(ClientGroupEvent e)
    {
        queueSort();
    }

    public void clientGroupChanged(ClientGroupEvent e)
    {
        queueSort();
    }

    /**
     * A property that the chairs, the columns or the keep-on-top filters
     * depend on changed.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        queueSort();
    }

    /**
     * Tells whether a participant matches an active keep-on-top filter of a
     * column: the column then shows TRUE, or any other non-Boolean value,
     * for the participant.
     */
    private static boolean isKeptOnTop(ParticipantKeepOnTopColumn col, ClientInfo ci)
    {
        boolean active = false;
        ParticipantInfoKeepOnTopFilter[] filters = col.getFilters();
        if (filters != null)
        {
            for (int i = 0; i < filters.length; i++)
                if ((filters[i] != null) && col.isFilterActive(filters[i]))
                    active = true;
        }
        if (!active)
            return false;

        Object val = col.getValue(ci, null);
        if (val instanceof Boolean)
            return ((Boolean) val).booleanValue();
        return val != null;
    }

    /**
     * The order of participants within a group.
     */
    private class ParticipantOrder implements Comparator
    {
        private Chair chair;

        ParticipantOrder(Chair chair)
        {
            this.chair = chair;
        }

        public int compare(Object o1, Object o2)
        {
            ClientInfo a = (ClientInfo) o1;
            ClientInfo b = (ClientInfo) o2;

            if (keepMeOnTop && (a.isMe() != b.isMe()))
                return a.isMe() ? -1 : 1;

            if (keepChairsOnTop)
            {
                boolean ca = chair.contains(a.getAddress());
                boolean cb = chair.contains(b.getAddress());
                if (ca != cb)
                    return ca ? -1 : 1;
            }

            for (int i = 0; i < columns.size(); i++)
            {
                if (columns.get(i) instanceof ParticipantKeepOnTopColumn)
                {
                    ParticipantKeepOnTopColumn col = (ParticipantKeepOnTopColumn) columns.get(i);
                    boolean ka = isKeptOnTop(col, a);
                    boolean kb = isKeptOnTop(col, b);
                    if (ka != kb)
                        return ka ? -1 : 1;
                }
            }

            for (int i = 0; i < sortColumns.size(); i++)
            {
                ParticipantInfoColumn col = (ParticipantInfoColumn) sortColumns.get(i);
                int c = compareValues(col.getValue(a, null), col.getValue(b, null));
                if (c != 0)
                    return c;
            }

            return names.compare(a.getDisplayName(), b.getDisplayName());
        }

        private int compareValues(Object va, Object vb)
        {
            if (va == vb)
                return 0;
            if (va == null)
                return -1;
            if (vb == null)
                return 1;
            if ((va instanceof String) && (vb instanceof String))
                return names.compare(va, vb);
            if ((va instanceof Comparable) && va.getClass().isInstance(vb))
                return ((Comparable) va).compareTo(vb);
            return names.compare(va.toString(), vb.toString());
        }
    }
}
