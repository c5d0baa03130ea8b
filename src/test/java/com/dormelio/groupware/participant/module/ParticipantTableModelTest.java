package com.dormelio.groupware.participant.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dormelio.groupware.SortableInfoColumn;
import com.dormelio.jinx.AttachableClient;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientManager;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class ParticipantTableModelTest
{
    /**
     * Main-group participants come first, sorted by name without regard to case; each other group
     * follows as a group row with its members. A sort column with a lower order takes precedence.
     */
    @Test
    void rowsAreGroupedAndSortedByTheSortColumns()
    {
        TestClient client = new TestClient();
        ClientList list = client.getClientList();
        ClientManager mgr = client.manager();
        mgr.clientAdd("carol", "carol", (short) 3, (short) 0);
        mgr.clientAdd("alice", "Alice", (short) 1, (short) 0);
        mgr.clientAdd("bob", "bob", (short) 2, (short) 0);
        mgr.clientAdd("dave", "Dave", (short) 4, (short) 0);
        mgr.groupCreate((short) 5, "Room", false);
        mgr.groupJoin((short) 5, (short) 4);

        ParticipantTableModel model = new ParticipantTableModel();
        NameInfoColumn name = new NameInfoColumn();
        model.addColumn(name, 0);
        model.setClientList(list);

        assertEquals(List.of("Alice", "bob", "carol", "Room", "Dave"), names(model));
        assertEquals(ClientGroup.class, model.getClientOrGroup(3).getClass());
        assertNull(model.getClient(3));
        assertNull(model.getClientOrGroup(5));

        // Sorting by the reversed-name column first.
        ReverseColumn rev = new ReverseColumn();
        assertEquals(1, model.addColumn(rev, 5));
        rev.setSortOrder(1);
        name.setSortOrder(2);
        model.updateSortColumns();
        assertEquals(List.of("bob", "Alice", "carol", "Room", "Dave"), names(model));
        assertEquals("ecilA", model.getValueAt(1, 1));

        model.removeColumn(rev);
        assertEquals(1, model.getColumnCount());
        assertEquals(List.of("Alice", "bob", "carol", "Room", "Dave"), names(model));
    }

    private static List names(ParticipantTableModel model)
    {
        List result = new ArrayList();
        for (int i = 0; i < model.getRowCount(); i++)
            result.add(model.getValueAt(i, 0));
        return result;
    }

    /** A client that is not connected; the test plays the server through its manager. */
    private static class TestClient extends AttachableClient
    {
        ClientManager manager()
        {
            return clientMgr;
        }
    }

    /** A sortable column showing each name reversed: bob, ecilA, lorac. */
    private static class ReverseColumn implements SortableInfoColumn
    {
        private int order = -1;

        public String getDescription() { return "Reverse"; }
        public ImageIcon getHeaderIcon() { return null; }
        public String getHeaderTooltip(boolean isChair) { return null; }
        public Class getValueClass() { return String.class; }
        public Object getValue(ClientInfo ci, ClientGroup cg)
        {
            String n = (ci != null) ? ci.getDisplayName() : cg.getName();
            return new StringBuilder(n).reverse().toString();
        }
        public int getColumnWidth() { return 20; }
        public boolean needsRepaint(String prop) { return false; }
        public void addListeners(ClientList clients, PropertyChangeListener lst) { }
        public void removeListeners(ClientList clients, PropertyChangeListener lst) { }
        public void handleClick(ClientInfo ci, boolean isChair) { }
        public void handleGroupClick(ClientGroup cg, boolean isChair) { }
        public void handleHeaderClick(boolean isChair) { }
        public int getSortOrder() { return order; }
        public void setSortOrder(int o) { order = o; }
        public boolean isDefaultSortColumn() { return false; }
        public boolean isEnabled() { return true; }
        public String getSortDescription() { return "reverse"; }
    }
}
