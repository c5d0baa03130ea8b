package com.dormelio.jinx;

/**
 * The handle through which the protocol updates the roster of a session:
 * its clients, its groups and the shared properties sent to a client.
 *
 * @see ClientList#getManager
 */
public interface ClientManager
{
    public void clientClear();

    public void clientAdd(String nm, String disp, short addr, short grp);

    public void clientReserve(String nm, short addr, short grp);

    public void clientCommit(short addr);

    public void clientRemove(short addr);

    public void groupCreate(short id, String nm, boolean tmp);

    public void groupDelete(short id);

    public void groupRename(short id, String nm);

    public void groupJoin(short id, short addr);

    public void clientSendPropertyDefs(short addr);

    public void clientSendProperties(short addr);
}
