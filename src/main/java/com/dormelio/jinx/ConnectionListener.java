package com.dormelio.jinx;

/**
 * A receiver of the state changes of a connection.
 */
public interface ConnectionListener
{
    public void connectionStatusChanged(ConnectionEvent e);
}
