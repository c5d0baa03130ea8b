package com.dormelio.jinx;

import com.dormelio.util.Debug;

/**
 * An implementation of a Client that can be connected and disconnected
 * from its transport arbitrarily.  In other words, {@link #hangup hangup}
 * kills the channel, but does not dispose of the client itself.
 */

public class AttachableClient
    extends Client
{
    /**
     * Create an attachable client that is not attached.  Useful if you're
     * just going to change the conference name and not actually connect to
     * the server.
     */

    public AttachableClient()
    {
        super();
    }

    /**
     * Create an attachable client that is not attached, using the given
     * conference name.
     *
     * @param name  The conference name.
     */

    public AttachableClient(ConferenceName name)
    {
        super();
        setConferenceName(name);
    }


    /**
     * Associate a transceiver with this client.  If the client is already
     * associated with a transceiver, then you must call {@link #hangup
     * hangup} before you can attach again, otherwise your transceiver will
     * be dropped on the floor and you will not receive your messages.
     *
     * @param tx  The transceiver to attach.
     */

    public void attach(Transceiver tx)
    {
        // A new connector is created on every attach. Any previous one is replaced without being
        // disconnected.
        NetworkConnector nc = new NetworkConnector();
        nc.setTransceiver(tx);

        connector = nc;
        connector.addConnectionListener(this);

        try
        {
            // Registers this client as message listener 0.
            connector.addMessageListener((byte) 0, this);
        }
        catch (Exception ex)
        {
            Debug.exception(this, "call", ex, true);
            // On failure the client is left unattached. The connection listener added above stays
            // on nc.
            connector = null;
        }
    }

    /**
     * Disconnect the client from its current connector, resetting its
     * properties.
     *
     * @see  Client#hangup
     */

    public void hangup()
    {
        if (connector != null)
        {
            // Properties are reset before disconnecting.
            resetProperties();

            connector.disconnect();
            // Clearing the connector makes a second hangup do nothing and lets attach run again.
            connector = null;
        }
    }
}
