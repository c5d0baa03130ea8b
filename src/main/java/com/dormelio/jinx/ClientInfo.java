package com.dormelio.jinx;

/**
 * This class represents a participating client whose status in the multi-user
 * session is tracked by a {@link Connection}. Client objects can also store
 * application data in the form of properties.
 */
public class ClientInfo extends PropertyStore {
    /** Server-reported state that indicates there is no client in this slot */
    public static final byte INVALID = 0;

    /** Server-reported state that indicates a reserved slot */
    public static final byte RESERVED = 1;

    /** Server-reported state that indicates a client is connected */
    public static final byte CONNECTED = 2;

    /** Server-reported state that indicates a removed client */
    public static final byte DISPOSED = 3;

    private String name = null;

    private String displayName = null;

    private short addr = -32767;

    private short grp = -32767;

    private boolean me = false;

    private byte state = INVALID;

    private ClientStats stats = null;

    ClientInfo(Connection connection, String name, short addr, boolean me) {
        super(connection, (byte) 0, addr);

        this.name = name.intern();
        this.addr = addr;
        this.me = me;

        int idx = name.indexOf('#');

        if (idx > 0)
            this.displayName = name.substring(0, idx).intern();
        else
            this.displayName = name;
    }

    /**
     * Get the full name of the client, which may be composed of a prefix and a
     * postfix separated by '#'.
     * 
     * @return the full client name
     */
    public String getName() {
        return (name);
    }

    /**
     * Set a new name for this client.
     * 
     * @param name
     *                the new name with which this client is to be represented
     */
    void setName(String name) {
        this.name = name.intern();
    }

    /**
     * Get the name of this client as it is to be presented to users, which is
     * the part of the full name before the first '#' if there is one.
     * 
     * @return the display name of the client
     */
    public String getDisplayName() {
        return (displayName);
    }

    /**
     * Set the display name of the client.
     * 
     * @param nm
     *                the new display name to use
     */
    public void setDisplayName(String nm) {
        this.displayName = nm.intern();
    }

    /**
     * Get the address of the client in the current session.
     * 
     * @return a short value identifying the client
     */
    public short getAddress() {
        return (addr);
    }

    /**
     * Get the ID of the group to which the client currently belongs.
     * 
     * @return a short identifying the group, or -32767 if there is none
     */
    public short getGroupID() {
        return (grp);
    }

    /**
     * Get the group to which the client currently belongs.
     * 
     * @return the group object, or null if the client is not in a group.
     * 
     * @see ClientList#getClientGroup(short)
     */
    public ClientGroup getGroup() {
        return (getClientList().getClientGroup(grp));
    }

    /**
     * Set a new group ID for this client. The client is removed from the
     * previous group. If <code>group</code> matches a pre-existing client
     * group, then the client is added to that group automatically.
     * 
     * @param group
     *                the new group ID
     */
    void setGroupID(short group) {
        if (group == grp)
            return;

        ClientList clients = getClientList();
        ClientGroup oldGroup = null, newGroup = null;

        if (grp != -32767)
            oldGroup = clients.getClientGroup(grp);

        if (group != -32767)
            newGroup = clients.getClientGroup(group);

        // change group
        grp = group;

        if (oldGroup != null)
            oldGroup.remove(this);

        if (newGroup != null)
            newGroup.add(this);
    }

    /**
     * Get the client list that this client is part of
     */
    public ClientList getClientList() {
        return (getConnection().getClientList());
    }

    /**
     * Set the server-supplied state of the client.
     * 
     * @param newState
     *                one of <code>INVALID</code>, <code>RESERVED</code>,
     *                <code>CONNECTED</code>, or <code>DISPOSED</code>
     */
    void setState(byte newState) {
        state = newState;
    }

    /**
     * Get the server-supplied state of the client
     * 
     * @return one of <code>INVALID</code>, <code>RESERVED</code>, <code>
     *         CONNECTED</code>, or <code>DISPOSED</code>
     */
    public byte getState() {
        return (state);
    }

    /**
     * Get the &quot;visibility&quot; of the client. Clients whose names start
     * with a space character are considered non-visible.
     * 
     * @return true if the client name does not start with a space, false if
     *         it does or the name is empty
     */
    public boolean isVisible() {
        try {
            return (name.charAt(0) != ' ');
        } catch (Exception ex) {
            return (false);
        }
    }

    /**
     * Get the &quot;server&quot; flag for this client.
     * 
     * @return true if this is the server &quot;client&quot; (address 0)
     */
    public boolean isServer() {
        return (addr == 0);
    }

    /**
     * Get the &quot;me&quot; flag for this client.
     * 
     * @return true if this is the 'me' client for the current process or
     *         session
     */
    public boolean isMe() {
        return (me);
    }

    /** Set the statistics helper for this client */
    public void setClientStats(ClientStats stats) {
        this.stats = stats;
    }

    /** Returns the client stats associated with this instance */
    public ClientStats getClientStats() {
        return stats;
    }

    public String toString() {
        return ("ClientInfo [name='" + name + "', addr=" + addr + ", group=" + grp + "]");
    }
}
