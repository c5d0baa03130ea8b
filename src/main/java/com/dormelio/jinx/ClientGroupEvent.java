package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Tells of a client group that was created, deleted or renamed, or of a
 * client that moved from one group to another.
 */
public class ClientGroupEvent extends EventObject
{
    private ClientInfo client = null;
    private ClientGroup group;
    private ClientGroup previous = null;
    private String previousName = null;

    /**
     * A group was created or deleted.
     */
    public ClientGroupEvent(Object src, ClientGroup grp)
    {
        super(src);
        group = grp;
    }

    /**
     * A group was renamed from oldName.
     */
    public ClientGroupEvent(Object src, ClientGroup grp, String oldName)
    {
        super(src);
        group = grp;
        previousName = oldName;
    }

    /**
     * A client moved from one group to another; either may be null.
     */
    public ClientGroupEvent(Object src, ClientInfo who, ClientGroup from, ClientGroup to)
    {
        super(src);
        client = who;
        group = to;
        previous = from;
    }

    /**
     * The client that moved, or null.
     */
    public ClientInfo getClient()
    {
        return (client);
    }

    public String getGroupName()
    {
        return (group == null ? null : group.getName());
    }

    public short getGroupID()
    {
        return (group == null ? (short) -32767 : group.getGroupID());
    }

    /**
     * The name before a rename, or the name of the group the client left.
     */
    public String getPreviousGroupName()
    {
        if (previousName != null)
            return (previousName);
        return (previous == null ? null : previous.getName());
    }

    /**
     * The ID of the renamed group, or of the group the client left.
     */
    public short getPreviousGroupID()
    {
        if (previousName != null)
            return (getGroupID());
        return (previous == null ? (short) -32767 : previous.getGroupID());
    }
}
