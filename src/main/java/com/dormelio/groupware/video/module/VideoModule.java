package com.dormelio.groupware.video.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.imps.AuxiliaryControllerAPI;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The video module ("Video"): the window of the {@link VideoBean}, in which
 * participants choose a camera, preview and transmit its picture and watch the
 * pictures of the others.
 */
public final class VideoModule extends ModuleAdapter
    implements ItemListener
{
    /** The accelerator that shows the video window, and hides it from inside. */
    public static final KeyStroke SHOW_VIDEO_ACCELERATOR = KeyStroke.getKeyStroke(KeyEvent.VK_V,
            (Platform.getPlatform() == 2 ? InputEvent.META_MASK : InputEvent.CTRL_MASK)
            | InputEvent.SHIFT_MASK);

    /** Name of the hot key that toggles transmitting. */
    public static final String TRANSMIT_KEY = "transmitHotKey";

    /** The language-specific resources for this module */
    private I18n i18n = new I18n(this);

    private VideoBean videoBean = null;

    private AuxiliaryControllerAPI auxapi = (AuxiliaryControllerAPI)
        Imps.findBest(AuxiliaryControllerAPI.class);

    /** View menu item that shows and hides the video window. */
    private JCheckBoxMenuItem showVideoItem = new CCheckBoxMenuItem();

    /** Tools menu item that sets the number of filmers shown at once. */
    private JMenuItem maxFilmersItem = new CMenuItem();

    /**
     * Class constructor
     */
    public VideoModule()
    {
        super("Video");

        registerModuleType(MOD_MULTIMEDIA);
        registerTitleAndMnemonic(i18n.getString("VideoModule.title"));
        registerIcon(i18n.getIcon("VideoModule.icon"));

        registerHotKey(TRANSMIT_KEY, i18n.getString("VideoModule.transmitHotKeyDesc"),
            new Runnable()
            {
                public void run()
                {
                    if (videoBean != null) {
                        videoBean.toggleTransmit();
                    }
                }
            }, KeyEvent.VK_F9, KeyEvent.CTRL_MASK);
    }

    /**
     * Returns available auxiliary controller API instance or null
     *
     * @return auxapi
     */
    AuxiliaryControllerAPI getAuxAPI()
    {
        return auxapi;
    }

    /**
     * The video module only works in a session.
     *
     * @exception ModuleInapplicableException always
     */
    public void configure() throws ModuleInapplicableException
    {
        throw new ModuleInapplicableException
            ("The video module is only relevant when online.");
    }

    /**
     * Creates the video bean for the session of <code>client</code> and
     * records the menu items, the auxiliary controller button and the
     * preferences panel of the module.
     *
     * @param client the client of the session
     * @param top the frame that owns the module's windows
     */
    public void configure(Client client, Frame top)
    {
        videoBean = new VideoBean();
        videoBean.setModule(this);
        videoBean.setClient(client);

        showVideoItem.setText(getTitle());
        showVideoItem.setAccelerator(SHOW_VIDEO_ACCELERATOR);
        showVideoItem.addItemListener(this);
        // A view item rather than a visibility item, which the application installs for
        // transient modules only: the video window may be opened whether or not it is transient.
        registerInterfaceItem(UI_MENU, UI_VIEW_ITEM, showVideoItem);

        maxFilmersItem.setText(i18n.getString("VideoModule.maxFilmersMenu"));
        maxFilmersItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (videoBean != null) {
                        videoBean.showMaxFilmersDialog();
                    }
                }
            });
        registerInterfaceItem(UI_MENU, UI_ACTION_ITEM, maxFilmersItem);

        registerInterfaceItem(UI_AUX_CON, UI_ACTION_ITEM, videoBean.getAuxSelector());
        registerInterfaceItem(UI_PREFERENCES, UI_CONFIGURATION_ITEM,
            new DeviceDisconnectionPrefsPanel(this, i18n));

        setBean(videoBean);
    }

    /**
     * Starts following the preferences and lays out the video window.
     */
    public void start()
    {
        if (videoBean != null) {
            videoBean.videoInit();
        }
    }

    /**
     * Stops following the preferences and releases the camera.
     */
    public void stop()
    {
        if (videoBean != null) {
            videoBean.videoDeinit();
            videoBean.close();
        }
    }

    public void unconfigure()
    {
        if (videoBean != null) {
            videoBean.setModule(null);
            videoBean = null;
            setBean(null);
        }
    }

    /**
     * Shows or hides the video window; the bean suspends video while it is
     * hidden.
     *
     * @param b whether to show the window
     * @return whether the window changed
     */
    public boolean setVisible(boolean b)
    {
        boolean changed = super.setVisible(b);

        if (showVideoItem.isSelected() != isVisible()) {
            showVideoItem.setSelected(isVisible());
        }

        if (videoBean != null) {
            videoBean.setContentVisible(isVisible());
        }

        return changed;
    }

    /**
     * Shows or hides the video window and the check mark of its menu item, on
     * the event thread.
     *
     * @param show whether to show the window
     */
    void showVideoWindow(final boolean show)
    {
        if (!SwingUtilities.isEventDispatchThread()) {
            Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        showVideoWindow(show);
                    }
                });
            return;
        }

        visibilityItemStateChanged(show);
    }

    /**
     * Closing the video window hides it.
     */
    public boolean requestClose()
    {
        showVideoWindow(false);
        return true;
    }

    /**
     * The menu item was checked or unchecked.
     */
    public void itemStateChanged(ItemEvent e)
    {
        visibilityItemStateChanged(e);
    }
}
