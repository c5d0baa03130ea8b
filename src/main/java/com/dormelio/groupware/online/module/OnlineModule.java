package com.dormelio.groupware.online.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.SessionModule;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.client.ClientAuthenticator;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.URLString;

import java.awt.Frame;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * The session module of a live session: it creates the {@link OnlineClient}
 * that all modules share and, when started, joins the session named on the
 * command line: a session URL such as <code>jinx://host:port/Conference</code>,
 * with the user name after the name argument and an optional password after
 * the password argument.
 */
public class OnlineModule extends ModuleAdapter implements SessionModule
{
    private I18n i18n = new I18n(this);
    private OnlineClient client = new OnlineClient();

    /** The session URL from the command line, or null to stay offline. */
    private String sessionURL = null;
    private String userName = null;
    private String password = null;

    public OnlineModule()
    {
        super("Online");
    }

    public Client getSessionClient()
    {
        return client;
    }

    /**
     * Takes the session URL, and the name and password arguments with their
     * values.
     */
    public boolean checkArgument(String arg, Iterator argIter)
    {
        if (arg.equals(i18n.getString("OnlineModule.nameArg")))
        {
            userName = (String) argIter.next();
            return true;
        }
        if (arg.equals(i18n.getString("OnlineModule.passwordArg")))
        {
            password = (String) argIter.next();
            return true;
        }
        if (arg.startsWith("jinx://") || arg.startsWith("ssljinx://"))
        {
            sessionURL = arg;
            return true;
        }
        return false;
    }

    public void configure(Client app, Frame frame)
    {
        configure();
    }

    public void configure()
    {
        // The module has no view of its own; the bean only holds the client.
        ApplicationBean bean = new ApplicationBean()
        {
        };
        bean.setClient(client);
        setBean(bean);
    }

    /**
     * Joins the session named on the command line, on a thread of its own.
     */
    public void start()
    {
        if (sessionURL == null)
            return;

        Thread caller = new Thread("OnlineModule.call")
        {
            public void run()
            {
                joinSession();
            }
        };
        caller.setDaemon(true);
        caller.start();
    }

    /**
     * Hangs up.
     */
    public void stop()
    {
        if (client.isConnected())
            client.hangup();
    }

    /**
     * Calls the session and tells the user when that fails.
     */
    private void joinSession()
    {
        try
        {
            URLString url = new URLString(sessionURL);
            client.call(url, new Login());
            if (getApplication() != null)
                getApplication().setAppTitle(url.getName());
        }
        catch (Exception ex)
        {
            // A session that can't be joined is the user's to fix, not a problem report.
            Debug.error(this, "joinSession", ex.toString());
            String msg = ex.getMessage();
            if (msg == null)
                msg = ex.toString();
            ModalDialog.showMessageDialogAsync(-1,
                (getApplication() != null) ? getApplication().getMainContainer() : null,
                i18n.getString("OnlineModule.cantJoin", sessionURL, msg),
                i18n.getString("OnlineModule.cantJoinTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Logs in with the name and password from the command line.
     */
    private class Login implements ClientAuthenticator
    {
        public String getUserName()
        {
            return (userName != null) ? userName : System.getProperty("user.name");
        }

        public String getDisplayName()
        {
            return null;
        }

        public String respond(String challenge)
        {
            return password;
        }
    }
}
