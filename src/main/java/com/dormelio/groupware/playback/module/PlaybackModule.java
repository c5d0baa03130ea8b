package com.dormelio.groupware.playback.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.SessionModule;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.jinx.client.PlaybackEvent;
import com.dormelio.jinx.client.PlaybackListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.URLFillErrorEvent;
import com.dormelio.util.URLFillErrorListener;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The session module of a recording, loaded with <code>-session Playback</code>:
 * it creates the {@link PlaybackClient} that all modules share, puts its
 * controller (play, pause, stop, reset, rate and the time played so far) in the
 * playback pane of the main window and, when started, plays the recording
 * named on the command line by a URL or a file path.
 */
public class PlaybackModule extends ModuleAdapter implements SessionModule, URLFillErrorListener
{
    private static final String[] RATES = { "0.5", "1", "2", "4" };

    private I18n i18n = new I18n(this);
    private PlaybackClient client = new PlaybackClient();

    /** The recording from the command line, or null. */
    private URL recording = null;

    /** The controller; its buttons are enabled only while a recording is open. */
    private JPanel controller = null;

    public PlaybackModule()
    {
        super("Playback");
    }

    public Client getSessionClient()
    {
        return client;
    }

    /**
     * Takes the first argument that is not an option as the recording: a URL,
     * or a file path relative to the working folder.
     */
    public boolean checkArgument(String arg, Iterator argIter)
    {
        if (recording != null || arg.startsWith("-"))
            return false;
        try
        {
            recording = new URL(new File(".").toURI().toURL(), arg);
            return true;
        }
        catch (MalformedURLException ex)
        {
            return false;
        }
    }

    public void configure(Client app, Frame frame)
    {
        configure();
    }

    public void configure()
    {
        ApplicationBean bean = new ApplicationBean()
        {
        };
        bean.setClient(client);
        setBean(bean);

        controller = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controller.add(button("PlaybackModule.play", new Runnable()
        {
            public void run()
            {
                client.play();
            }
        }));
        controller.add(button("PlaybackModule.pause", new Runnable()
        {
            public void run()
            {
                client.pause();
            }
        }));
        controller.add(button("PlaybackModule.stop", new Runnable()
        {
            public void run()
            {
                client.stop();
            }
        }));
        controller.add(button("PlaybackModule.reset", new Runnable()
        {
            public void run()
            {
                client.reset();
            }
        }));
        controller.add(new JLabel(i18n.getString("PlaybackModule.rate")));
        final JComboBox rate = new JComboBox(RATES);
        rate.setSelectedItem("1");
        rate.setEnabled(false);
        rate.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                client.setRate(Float.parseFloat((String) rate.getSelectedItem()));
            }
        });
        controller.add(rate);
        final JLabel time = new JLabel();
        controller.add(time);
        client.addPlaybackListener(new PlaybackListener()
        {
            public void playbackStatus(PlaybackEvent e)
            {
                long s = Math.max(0, e.getPlayingAt()) / 1000;
                time.setText((s / 60) + ":" + ((s % 60) < 10 ? "0" : "") + (s % 60));
            }
        });
        registerInterfaceItem(UI_PLAYBACK, UI_ACTION_ITEM, controller);
    }

    private JButton button(String key, final Runnable action)
    {
        JButton b = new JButton(i18n.getString(key));
        b.setEnabled(false);
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                action.run();
            }
        });
        return b;
    }

    /**
     * Enables the controller's buttons and rate while a recording is open.
     */
    private void setOpen(final boolean open)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                Component[] parts = controller.getComponents();
                for (int i = 0; i < parts.length; i++)
                    parts[i].setEnabled(open);
            }
        });
    }

    /**
     * Opens the recording named on the command line and plays it, on a
     * thread of its own.
     */
    public void start()
    {
        if (recording == null)
            return;

        Thread opener = new Thread("PlaybackModule.open")
        {
            public void run()
            {
                try
                {
                    client.play(recording, PlaybackModule.this);
                    setOpen(true);
                    client.play();
                    if (getApplication() != null && client.getConferenceName() != null)
                        getApplication().setAppTitle(client.getConferenceName().getCanonicalName());
                }
                catch (Exception ex)
                {
                    Debug.message(PlaybackModule.this, "start", ex.toString());
                    showError(ex.getMessage());
                }
            }
        };
        opener.setDaemon(true);
        opener.start();
    }

    /**
     * Stops the playback.
     */
    public void stop()
    {
        client.stop();
    }

    /**
     * Tells the user of an error in the recording, and stops reading it.
     */
    public void fillError(URLFillErrorEvent e)
    {
        if (e.isCancelable())
            e.setDisposition(URLFillErrorEvent.DISPOSITION_CANCEL);
        setOpen(false);
        showError(e.getMessage());
    }

    private void showError(String msg)
    {
        ModalDialog.showMessageDialogAsync(-1,
            (getApplication() != null) ? getApplication().getMainContainer() : null,
            i18n.getString("PlaybackModule.cantPlay", recording, msg),
            i18n.getString("PlaybackModule.cantPlayTitle"), JOptionPane.ERROR_MESSAGE);
    }
}
