package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.util.HashSet;
import java.util.Iterator;

/**
 * This class represents a set of clients in the Jinx session that belong to a
 * common group.
 */
public class ClientGroup extends PropertyStore {
    private short grp = -32767;

    private String name = null;

    private HashSet members = new HashSet();

    private HashSet visible = new HashSet();

    private boolean isTransient = false;

    /**
     * Create a new client group.
     * 
     * @param connection
     *                the connection to which this this group belongs.
     * 
     * @param id
     *                the group ID for this group
     * 
     * @param nm
     *                the name assigned to this group
     * 
     * @param closeOnEmpty
     *                whether this group will be deleted when empty.
     */
    ClientGroup(Connection connection, short id, String nm, boolean closeOnEmpty) {
        super(connection, (byte) 2, id);
        grp = id;
        name = nm;
        isTransient = closeOnEmpty;
    }

    /**
     * Set the name of the group.
     * 
     * @param nm
     *                the new group name.
     */
    void setName(String nm) {
        name = nm;
    }

    /**
     * Get the ID of this group.
     * 
     * @return the short identifying this group
     */
    public short getGroupID() {
        return (grp);
    }

    /**
     * Get the name of this group.
     * 
     * @return the name of this group
     */
    public String getName() {
        return (name);
    }

    /**
     * Get the transientness of the group
     * 
     * @return true if this is a transient group (will be closed if empty)
     */
    public boolean isTransient() {
        return (isTransient);
    }

    /**
     * Get the client list that this group is part of
     */
    public ClientList getClientList() {
        return (getConnection().getClientList());
    }

    /**
     * Get an iterator containing the <code>ClientInfo</code> objects for each
     * client that is in this group.
     * 
     * @return an iterator over all members of this group.
     */
    public Iterator iterator() {
        return (members.iterator());
    }

    /**
     * Get the number of clients in this group.
     * 
     * @return the size of this group, including all users (visible and
     *         non-visible)
     */
    public int size() {
        return (members.size());
    }

    /**
     * Get an iterator containing the <code>ClientInfo</code> objects for each
     * client in this group that is visible.
     * 
     * @return an iterator over all visible members of this group.
     */
    public Iterator visibleIterator() {
        return (visible.iterator());
    }

    /**
     * Get the number of visible clients in this group
     * 
     * @return the size of the visible client group
     */
    public int getVisibleSize() {
        return (visible.size());
    }

    /**
     * Convenience method to determine whether the group is empty.
     * 
     * @return true if the group has no members
     */
    public boolean isEmpty() {
        return (members.isEmpty());
    }

    /**
     * Add a client to this group.
     * 
     * @param ci
     *                the client to add
     */
    void add(ClientInfo ci) {
        // if the client is already in this group then ignore the attempt
        if (members.contains(ci))
            return;

        Debug.lockEnter(this, "add", null, this);

        synchronized (this) {
            // put an updated list into the HashSet
            HashSet copy = (HashSet) members.clone();

            copy.add(ci);

            if (ci.getGroupID() != grp)
                ci.setGroupID(grp);

            members = copy;

            // if it is visible, update visible list
            if (ci.isVisible()) {
                copy = (HashSet) visible.clone();
                copy.add(ci);
                visible = copy;
            }
        }

        Debug.lockLeave(this, "add", null, this);
    }

    /**
     * Removes a client from this group.
     * 
     * @param ci
     *                the client to remove
     */
    void remove(ClientInfo ci) {
        Debug.lockEnter(this, "remove", null, this);

        synchronized (this) {
            // update member list
            HashSet copy = (HashSet) members.clone();

            if (copy.remove(ci)) {
                if (ci.getGroupID() == grp)
                    ci.setGroupID((short) -32767);

                members = copy;

                // update visible if necessary
                copy = (HashSet) visible.clone();

                if (copy.remove(ci))
                    visible = copy;
            }
        }

        Debug.lockLeave(this, "remove", null, this);
    }
}
