package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.jinx.Client;
import com.dormelio.util.I18n;

import java.awt.Frame;

/**
 * The participant list module: shows the {@link ParticipantInfoBean} of the
 * session as an interaction pane.
 */
public class ParticipantModule extends ModuleAdapter
{
    private I18n i18n = new I18n(this);
    private ParticipantInfoBean bean = null;

    public ParticipantModule()
    {
        super("Participant Info");
        registerModuleType(MOD_INTERACTION);
        registerTitle(i18n.getString("ParticipantModule.title"));
    }

    /**
     * Creates the participant list for the session's client.
     */
    public void configure(Client client, Frame frame)
    {
        bean = new ParticipantInfoBean();
        if (client != null)
            bean.setClient(client);
        setBean(bean);
    }

    /**
     * Creates the participant list without a session.
     */
    public void configure()
    {
        configure(null, null);
    }

    public void start()
    {
        bean.start();
    }

    public void stop()
    {
        bean.stop();
    }

    public void updateLookAndFeel()
    {
        bean.updateLookAndFeel();
    }
}
