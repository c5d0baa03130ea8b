package com.dormelio.jinx;

/**
 * A receiver of the changes to the client groups of a session.
 */
public interface ClientGroupListener
{
    public void clientGroupCreated(ClientGroupEvent e);

    public void clientGroupDeleted(ClientGroupEvent e);

    public void clientGroupRenamed(ClientGroupEvent e);

    /**
     * A client moved from one group to another.
     */
    public void clientGroupChanged(ClientGroupEvent e);
}
