package com.dormelio.groupware;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.jinx.JinxProtocolChnl;
import com.dormelio.jinx.JinxProtocolProp;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;

import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The visual component of a module. The bean holds the session client, and
 * the channels and property listeners of its protocol.
 */
public abstract class ApplicationBean
    extends JPanel
{
    /** The client of the session, or null. */
    protected Client client = null;

    /** The client list of the session, or null. */
    protected ClientList clients = null;

    /** The channels acquired for the protocol, in the protocol's order. */
    private ArrayList channels = new ArrayList();

    /**
     * Sets the client of the session.
     *
     * @param client the client
     */
    public void setClient(Client client)
    {
        changeClient(client);
    }

    /**
     * Sets the client of the session, acquires the channels of the protocol
     * with the given listeners and listens for the protocol's properties.
     *
     * @param client the client
     * @param protocol the protocol of the bean
     * @param dl the listener for data of the channels
     * @param cl the listener for state changes of the channels
     * @param pl the listener for changes of the protocol's properties
     */
    protected void setClient(
        Client client,
        JinxProtocol protocol,
        ChannelDataListener dl,
        ChannelListener cl,
        PropertyChangeListener pl)
    {
        changeClient(client);

        for (Iterator i = protocol.getChannels().iterator(); i.hasNext();)
        {
            JinxProtocolChnl pc = (JinxProtocolChnl)i.next();

            try
            {
                Channel chnl =
                    client.acquireChannel(pc.getName(), pc.getPriority(), cl, dl);

                chnl.setProtocol(protocol);
                channels.add(chnl);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "setClient", ex, true);
                channels.add(null);
            }
        }

        if (pl != null)
        {
            for (Iterator i = protocol.getProperties().iterator(); i.hasNext();)
            {
                JinxProtocolProp pp = (JinxProtocolProp)i.next();

                clients.addPropertyChangeListener(pp.getName(), pp.getScope(), pl);
            }
        }
    }

    /**
     * Replaces the client, releasing the channels acquired for the old one.
     *
     * @param newClient the new client, may be null
     */
    protected void changeClient(Client newClient)
    {
        if (client != null)
        {
            for (Iterator i = channels.iterator(); i.hasNext();)
            {
                Channel chnl = (Channel)i.next();

                if (chnl != null)
                {
                    client.releaseChannel(chnl);
                }
            }
        }

        channels.clear();
        client = newClient;
        clients = (newClient != null ? newClient.getClientList() : null);
    }

    public Client getClient()
    {
        return client;
    }

    public ClientList getClientList()
    {
        return clients;
    }

    /**
     * Sends data on one of the protocol's channels.
     *
     * @param ch the index of the channel in the protocol
     * @param event the data to send
     * @param dispose whether the event is disposed when it cannot be sent
     * @param priority the priority offset of the data
     * @return whether the data was sent
     */
    protected boolean fireChannelData(
        int ch,
        ChannelDataEvent event,
        boolean dispose,
        byte priority)
    {
        Channel chnl = (ch < channels.size() ? (Channel)channels.get(ch) : null);

        if ((chnl == null) || !chnl.isUp())
        {
            if (dispose)
            {
                event.dispose();
            }

            return false;
        }

        chnl.onChannelData(event, priority);

        return true;
    }

    /**
     * Returns the frame that holds this bean, or the shared root frame.
     */
    public Frame getAppFrame()
    {
        return JOptionPane.getFrameForComponent(this);
    }

    /**
     * Saves the settings of the bean. Does nothing by default.
     */
    public void savePreferences(String prefix, Preferences prefs)
    {
    }

    /**
     * Loads the settings of the bean. Does nothing by default.
     */
    public void loadPreferences(String prefix, Preferences prefs)
    {
    }

    /**
     * Updates colours after a theme change. Does nothing by default.
     */
    public void updateLookAndFeel()
    {
    }
}
