package com.dormelio.jinx;

/**
 * A receiver of the clients that join and leave a session.
 */
public interface ClientListener
{
    public void onAddClient(ClientEvent e);

    public void onRemoveClient(ClientEvent e);
}
