/*
 * STAND-IN for the conference server (see ConferenceServer): the server's end of one client's
 * connection. The project's NetworkTransceiver and NetworkConnector carry the packets and put the
 * messages together; each message goes to the session, and the session's messages go out here.
 */
package stubs.conference;

import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.NetworkConnector;

class ClientPort
    extends NetworkConnector
    implements ConnectionListener, Session.Sink
{
    private final Session session;
    private final short addr;
    private final String user;
    private final String disp;

    ClientPort(Session session, short addr, String user, String disp)
    {
        this.session = session;
        this.addr = addr;
        this.user = user;
        this.disp = disp;
    }

    /**
     * Returns the client's address (kept after the connection ends).
     */
    public short getAddress()
    {
        return addr;
    }

    /**
     * Returns the client's login name.
     */
    public String getName()
    {
        return user;
    }

    public String getDisplayName()
    {
        return disp;
    }

    public void deliver(MessageEvent msg)
    {
        onMessage(msg);
    }

    /**
     * Every message from the client, on any channel, goes to the session.
     */
    protected void fireOnMessage(MessageEvent msg)
    {
        session.onClientMessage(this, msg);
    }

    public void connectionStatusChanged(ConnectionEvent event)
    {
        if (event.getAction() == ConnectionEvent.DISCONNECTED)
        {
            session.leave(this);
        }
    }

    public String toString()
    {
        return "ClientPort[" + user + "@" + addr + "]";
    }
}
