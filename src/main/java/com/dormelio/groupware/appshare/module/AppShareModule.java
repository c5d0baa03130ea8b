/*
 * Connects an application-sharing bean to the meeting framework and keeps the module's toolbar
 * buttons, menus, participant popups, column and presentation state in step with the bean and the
 * meeting. configure(Client, Frame) must run first: it creates the bean, looks up the presentation
 * API and hooks listeners on the client list and the bean, and start, updateUI and the action
 * handlers all rely on those fields. Every change that is not a size change goes to updateUI,
 * which merges repeated requests into one pass on the event thread. That pass works out visibility
 * and enabled flags from the bean state, the selected participants and the presentation API, then
 * installs or removes widgets through a UIElementList. User clicks come back through
 * itemStateChanged and actionPerformed and are passed to the bean, while preference changes come
 * in through preferenceChange.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.imps.AuxiliaryControllerAPI;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.DisabledIcon;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is an implementation of the <code>Module</code> interface which
 * performs application screen sharing and remote control.
 * 
 */

public final class AppShareModule extends ModuleAdapter
    implements PropertyChangeListener, ItemListener,
               ParticipantSelectionListener, ActionListener {


    /** Hotkey label/key constants */
    public static final String REVOKE_KEY = "revokeHotKey";
    /**
     * Hotkey names; registerHotKey and getHotKey use them as keys, so the register methods can
     * tell whether a binding already exists.
     */
    public static final String STOP_KEY = "stopHostingHotKey";
    public static final String SNAP_KEY = "snap2WbdKey";
    static final String OLD_STOP_KEY = "stopHotKey";
    static final String OLD_SNAP_KEY = "snapImageKey";

    /** Preference suffix and default for the scale-to-fit setting */
    private static final String SCALE_TO_FIT_PREF = ".scaleToFit";
    /**
     * Used when the scale preference is missing from loadPreferences and as the fallback when
     * preferenceChange cannot read a boolean from the event.
     */
    private static final boolean SCALE_TO_FIT_DEFAULT = false;

    /** Delay before the module is reported as no longer presentable */
    private static final long PRESENTATION_GRACE = 500L;

    /** The language-specific resources for this module */
    private I18n i18n = new I18n(this);

    // icons

    private ImageIcon hostOnIcon = i18n.getIcon("AppShareModule.hostOnIcon");
    private ImageIcon hostOffIcon = i18n.getIcon("AppShareModule.hostOffIcon");
    /**
     * Limited-host icon pair; setHostLimited swaps it onto hostTool in place of the normal on/off
     * pair.
     */
    private ImageIcon ltdHostOnIcon =
        i18n.getIcon("AppShareModule.ltdHostOnIcon");
    private ImageIcon ltdHostOffIcon =
        i18n.getIcon("AppShareModule.ltdHostOffIcon");

    /**
     * Pause icons; pauseTool shows the "on" icon while selected and the "off" icon otherwise.
     */
    private ImageIcon pauseOnIcon = i18n.getIcon("AppShareModule.pauseOnIcon");
    private ImageIcon pauseOffIcon =
        i18n.getIcon("AppShareModule.pauseOffIcon");


    // UI components

    private JToggleButton hostTool = new JToggleButton(hostOffIcon);
    private JToggleButton pauseTool = new JToggleButton(pauseOffIcon);
    private JButton releaseTool =
        new JButton(i18n.getIcon("AppShareModule.releaseIcon"));
    private JButton toAuxTool =
        new JButton(i18n.getIcon("AppShareModule.toAuxIcon"));

    /**
     * Each toolbar button here has a matching menu item, and both feed itemStateChanged.
     * enableItem sets the enabled state, selection and tooltip of both in one call so they never
     * disagree.
     */
    private JCheckBoxMenuItem hostMenu = new CCheckBoxMenuItem();
    private JCheckBoxMenuItem pauseMenu = new CCheckBoxMenuItem();
    private JSeparator pauseSep = new JSeparator();
    private JSeparator rmtStartSep = new JSeparator();
    private JMenuItem rmtStartMenu = new CMenuItem();
    private JMenuItem rmtCtlMenu = new CMenuItem();
    private JMenuItem giveCtlMenu = new CMenuItem();
    private JMenuItem takeCtlMenu = new CMenuItem();
    private JMenuItem releaseCtlMenu = new CMenuItem();
    private JSeparator ctlMenuSep = new JSeparator();

    /**
     * Participant-popup twins of the menu items; actionPerformed handles each menu/popup pair in
     * the same branch.
     */
    private JMenuItem rmtStartPopup = new CMenuItem();
    private JMenuItem rmtStopPopup = new CMenuItem();
    private JMenuItem rmtCtlPopup = new CMenuItem();
    private JMenuItem giveCtlPopup = new CMenuItem();
    private JMenuItem takeCtlPopup = new CMenuItem();
    private JMenuItem releaseCtlPopup = new CMenuItem();

    /**
     * Menu form of the scaling toggle; reportScalingState keeps it and scaleBtn showing the same
     * value, and a click on either one writes the same preference key.
     */
    private JCheckBoxMenuItem scaleToFit =
        new CCheckBoxMenuItem(i18n.getString("AppShareModule.scaleToFit"));

    private JToggleButton scaleBtn =
        new JToggleButton(i18n.getIcon("AppShareModule.scalingOffIcon"));
    private JToggleButton reqCtlBtn =
        new JToggleButton(i18n.getIcon("AppShareModule.requestCtlIcon"));


    // other data

    private Frame top = null;
    /**
     * Created and registered in configure; the column is shown or hidden by updateUIElements to
     * match the meeting's AppShare.enabled flag.
     */
    private AppShareColumn column = null;

    /**
     * Null before configure and after unconfigure; most paths that touch it check for null first.
     */
    private AppShareBean appBean = null;
    private Client client = null;
    private ClientList clients = null;
    /**
     * Current participant selector, set and cleared by participantSelectionChanged; null means
     * nothing is selected, and the give/take/remote-start commands then do nothing.
     */
    private ParticipantSelector sel = null;

    /**
     * True only while updateUISwing runs. enableItem calls setSelected on the toggle buttons,
     * which fires ItemEvents, and this flag makes itemStateChanged ignore those so they are not
     * mistaken for user clicks.
     */
    private volatile boolean recursive = false;
    /**
     * Merges updateUI calls: once a task is queued, later calls return at once. It is cleared at
     * the start of updateUISwing, so a change that arrives during a pass queues a new one.
     */
    private volatile boolean updatePending = false;
    /**
     * Allows only one delayed "not presentable" timer at a time; the timer task clears it when it
     * runs.
     */
    private boolean presentablePending = false;
    
    /**
     * Looked up in configure and dropped in unconfigure; null means no presentation support, and
     * the presentable and presenting checks are then skipped.
     */
    PresentationModeAPI presentationAPI = null;
    ChangeListener presentationListener = null;
    
    private HostingOptionsPrefsPanel hostingOptionsPrefsPanel = null;
    
    /**
     * Looked up once at construction; when null the auxiliary tool is never shown and its button
     * does nothing.
     */
    private AuxiliaryControllerAPI auxapi = (AuxiliaryControllerAPI)
        Imps.findBest(AuxiliaryControllerAPI.class);
    
    /**
     * Remembered from the last UI pass so removeUI removes exactly the components it installed.
     * Both are either set or null together.
     */
    private Component requestExtraPrivilegesMenuItem = null;
    private Component releaseExtraPrivilegesMenuItem = null;

    /** True while a stop-hosting request for presentation is queued */
    private volatile boolean presentPending = false;


    /**
     * Class constructor
     */

    public AppShareModule() {
        // All framework registration happens here, before configure; the module type, title and
        // icon are fixed for the life of the instance.
        super("ApplicationSharing");

        VersionManager.getInstance().registerComponent(this);
        registerSelectionListener(this);
        registerModuleType(7);
        registerTitleAndMnemonic(i18n.getString("AppShareModule.title"));
        registerIcon(i18n.getIcon("AppShareModule.icon"));

        // Listen for changes to the presentation state
        
        presentationListener = new ChangeListener() {
            // Created here but attached only in configure, and only when a presentation API
            // exists; any change in presentation state triggers a full UI refresh.
            public void stateChanged(ChangeEvent ev) {
                updateUI();
            }
        };
    }

    /**
     * This method returns an array of classes which implement the
     * <code>Command</code> interface and which <code>Interactor</code>s in
     * the module framework are welcome to use.
     *
     * @return  A <code>Class[]</code> value.
     */

    public Class[] getCommandClasses() {
        // A new array is built on each call, listing the command classes other parts of the
        // framework may use against this module.
        return new Class[] {
            StopSharingCmd.class,
            PauseSharingCmd.class,
            ResumeSharingCmd.class,
            ShareApplicationCmd.class,
            ShareScreenCmd.class,
            ShareScreenRegionCmd.class,
        };
    }

    /**
     * This method accepts queries from external controllers about various
     * UI options and preferences which may be clients of the Module instance.
     *
     * @param   which   The option being queried.
     *
     * @return  An <code>Object</code> value in which the value returned is
     * some meaningful response to the inquiry.
     */

    public Object getLayoutHint(int which) {
        // Hints 5, 1 and 12 are forced to FALSE and 15 to TRUE; every other hint falls through to
        // the adapter's default.
        if (which == 5) {
            return Boolean.FALSE;
        }
        else if (which == 1) {
            return Boolean.FALSE;
        }
        else if (which == 12) {
            return Boolean.FALSE;
        }
        else if (which == 15) {
            return Boolean.TRUE;
        }
        else {
            return super.getLayoutHint(which);
        }
    }

    /**
     * This method returns an indication of whether the Module instance is
     * currently deploying any visual content to the client desktop.
     *
     * @return A <code>boolean</code> value indicating whether the module is
     *         viewing.
     */

    public boolean isContentVisible() {
        // Without a bean nothing can be on screen, so this reports false.
        if (appBean == null) return false;

        return appBean.isViewing();
    }

    /**
     * Prepares this module to be presented to the client desktop.
     * <p/>
     * This module will stop hosting in order to present. If it is currently
     * hosting, the user is queried before the hosting is terminated. If the
     * user refuses, <code>false</code> is returned.
     *
     * @return <code>false</code> if the user refused to allow us to present the
     *         module, otherwise <code>true</code>.
     */

    @Override
    public boolean prepareToPresent() {
        // Without a bean it refuses. A module that is viewing also refuses, so presenting never
        // takes away a view in progress.
        if (appBean == null) return false;

        // If we are viewing, return so we don't lose the view.
        if (appBean.isViewing()) return false;

        // If we are hosting we want to be sure that the user really wants us
        // to stop hosting.
        
        if (!presentPending && appBean.isHosting()) {
            // The user is asked only when hosting and no stop is already queued. While
            // presentPending is set, further calls skip the dialog and return true straight away.
            String title = i18n.getString("AppShareModule.queryStopTitle");
            String msg = i18n.getString("AppShareModule.queryStop");

            int choice = ModalDialog.showConfirmDialog(appBean, msg,
                    title, JOptionPane.YES_NO_OPTION);

            if (choice != JOptionPane.YES_OPTION) {
                return false;
            }

            // Clearing presentPending in finally means a stopHosting that throws still allows a
            // later prepareToPresent to ask again.
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        appBean.stopHosting(0);
                    } finally {
                        presentPending = false;
                    }
                }
            };

            // Note that duped requests are not queued for presentation mode

            presentPending = true;
            // presentPending is set before queuing, so a second call made before the task runs
            // does not prompt twice. The method returns true before hosting has actually stopped.
            appBean.queueAction(r, true, true);
        }

        return true;
    }
    

    /**
     * Returns available auxiliary controller API instance or null
     * 
     * @return auxapi
     */

    AuxiliaryControllerAPI getAuxAPI() {
        return auxapi;
    }
    
    /**
     * Returns available presentation API instance or null
     * 
     * @return presentationapi
     */

    PresentationModeAPI getPresentationAPI() {
        return presentationAPI;
    }

    /**
     * This method registers the revoke hotkey if necessary.
     */

    public void registerRevokeKey() {
        // Registers only when no binding exists, so calling again keeps a key the user may have
        // rebound. The default is Ctrl+Space.
        if (getRevokeKey() == null) {
            Runnable revokeAction = new Runnable() {
                public void run() {
                    if (appBean != null) {
                        // The revoke key takes control back from whoever holds it; it does nothing
                        // when there is no bean.
                        appBean.takeControl();
                    }
                }
            };
            registerHotKey(REVOKE_KEY,
                i18n.getString("AppShareModule.revokeHotKeyDesc"),
                revokeAction, KeyEvent.VK_SPACE,
                KeyEvent.CTRL_MASK);
        }
    }
    
    /**
     * This method returns the registered revocation ("Takeback") hotkey.
     *
     * @return  A <code>HotKey</code> value, or null if there isn't one.
     */

    public HotKey getRevokeKey() {
        return getHotKey(REVOKE_KEY);
    }

    /**
     * This method registers the stop hotkey if necessary.
     */

    public void registerStopKey() {
        // The action stops local hosting or selection. Otherwise it asks the remote side to stop,
        // through sendRemoteStop. In both cases it then refreshes the UI.
        Runnable stopAction = new Runnable() {
            public void run() {
                if (appBean != null) {
                    if (appBean.isHosting() || appBean.isSelecting()) {
                        appBean.stop();
                    }
                    else {
                        appBean.sendRemoteStop();
                    }

                    updateUI();
                }
            }
        };

        // As with the revoke key, an existing binding is kept; the default is Ctrl+End.
        if (getStopKey() == null) {
            registerHotKey(STOP_KEY,
                i18n.getString("AppShareModule.stopHotKeyDesc"),
                stopAction, KeyEvent.VK_END, KeyEvent.CTRL_MASK);
        }
    }

    /**
     * This method returns the registered stop hotkey.
     *
     * @return  A <code>HotKey</code> value, or null if there isn't one.
     */

    public HotKey getStopKey() {
        return getHotKey(STOP_KEY);
    }

    /**
     * This method registers the snapshot hotkey if necessary.
     */

    public void registerSnapKey() {
        Runnable snapAction = new Runnable() {
            public void run() {
                // The snapshot runs later on the Swing thread, whatever thread the hotkey fires
                // on, and checks again that the bean exists.
                Debug.swingInvokeLater(new Runnable() {
                    public void run() {
                        if (appBean != null) {
                            appBean.snapImage();
                        }
                    }
                });
            }
        };

        if (getSnapKey() == null) {
            int dftKey = KeyEvent.VK_PRINTSCREEN;
            // On platform code 2 the default key becomes F13 instead of Print Screen; Ctrl is the
            // modifier in both cases.
            if (Platform.getPlatform() == 2) {
                dftKey = KeyEvent.VK_F13;
            }
            registerHotKey(SNAP_KEY,
                i18n.getString("AppShareModule.snapHotKeyDesc"),
                snapAction, dftKey, KeyEvent.CTRL_MASK);
        }
    }

    /**
     * This method returns the registered snap-to-whiteboard hotkey.
     *
     * @return  A <code>HotKey</code> value, or null if there isn't one.
     */

    public HotKey getSnapKey() {
        return getHotKey(SNAP_KEY);
    }

    /**
     * This method returns the <code>Frame</code> which houses the delegate.
     *
     * @return  A <code>Frame</code> value which was provided to the module
     * when it was configured.
     */

    public Frame getTopFrame() {
        return top;
    }


    /**
     * This method is a required method in the interface.
     *
     * @exception ModuleInapplicableException Throws this exception if
     *            configured outside the context of a meeting.
     */

    public void configure() throws ModuleInapplicableException {
        // Always throws: the module only works when configured with a meeting client through
        // configure(Client, Frame).
        throw new ModuleInapplicableException
            ("The AppShare module is only relevant when online.");
    }

    /**
     * This method configures the module in the context of a java object
     * space established with the jinx meeting class.
     *
     * @param client The jinx client associated with the meeting to which
     * the module is being applied.
     * @param top The frame that is to own the top level UI the delegate
     * constructs.
     */

    public void configure(Client client, Frame top) {
        // Must be called before start, updateUI or any handler: clients, appBean and
        // presentationAPI are all first set here.
        this.top = top;
        this.client = client;
        this.clients = client.getClientList();
        
        // When an API is found, the shared presentationListener is attached, and unconfigure later
        // removes the same instance.
        presentationAPI = (PresentationModeAPI)
            Imps.findBest(PresentationModeAPI.class);
        
        if (presentationAPI != null) {
            presentationAPI.addPresentationStateListener(presentationListener);
        }

        // Set up the column
        
        column = new AppShareColumn();
        // The column is registered here; updateUIElements later shows it or hides it to match
        // AppShare.enabled.
        registerUserInfoColumn(column, false);

        // Adjust item labels and components

        hostTool.setSelectedIcon(hostOnIcon);
        pauseTool.setSelectedIcon(pauseOnIcon);

        scaleBtn.setSelectedIcon(i18n.getIcon("AppShareModule.scalingOnIcon"));
        scaleBtn.setToolTipText(i18n.getString("AppShareModule.scaleTip"));
        // A greyed copy of the request-control icon is used while reqCtlBtn is disabled, which
        // happens when access is missing, sharing is off or a recording is playing.
        reqCtlBtn.setDisabledIcon(new DisabledIcon(i18n.getIcon(
            "AppShareModule.requestCtlIcon")));
        reqCtlBtn.setToolTipText(
            i18n.getString("AppShareModule.requestControlTip"));

        hostMenu.setText(i18n.getString("AppShareModule.hostMenuText"));
        pauseMenu.setText(i18n.getString("AppShareModule.pauseMenuText"));
        rmtStartMenu.setText(i18n.getString("AppShareModule.rmtStartMenuText"));
        rmtCtlMenu.setText(i18n.getString("AppShareModule.rmtControlMenuText"));
        giveCtlMenu.setText(i18n.getString("AppShareModule.giveCtlMenuText"));
        takeCtlMenu.setText(i18n.getString("AppShareModule.takeCtlMenuText"));
        releaseCtlMenu.setText(
            i18n.getString("AppShareModule.releaseCtlMenuText"));

        rmtStartPopup.setText(
            i18n.getString("AppShareModule.rmtStartPopupText"));
        rmtStopPopup.setText(
            i18n.getString("AppShareModule.rmtStopPopupText"));
        rmtCtlPopup.setText(
            i18n.getString("AppShareModule.rmtControlPopupText"));
        giveCtlPopup.setText(
            i18n.getString("AppShareModule.giveCtlPopupText"));
        takeCtlPopup.setText(
            i18n.getString("AppShareModule.takeCtlPopupText"));
        releaseCtlPopup.setText(
            i18n.getString("AppShareModule.releaseCtlPopupText"));

        // The host and pause pairs are toggles handled by itemStateChanged; every other widget
        // below fires plain actions handled by actionPerformed.
        hostTool.addItemListener(this);
        hostMenu.addItemListener(this);

        pauseTool.addItemListener(this);
        pauseMenu.addItemListener(this);

        releaseTool.addActionListener(this);
        toAuxTool.addActionListener(this);

        rmtStartMenu.addActionListener(this);
        rmtCtlMenu.addActionListener(this);
        giveCtlMenu.addActionListener(this);
        takeCtlMenu.addActionListener(this);
        releaseCtlMenu.addActionListener(this);

        rmtStartPopup.addActionListener(this);
        rmtStopPopup.addActionListener(this);
        rmtCtlPopup.addActionListener(this);
        giveCtlPopup.addActionListener(this);
        takeCtlPopup.addActionListener(this);
        releaseCtlPopup.addActionListener(this);

        scaleToFit.addActionListener(this);
        scaleBtn.addActionListener(this);
        reqCtlBtn.addActionListener(this);

        // Toolbar buttons are fixed at 28 by 28 pixels.
        hostTool.setPreferredSize(new Dimension(28, 28));
        pauseTool.setPreferredSize(new Dimension(28, 28));
        releaseTool.setPreferredSize(new Dimension(28, 28));
        toAuxTool.setPreferredSize(new Dimension(28, 28));
        toAuxTool.setToolTipText(
            i18n.getString("AppShareModule.toAuxConTip"));

        // The scale button's tooltip follows its selection, whether the user set it or
        // reportScalingState did.
        scaleBtn.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                String tip = null;

                if (scaleBtn.isSelected()) {
                    tip = i18n.getString(
                        "AppShareBean.statusBar.scalingOnTip");
                }
                else {
                    tip = i18n.getString(
                        "AppShareBean.statusBar.scalingOffTip");
                }

                scaleBtn.setToolTipText(tip);
            }
        });
        
        //Installing PrefsPanels:

        hostingOptionsPrefsPanel = new HostingOptionsPrefsPanel(this, i18n);
        // Four preference panels share placement (6, 3). The hosting-options panel is kept in a
        // field so that start can remove it and showOptions can reveal it.
        registerInterfaceItem(6, 3, hostingOptionsPrefsPanel);
        registerInterfaceItem(6, 3,
            new SimulatedKeysPrefsPanel(this, i18n));
        registerInterfaceItem(6, 3,
            new FilteredKeysPrefsPanel(this, i18n));
        registerInterfaceItem(6, 3,
            new RemoteControlPrefsPanel(this, i18n));
        
        // Hook up and initialize property monitoring

        clients.addPropertyChangeListener("chair", this);
        // Meeting-wide chair and AppShare.enabled changes, plus per-client AppShare.access and
        // AppShare.host changes, all reach propertyChange and cause a UI refresh.
        clients.addClientPropertyChangeListener(
            "AppShare.access", this);
        clients.addClientPropertyChangeListener(
            "AppShare.host", this);
        clients.addPropertyChangeListener(
            "AppShare.enabled", this);

        // Allocate the app sharing component

        appBean = new AppShareBean();
        // The bean is created last. Its initial scaling comes from scaleToFit, which stays
        // unselected until loadPreferences runs, and its compression level 2 matches the default
        // in loadPreferences.
        appBean.setClient(this.client);
        appBean.setModule(this);
        appBean.setAppFrame(top);
        appBean.setScaling(scaleToFit.getState());
        appBean.setColorCompression(2);
        // "size" events from the bean resize or hide the module in propertyChange; "state",
        // "scale" and "remoteStarter" events refresh the UI.
        appBean.addPropertyChangeListener("state", this);
        appBean.addPropertyChangeListener("size", this);
        appBean.addPropertyChangeListener("scale", this);
        appBean.addPropertyChangeListener(
            "remoteStarter", this);

        // Hands the bean to the adapter; unconfigure later clears it with setBean(null).
        setBean(appBean);
    }

    /**
     * This method should be called to indicate to the module that the user
     * has changed his preferences regarding image quality.
     *
     * @param q The new UI image quality selection. Value between 0-4.
     */

    public void setQuality(int q) {
        // Accepts 0 to 4 inclusive; for example 5 or -1 throws IllegalArgumentException before
        // anything reaches the bean.
        if (q < 0 || q > 4) {
            throw new IllegalArgumentException("Invalid image quality level: " +
                q);
        }

        appBean.setColorCompression(q);
    }

    /**
     * Applies the edition options for the app sharing module.
     */

    public void start() {
        // The edition option "appShare.suppressHostingOpts" removes the
        // "Hosting options" pane from the preferences.

        Boolean suppressOpts =
            (Boolean)app.getEditionOption("appShare.suppressHostingOpts");

        // A missing option (null) leaves the hosting-options panel in place.
        if (suppressOpts != null && suppressOpts) {
            // Removes the panel registered in configure, so start has to run after configure.
            app.removeInterfaceItem(this, 6, 3,
                                    hostingOptionsPrefsPanel);
        }
        // An edition option to limit the application sharing capabilities.
        Integer limit =
            (Integer)app.getEditionOption("appShare.capabilityLimit");

        if (limit != null) {
            // Applied only when the edition sets a limit; otherwise the bean keeps its own
            // setting.
            appBean.setCapabilityLimit(limit.intValue());
        }

        // Edition option passed on to the bean.

        Boolean autoPresent =
            (Boolean)app.getEditionOption("appShare.autoPresent");

        if (autoPresent != null) {
            // Applied only when the edition supplies the option.
            appBean.setAutoPresent(autoPresent.booleanValue());
        }
    }

    /**
     * this method effectively shuts down the application sharing module.
     */

    public void stop() {
        // Safe to call before configure or after unconfigure, because with no bean it does
        // nothing.
        if (appBean != null) {
            appBean.stop();
        }
    }

    /**
     * This method partially disconnects the module from its execution
     * context and frees the bean it acquired during configuration.
     */

    public void unconfigure() {
        // Detaches the listener and withdraws this module's presentable flag before dropping the
        // API. A delayed presentable task that fires later sees the null and returns early.
        if (presentationAPI != null) {
            presentationAPI.removePresentationStateListener(presentationListener);
            presentationAPI.setPresentable(this, false);
            presentationAPI = null;
        }
        
        // The field is cleared before setBean(null), so later UI passes stop at the appBean null
        // checks.
        if (appBean != null) {
        	appBean = null;
            setBean(null);
        }
    }

    /**
     * Sets whether the module is to display in "nonlinear mode", passing the
     * setting on to the bean.
     *
     * @param nl the requested nonlinear state.
     */

    public void setNonLinear(boolean nl) {
        // The bean hears the nonlinear setting first, and then the adapter records it.
        if (appBean != null) {
            appBean.setNonLinear(nl);
        }

        super.setNonLinear(nl);
    }

    /**
     * This method accepts notifications from the <code>jinx</code> client
     * indicating that interesting things have changed in the meeting.
     *
     * @param e The event encapsulates the reason for the notification and
     * the current value.
     */

    public void propertyChange(PropertyChangeEvent e) {
        // A bean "size" event with a zero or negative side hides the module; any other size shows
        // it and asks the framework for that size. For example, 0x480 hides it, while 800x600
        // makes it visible and requests 800x600.
        if (e.getPropertyName().equals("size")) {
            Dimension siz = (Dimension)e.getNewValue();
            boolean empty = siz.width <= 0 || siz.height <= 0;

            if (empty && isVisible()) {
                setVisible(false);
            }
            else if (!empty) {
                if (!isVisible()) {
                    setVisible(true);
                }

                app.requestSize(this, siz, true, appBean);
            }
        }
        else {
            // Every other watched property (state, scale, remoteStarter, chair, access, host,
            // enabled) leads only to a UI refresh.
            updateUI();
        }
    }

    /** This method is called to let the module report the current target
     * scaling state to the user interface so that it can be displayed in some
     * way such that the user knows the current state of scaling.
     *
     * @param scaling The scaling flag value to be reported.
     */

    public void reportScalingState(boolean scaling) {
        // Both scaling widgets are set in code. Their action listeners fire only on user clicks,
        // so this does not write the preference back.
        scaleToFit.setSelected(scaling);
        scaleBtn.setSelected(scaling);

        if (app != null) {
            if (scaling) {
                // The annotation includes the bean's current scale percent; for example, 75 is
                // passed to the string as "75".
                app.setModuleDisplayAnnotation(this,
                    i18n.getString("AppShareModule.scaledAnno",
                    "" + appBean.getScalePercent()));
            }
            else {
                // An empty annotation clears any scaling label once scaling is off.
                app.setModuleDisplayAnnotation(this, "");
            }
        }
    }

    /**
     * This method redraws the UI to reflect the current state of the app
     * sharing facility.
     *
     * The actual UI updating is deferred to the AWT event thread.
     */

    public void updateUI() {
        // Before the framework sets app, there is nothing to update.
        if (app == null) return;

        // A refresh is already queued, and it will read the latest state when it runs.
        if (updatePending) return;

        updatePending = true;

        Runnable uiTask = new Runnable() {
            public void run() {
                updateUISwing();
            }
        };

        // The task runs on the AWT event thread, where Swing components and toolbars may be
        // changed.
        Debug.swingInvokeOnEventThread(uiTask);
    }

    /**
     * This method redraws the UI to reflect the current state of the app
     * sharing facility.
     */

    private void updateUISwing() {
        // recursive is reset in finally, so an exception during the pass cannot leave item events
        // blocked for good.
        try {
            recursive = true;
            // Cleared first, so a change that arrives while this pass runs queues a new one
            // instead of being lost.
            updatePending = false;

            // set the appshare annotation and toolbar image according to the
            // prefered scaling mode

            reportScalingState(appBean == null ? false : appBean.isScaling());

            // handle the disabled app sharing case

            if (!clients.isPropertyShared("AppShare.enabled")) {
                // When sharing is disabled for the meeting, all items are removed, the module's
                // size request is dropped, the module is hidden and the column is hidden.
                removeUI();
                app.requestSize(this, null, false);
                setVisible(false);

                if (isColumnVisible()) {
                    setColumnVisible(false);
                }

                if (AppShareDebug.UI.show()) {
                    Debug.message(this, "updateUI",
                        "AppShare.enabled is FALSE");
                }

                return;
            }

            // Reached after unconfigure; there is no bean state left to show.
            if (appBean == null) return;

            updateUIElements();
        }
        finally {
            recursive = false;
        }
    }
    
    /**
     * Bring visible or not
     *
     * @param b - visible or not
     */

    public boolean setVisible(boolean b) {
        // The bean's feed visibility always follows the module's own visibility.
        if (appBean != null) {
            appBean.setFeedVisible(b);
        }

        return super.setVisible(b);
    }
    
    /**
     * Updates all the elements of the UI.  Building/changing contents of
     * toolbars is supposed to be called in the EDT only (Swing facts of life)
     */

    private void updateUIElements() {
        Chair chair = ChairProtocol.getChair(clients);
        ClientInfo me = clients.getMyClient();

        // Until this client appears in the list, no sharing UI is shown.
        if (me == null) {
            removeUI();
            return;
        }

        appBean.setHostName();

        short myGrp = me.getGroupID();
        // Without a selector, the count is 0 and every flag that needs a selection stays false.
        int nSel = sel == null ? 0 : sel.getSelectedParticipantCount();
        ClientInfo selected[] = null;
        boolean amSelected = false;
        boolean hostSelected = false;
        boolean controllerSelected = false;
        boolean accessSelected = false;
        boolean rmtStarterSelected = false;
        short rmtStartAddr = appBean == null ? (short)-32767 :
            appBean.getRemoteStarter();
        TelephonyAPI telephony = (TelephonyAPI)
            Imps.findBest(TelephonyAPI.class);
        // True when there is no telephony API. Otherwise it becomes true if any selected
        // participant is not a bridge; for example, selecting one bridge and one ordinary
        // participant gives true.
        boolean notBridge = telephony == null;
        
        if (nSel > 0) {
            selected = sel.getSelectedParticipants();

            for (int ix = 0; selected != null && ix < selected.length; 
                    ix++) {
                ClientInfo ci = selected[ix];
                
                
                notBridge |= (telephony != null && !telephony.isBridge(ci.getAddress()));

                if (ci.isMe()) {
                    amSelected = true;
                }

                // Only participants in this client's group count toward the host, controller,
                // access and remote-starter flags. A remote starter counts only if this client was
                // not already found earlier in the array.
                if (ci.getGroupID() == myGrp) {
                    if ((ci.getAddress() == rmtStartAddr) && !amSelected) {
                        rmtStarterSelected = true;
                    }

                    if (ci.getProperty("AppShare.host", false)) {
                        hostSelected = true;
                    }

                    if (ci.getProperty("AppShare.control", false)) {
                        controllerSelected = true;
                    }

                    // Overwritten on each same-group participant, so it holds the last one's
                    // value; canRemoteStart, which reads it, also requires exactly one selection.
                    accessSelected = ci.getProperty(
                        "AppShare.access", false);
                }
            }
        }

        // State 1 is treated below as idle and state 3 as controlling; the switch further down
        // sets the widgets for states 1 to 9.
        int state = appBean == null ? 0 : appBean.getState();
        boolean presentingOther = false;
        boolean presentingMe = false;
        
        // At most one of the two is true. Both stay false when there is no API or nothing is being
        // presented.
        if (presentationAPI != null &&
                presentationAPI.isPresenting()) {
            presentingOther = presentationAPI.getPresentedModule() != this;
            presentingMe = !presentingOther;
        }
        
        boolean amChair = chair.isMe();
        boolean playback = appBean != null && appBean.isPrerecorded();
        boolean access = me.getProperty("AppShare.access", false);
        boolean enabled = clients.getProperty("AppShare.enabled",
            false);
        boolean able = appBean == null ? false : appBean.canHost();
        // Hosting needs personal access, meeting-wide enabling, bean capability and no playback.
        // The region and app variants also need the bean's own per-mode support.
        boolean canHost = access && enabled && able && !playback;
        boolean canHostRegion = canHost && appBean != null && 
            appBean.canHostRegions();
        boolean canHostApps = canHost && appBean != null && 
            appBean.canHostApps();
        boolean idle = state == 1;
        // During playback the module never counts as hosting, so the pause, give and aux controls
        // stay off.
        boolean hosting = appBean != null && appBean.isHosting() && !playback;
        boolean sharing = hosting & 
            (appBean == null ? false : appBean.isShared());
        boolean viewing = appBean == null ? false : appBean.isViewing();
        boolean controller = state == 3 &&
            !playback;
        boolean isRemoteStarter = 
            appBean == null ? false : appBean.isRemoteStarter();
        boolean wasStartedRemote = 
            appBean == null ? false : appBean.isHostingForRemoteStart();
        // Give needs hosting and exactly one selected participant who is neither this client, a
        // host nor the current controller. For example, hosting with one ordinary peer selected
        // gives true, while selecting two peers gives false.
        boolean canGive = hosting && (nSel == 1) && !controllerSelected &&
            !amSelected && !hostSelected;
        // Take needs sharing and exactly one selected participant who is the current controller.
        boolean canTake = sharing && (nSel == 1) && controllerSelected &&
            !amSelected && !hostSelected;
        boolean canRelease = controller && !playback;
        boolean canReleasePopup = canRelease && (nSel == 1) &&
            (amSelected || hostSelected);
        // Remote start needs idle state, meeting and personal access, exactly one selected
        // non-bridge peer with access, no playback, and no other module being presented.
        boolean canRemoteStart = notBridge && (nSel == 1) && access && enabled && idle &&
            accessSelected && !amSelected && !playback && !presentingOther;
        // Remote stop is open to a viewer who is the chair or who started the remote session.
        boolean canRemoteStop = viewing && (amChair || isRemoteStarter) &&
            !playback;
        boolean canRemoteCtl = (nSel == 1) && access && viewing &&
            !controller && hostSelected && !amSelected && !playback;
        boolean canRemoteStopPopup = canRemoteStop && (nSel == 1) &&
            hostSelected && !amSelected;
        // The host control appears when hosting or remote stop is possible. Presenting another
        // module disables hosting but leaves remote stop enabled.
        boolean showHost = canHost || canRemoteStop;
        boolean enableHost = (canHost && !presentingOther) || 
                canRemoteStop;
        boolean showPause = enabled && hosting;
        boolean showWindow = appBean == null ? false : appBean.isPresented();
        boolean showAuxTool = auxapi != null && hosting;
        
        if (AppShareDebug.UI.show()) {
            Debug.message(this, "updateUIElements",
                "Enabled=" + enabled +
                " Access=" + access +
                " Able=" + able +
                " Playback=" + playback +
                " PresentingOther=" + presentingOther +
                " Hosting=" + hosting +
                (wasStartedRemote ? "(remote=" + rmtStartAddr + ")" : "") +
                " Viewing=" + viewing +
                " State=" + AppShareBean.getStateName(state) +
                (idle ? ":idle" : "") +
                (viewing ? ":view" : "") +
                (hosting ? ":host" : "") +
                (sharing ? ":share" : "") +
                (controller ? ":ctrl" : "") +
                " Chair=" + amChair +
                " ShowHost=" + showHost +
                " ShowPause=" + showPause +
                " CanGive=" + canGive +
                " canTake=" + canTake +
                " CanRelease=" + canRelease +
                " canHost=" + canHost +
                " canRemoteStart=" + canRemoteStart +
                " canRemoteStop=" + canRemoteStop +
                (canRemoteStopPopup ? "(+PartMenu)" : "") +
                " canRemoteCtl=" + canRemoteCtl +
                " ShowWindow=" + showWindow +
                " showAuxTool=" + showAuxTool +
                " nSelected=" + nSel +
                " amSelected=" + amSelected +
                " hostSelected=" + hostSelected +
                " ctrlSelected=" + controllerSelected +
                " accessSelected=" + accessSelected +
                " rmtStarterSelected=" + rmtStarterSelected +
                " ColumnVisible=" + isColumnVisible() +
                " ModuleVisible=" + isVisible());
        }

        // Update PresentationAPI based on whether the app is viewing
        // or hosting
        
        boolean presentable = false;
        
        // The presentable flag is only kept up to date while the presentation API reports itself
        // available.
        if (presentationAPI != null && presentationAPI.isAvailable()) {
            presentable = hosting || viewing;

            if (presentationAPI.isPresentable(this) != presentable) {
                if (AppShareDebug.UI.show()) {
                    Debug.message(this, "updateUIElements",
                        "presentable=" + presentable + 
                        " mod.isPresentable=" + presentationAPI.isPresentable(this) +
                        " hosting=" + hosting + " viewing=" + viewing);
                }
                
                // Becoming presentable is applied at once. Losing it is put off by
                // PRESENTATION_GRACE (500 ms), with at most one pending timer, so a brief drop
                // does not withdraw the module.
                if (presentable) {
                    presentationAPI.setPresentable(this, presentable);
                }
                else if (!presentablePending) {
                    Runnable task = new Runnable() {
                        public void run() {
                            // Cleared first, so the next UI pass can schedule another timer if one
                            // is needed.
                            presentablePending = false;
                            
                            // unconfigure may have dropped the API while the timer was pending.
                            if (presentationAPI == null) {
                                return;
                            }
                            
                            // Recomputed from the bean at fire time, not taken from the scheduling
                            // pass. For example, if hosting stops and restarts within 500 ms, the
                            // flag already matches and nothing changes.
                            boolean playback = 
                                appBean != null && appBean.isPrerecorded();
                            boolean hosting = 
                                appBean != null && appBean.isHosting() && !playback;
                            boolean viewing = 
                                appBean == null ? false : appBean.isViewing();
                            boolean presentable = hosting || viewing;
                            
                            if (presentationAPI.isPresentable(AppShareModule.this) == 
                                    presentable) {
                                return;
                            }
                            
                            if (AppShareDebug.UI.show()) {
                                Debug.message(this, "run(updateUIElements)",
                                    "presentable=" + presentable + 
                                    " mod.isPresentable=" + 
                                        presentationAPI.isPresentable(AppShareModule.this) +
                                    " hosting=" + hosting + " viewing=" + viewing);
                            }
                            
                            presentationAPI.setPresentable(AppShareModule.this, 
                                presentable);
                        }
                    };
                    
                    // A one-shot timer; presentablePending stays set until its task runs.
                    LightweightTimer timer = new LightweightTimer((byte)2, task);
                    timer.scheduleIn(PRESENTATION_GRACE);
                    presentablePending = true;
                }
            }
        }

        // Request control needs personal access, meeting-wide enabling and no playback.
        reqCtlBtn.setEnabled(access && enabled && !playback);
        reqCtlBtn.setToolTipText(
            i18n.getString("AppShareBean.statusBar.reqControlTip"));

        // unconditionally set the control button to the preferred visibility
        
        app.setInterfaceItemVisible(this, 8, 2,
            reqCtlBtn, presentingMe);

        // Like the request-control button just above, the scale button is visible only while this
        // module is the one being presented.
        app.setInterfaceItemVisible(this, 8, 3,
            scaleBtn, presentingMe);

        // Make the column visible/invisible
        
        if (isColumnVisible() != enabled) {
            // The column is shown exactly when sharing is enabled for the meeting.
            setColumnVisible(enabled);
        }

        // Sets the host and pause pairs for each bean state. The host pair is selected in states 2
        // to 9. In states 2 and 3 it is enabled only when remote stop is possible, and its tooltip
        // key switches to "remoteStop". Pause is enabled in states 6 to 9 and selected only in 9.
        // Any other state leaves the widgets as they were.
        switch (state) {
        case 1:
            enableItem(hostTool, hostMenu, enableHost, false, "host");
            enableItem(pauseTool, pauseMenu, false, false, "pause");

            break;

        case 2:
            enableItem(hostTool, hostMenu, canRemoteStop, true,
                (canRemoteStop ? "remoteStop" : "host"));
            enableItem(pauseTool, pauseMenu, false, false, "pause");

            break;

        case 3:
            enableItem(hostTool, hostMenu, canRemoteStop, true,
                (canRemoteStop ? "remoteStop" : "host"));
            enableItem(pauseTool, pauseMenu, false, false, "pause");

            break;

        case 4:
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, false, false, "pause");

            break;

        case 5:
            enableItem(hostTool, hostMenu, false, true, "host");
            enableItem(pauseTool, pauseMenu, false, false, "pause");

            break;

        case 6:
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, true, false, "pause");

            break;

        case 7:
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, true, false, "pause");

            break;

        case 8:
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, true, false, "pause");

            break;

        case 9:
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, true, true, "pause");

            break;

        default:
            break;
        }

        // Controlling takes priority over sharing; when neither applies, the tooltip keeps its
        // last text.
        if (controller) {
            releaseTool.setToolTipText(
                i18n.getString("AppShareModule.releaseToolTip"));
        }
        else if (sharing) {
            releaseTool.setToolTipText(
                i18n.getString("AppShareModule.revokeToolTip"));
        }

        // The same host menu item doubles as the remote-stop command, so its label follows
        // canRemoteStop.
        if (canRemoteStop) {
            hostMenu.setText(i18n.getString("AppShareModule.hostRmtMenuText"));
        }
        else {
            hostMenu.setText(i18n.getString("AppShareModule.hostMenuText"));
        }

        // Reflects whether this client holds control; the button's action listener is not fired by
        // this call.
        reqCtlBtn.setSelected(controller);
        giveCtlMenu.setEnabled(canGive);
        takeCtlMenu.setEnabled(canTake);
        releaseCtlMenu.setEnabled(canRelease);
        rmtStartMenu.setEnabled(canRemoteStart);
        rmtCtlMenu.setEnabled(canRemoteCtl);
        pauseMenu.setEnabled(showPause);
        
        // Records the wanted visibility of every item. The order of the addItem calls is the order
        // installItems adds them in, so it sets where each item appears.
        UIElementList list = new UIElementList(this);
        
        list.addItem(showHost, 2, 2,
            hostTool);
        list.addItem(showPause, 2, 2,
            pauseTool);
        list.addItem(controller || sharing, 2, 
                2, releaseTool);
        list.addItem(showAuxTool, 2, 
            2, toAuxTool);
        list.addItem(canHost, 1, 2,
            hostMenu);
        
        // The bean's share-desktop and share-apps items follow the host menu; null items are
        // dropped by addItem.
        if (appBean != null) {
            list.addItem(canHostRegion, 1, 
                2, appBean.getShareDesktopMenuItem());
            list.addItem(canHostApps, 1, 2,
                    appBean.getShareAppsMenuItem());
        
            // Special case here.  Add privilege items directly after
            // share desktop and share apps so that we know where to
            // remove them.
            requestExtraPrivilegesMenuItem = 
                appBean.getRequestExtraPrivilegesMenuItem();
            releaseExtraPrivilegesMenuItem = 
                appBean.getReleaseExtraPrivilegesMenuItem();
        
            // The privilege items are used only as a pair. If either is missing, both fields are
            // cleared so removeUI skips them.
            if (requestExtraPrivilegesMenuItem != null && 
                    releaseExtraPrivilegesMenuItem != null) {
                list.addItem(canHost, 1, 2,
                    requestExtraPrivilegesMenuItem);
                list.addItem(canHost, 1, 2,
                    releaseExtraPrivilegesMenuItem);
            }
            else {
                requestExtraPrivilegesMenuItem = null;
                releaseExtraPrivilegesMenuItem = null;
            }
        }
        
        list.addItem(canHost, 1, 2,
            ctlMenuSep);
        list.addItem(canHost, 1, 2,
            giveCtlMenu);
        list.addItem(canHost, 1, 2,
            takeCtlMenu);
        // Release control is listed whenever sharing is enabled and nothing is playing back, even
        // when this client cannot host.
        list.addItem(enabled && !playback, 1, 
                2, releaseCtlMenu);
        list.addItem(canHost, 1, 2,
            rmtStartSep);
        list.addItem(canHost, 1, 2,
            rmtStartMenu);
        list.addItem(canHost, 1, 2,
            rmtCtlMenu);
        // Listed only when the bean's static CAN_SCALE allows scaling.
        list.addItem(AppShareBean.CAN_SCALE, 1,
            3, scaleToFit);
        list.addItem(canRemoteStart, 3,
            2, rmtStartPopup);
        list.addItem(canRemoteStopPopup, 3,
            2, rmtStopPopup);
        list.addItem(canRemoteCtl, 3,
            2, rmtCtlPopup);
        list.addItem(canGive, 3,
            2, giveCtlPopup);
        list.addItem(canTake, 3,
            2, takeCtlPopup);
        list.addItem(canReleasePopup, 3,
            2, releaseCtlPopup);
        
        // The bean adds its own items here, after the popups and before the pause separator.
        if (appBean != null) {
            // Add application-specific items
            appBean.updateUI(list);
        }

        list.addItem(canHost, 1, 2, 
            pauseSep);
        list.addItem(canHost, 1, 2, 
            pauseMenu);
        
        // Rebuilds only when some item's wanted visibility differs from what is installed.
        // Everything is removed first and then reinstalled in list order, so items keep a fixed
        // order.
        if (list.itemVisibilityChanged()) {
            removeUI();
            list.installItems();
        }

        // The module window follows the bean's presented state; the size request is dropped before
        // the visibility changes.
        if (showWindow != app.isModuleVisible(AppShareModule.this)) {
            app.requestSize(this, null, false);
            setVisible(showWindow);
        }
    }

    /**
     * Removes every item this module or its bean can install, whether or not it is currently
     * shown.
     */
    private void removeUI() {
        if (AppShareDebug.UI.show()) {
            Debug.message(this, "removeUI",
                "Removing app sharing UI elements");
        }

        showItem(false, 2, 2,
            hostTool);
        showItem(false, 2, 2,
            pauseTool);
        showItem(false, 2, 2,
            releaseTool);
        showItem(false, 2, 2,
            toAuxTool);
        showItem(false, 1, 2, hostMenu);
        showItem(false, 1, 2, pauseSep);
        showItem(false, 1, 2, pauseMenu);
        showItem(false, 1, 2, ctlMenuSep);
        showItem(false, 1, 2,
            giveCtlMenu);
        showItem(false, 1, 2,
            takeCtlMenu);
        showItem(false, 1, 2,
            releaseCtlMenu);
        showItem(false, 1, 2, rmtStartSep);
        showItem(false, 1, 2, rmtStartMenu);
        showItem(false, 1, 2, rmtCtlMenu);
        showItem(false, 1, 3,
                 scaleToFit);
        showItem(false, 3, 2,
                 rmtStartPopup);
        showItem(false, 3, 2,
                 rmtStopPopup);
        showItem(false, 3, 2,
                 rmtCtlPopup);
        showItem(false, 3, 2,
                 giveCtlPopup);
        showItem(false, 3, 2,
                takeCtlPopup);
        showItem(false, 3, 2,
                 releaseCtlPopup);

        if (appBean != null) {
            showItem(false, 1, 2, 
                appBean.getShareAppsMenuItem());
            showItem(false, 1, 2, 
                appBean.getShareDesktopMenuItem());

            // The release item is set together with the request item, so checking one covers both.
            if (requestExtraPrivilegesMenuItem != null) {
                showItem(false, 1, 2,
                    requestExtraPrivilegesMenuItem);
                showItem(false, 1, 2,
                    releaseExtraPrivilegesMenuItem);
            }

            // The bean removes the items it added through updateUI(list).
            appBean.removeUI(this, app);
        }
    }

    /**
     * Null components are ignored, since bean menu items may be absent.
     */
    private void showItem(boolean show, int where, int kind, Component what) {
        if (what == null) return;

        if (show) {
            app.addInterfaceItem(this, where, kind, what);
        }
        else {
            app.removeInterfaceItem(this, where, kind, what);
        }
    }

    /**
     * Builds the tooltip key from tip and select; for example, "host" with select=true gives
     * "AppShareModule.hostOnTip". It is called only from within updateUISwing, so the ItemEvents
     * from setSelected are ignored through recursive.
     */
    private void enableItem(JToggleButton tool, JCheckBoxMenuItem menu,
                            boolean enable, boolean select, String tip) {
        String fullTip = "AppShareModule." + tip;

        if (select) {
            fullTip += "OnTip";
        }
        else {
            fullTip += "OffTip";
        }

        String tipText = i18n.getString(fullTip);

        tool.setEnabled(enable);
        menu.setEnabled(enable);
        tool.setSelected(select);
        menu.setSelected(select);
        tool.setToolTipText(tipText);
        menu.setToolTipText(tipText);
    }
    
    /**
     * Reveals the hosting-options panel registered in configure.
     */
    void showOptions() {
        app.setInterfaceItemVisible(this, 6, 3,
                                    hostingOptionsPrefsPanel, true);
    }

    /**
     * This method accepts notifications from the jinx client indicating that
     * interesting things have changed with respect to what is being selected.
     *
     * @param e The selection event encapsulates the reason for the
     * selection change, along with a useful selector object.
     */

    public void participantSelectionChanged(ParticipantSelectionEvent e) {
        // Type 1 stores the new selector and type 2 clears it; other types keep the current one. A
        // refresh follows in every case.
        switch (e.getType()) {
        case 1: {
            sel = e.getParticipantSelector();
            break;
        }

        case 2: {
            sel = null;
            break;
        }

        default:
            break;
        }

        updateUI();
    }

    /**
     * This method accepts notifications from the host and pause buttons.
     *
     * @param e The item event provides what we need to know about the
     * indicated button press.
     */

    public void itemStateChanged(ItemEvent e) {
        // Item events fired during updateUISwing come from code, not from the user.
        if (recursive) return;
    
        Object src = e.getSource();
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;

        // Selecting the host toggle asks to host unless the presentation API reports any presented
        // module. In that case a dialog explains the refusal and updateUI turns the toggle back
        // off.
        if (src == hostTool || src == hostMenu) {
            // we don't trigger an immediate hosting request if the presentation 
            // mode API reports presenting some other module, but instead abort
            // the action and put up a modal dialog explaining why the request
            // is being denied.
            
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (presentationAPI != null) {
                    Module pm = presentationAPI.getPresentedModule();
                    
                    if (pm != null) {
                        String msg = i18n.getString(
                            "AppShareModule.notWhilePresentingMsg", pm.getTitle());
                        String title = i18n.getString(
                            "AppShareModule.notWhilePresentingTitle");
                        
                        ModalDialog.showMessageDialogAsync(
                            15, top, msg, 
                            title, JOptionPane.OK_OPTION);
                            
                        // The toggle is already selected at this point, so the refresh is needed
                        // to put it back to match the bean.
                        updateUI();
                        return;
                    }
                }
                
                // A request only; the toggle's final state comes from the bean's later state
                // events.
                appBean.requestToHost();
            }
            else {
                // Deselecting stops local hosting first, then cancels an in-progress selection,
                // and otherwise asks the remote host to stop.
                if (appBean.isHosting()) {
                    appBean.stop();
                }
                else if (appBean.isSelecting()) {
                    appBean.cancelSelection();
                }
                else {
                    appBean.sendRemoteStop();
                }
            }

            updateUI();
        }
        else if (src == pauseTool || src == pauseMenu) {
            // The pause toggle maps straight onto the bean's paused flag.
            appBean.setPaused(selected);
        }
    }

    /**
     * This method accepts user initiated events from the menus, popups and
     * buttons. That is, controller selection, remote start, remote stop,
     * and takeback requests are routed through here.
     *
     * @param e The action event details what command it represents and from
     * what widget the command springs.
     */

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src == null) return;

        // Give control needs exactly one selected participant in this client's group. Otherwise it
        // returns silently, or shows an out-of-group dialog, and nothing is sent.
        if (src == giveCtlMenu || src == giveCtlPopup) {
            if (sel == null) {
                return;
            }
            else {
                if (sel.getSelectedParticipantCount() != 1) {
                    return;
                }

                ClientInfo to[] = sel.getSelectedParticipants();

                if (to[0].getGroupID() != client.getGroupID()) {
                    String grp = LabelProps.get(clients, "Label.group");

                    ModalDialog.showMessageDialogAsync(
                        -1, top,
                            i18n.getString("AppShareModule.outOfGroupMsg", 
                                grp), 
                            i18n.getString("AppShareModule.outOfGroupTitle", 
                                grp),
                            JOptionPane.OK_OPTION);
                    return;
                }

                // The revoke hotkey is passed along with the target's address.
                appBean.giveControl(to[0].getAddress(),
                    getHotKey(REVOKE_KEY), true);
            }
        }
        else if (src == takeCtlMenu || src == takeCtlPopup) {
            appBean.takeControl();
        }
        else if (src == releaseCtlMenu || src == releaseCtlPopup) {
            appBean.releaseControl();
        }
        else if (src == releaseTool) {
            // The release tool takes control back while shared and gives it up while controlling;
            // in any other state it does nothing.
            if (appBean.isShared()) {
                appBean.takeControl();
            }
            else if (appBean.isControlling()) {
                appBean.releaseControl();
            }
        }
        else if (src == toAuxTool) {
            if (auxapi != null) {
                auxapi.showAuxiliary();
            }
        }
        else if (src == scaleToFit) {
            // Only the preference is written here. The registered listener then calls
            // preferenceChange, which changes the bean's scaling.
            getPreferences().setSetting(getPrefix() + SCALE_TO_FIT_PREF,
                                        scaleToFit.getState());
        }
        else if (src == reqCtlBtn) {
            // Selecting sends a request and turns the button off again straight away. After that,
            // updateUI selects it only once this client is controlling.
            if (reqCtlBtn.isSelected()) {
                appBean.requestControl();
                reqCtlBtn.setSelected(false);
            }
            else {
                appBean.releaseControl();
            }
        }
        else if (src == scaleBtn) {
            getPreferences()
                .setSetting(getPrefix() + SCALE_TO_FIT_PREF, scaleBtn
                            .isSelected());
        }
        else if (src == rmtStartMenu || src == rmtStartPopup) {
            // Same selection and group checks as give control, with the remote-start dialog
            // strings.
            if (sel == null) {
                return;
            }
            else {
                if (sel.getSelectedParticipantCount() != 1) {
                    return;
                }

                ClientInfo to[] = sel.getSelectedParticipants();

                if (to[0].getGroupID() != client.getGroupID()) {
                    String grp = LabelProps.get(clients, "Label.group");

                    ModalDialog.showMessageDialogAsync(
                        -1, top,
                            i18n.getString("AppShareModule.badGroupRmtStartMsg",
                                grp), 
                                i18n.getString(
                                    "AppShareModule.badGroupRmtStartTitle", 
                                    grp),
                                JOptionPane.OK_OPTION);
                    return;
                }

                // The remote-start and remote-control commands differ only in the second argument,
                // 1 here and 4 below.
                appBean.sendRemoteStart(to[0].getAddress(), 
                        1, 0);
            }
        }
        else if (src == rmtCtlMenu || src == rmtCtlPopup) {
            if (sel == null) {
                return;
            }
            else {
                if (sel.getSelectedParticipantCount() != 1) {
                    return;
                }

                ClientInfo to[] = sel.getSelectedParticipants();

                // The remote-control command reuses the remote-start dialog strings.
                if (to[0].getGroupID() != client.getGroupID()) {
                    String grp = LabelProps.get(clients, "Label.group");

                    ModalDialog.showMessageDialogAsync(
                        -1, top,
                            i18n.getString("AppShareModule.badGroupRmtStartMsg", 
                                grp),
                            i18n.getString("AppShareModule.badGroupRmtStartTitle", 
                                grp),
                            JOptionPane.OK_OPTION);
                    return;
                }

                appBean.sendRemoteStart(to[0].getAddress(), 
                        4, 0);
            }
        }
        else if (src == rmtStopPopup) {
            // Sends a remote stop without checking the selection, because the popup is listed only
            // when canRemoteStopPopup holds.
            appBean.sendRemoteStop();
        }
    }

    /**
     * This method implements the <code>Module</code> method for loading user
     * preferences pertaining to this delegate: image quality and scaling.
     *
     * @param prefix String prefix to use for all property keys.
     * @param p The user preferences from which data is to be read.
     */

    public void loadPreferences(String prefix, Preferences p) {
        // All four watched preference keys go to preferenceChange through this one listener.
        PropertyChangeListener l = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                preferenceChange(e);
            }
        };

        registerPreferenceChangeListener(prefix + ".colorCompression",
                                         l);
        registerPreferenceChangeListener(prefix + ".keystrokes",
                                         l);
        registerPreferenceChangeListener(prefix + ".keyfilter",
                                         l);
        registerPreferenceChangeListener(prefix + SCALE_TO_FIT_PREF, l);
        super.loadPreferences(prefix, p);

        // With no preferences, the listeners are still registered but no values are applied.
        if (p == null) {
            return;
        }

        // Defaults to 2 and is clamped into 0 to 4 before setQuality; for example, a stored 7
        // becomes 4 and -3 becomes 0.
        int q = p.getIntegerSetting(prefix + ".colorCompression",
                                    2);
        q = Math.min(q, 4);
        q = Math.max(q, 0);
        setQuality(q);

        boolean scaleVal =
            p.getBooleanSetting(prefix + SCALE_TO_FIT_PREF, SCALE_TO_FIT_DEFAULT);

        // When the attendee service is enabled and not echoing data, scaling is forced off
        // whatever the stored value.
        if (AttendeeService.AttendeeServiceEnabled
                && !AttendeeService.isEchoingData()) {
            scaleVal = false;
        }

        // The bean scales only if CAN_SCALE allows it. Any failure while applying falls back to
        // showing scaling off.
        try {
            reportScalingState(scaleVal);

            if (appBean != null) {
                appBean.setScaling(AppShareBean.CAN_SCALE &&
                                   scaleVal);
            }
        }
        catch (Throwable t) {
            reportScalingState(false);
        }
    }

    /**
     * Keys are matched against the current prefix, which must be the same prefix used to register
     * them in loadPreferences.
     */
    private void preferenceChange(PropertyChangeEvent e) {
        String name = e.getPropertyName();
        String prefix = getPrefix();

        if (name.equals(prefix + ".colorCompression")) {
            // A value that cannot be read as an integer becomes -1 and is ignored.
            int q = Preferences.integerValue(e.getNewValue(), -1);

            if (q != -1) {
                setQuality(q);
            }
        }
        else if (name.equals(prefix + ".keystrokes")) {
            // Runs on the Swing thread: the UI refreshes and then the bean reloads its simulated
            // keystrokes.
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    updateUI();
                    appBean.reloadSimulatedKeystrokes();
                }
            });
        }
        else if (name.equals(prefix + ".keyfilter")) {
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    appBean.loadFilteredKeystrokes();
                }
            });
        }
        else if (name.equals(prefix + SCALE_TO_FIT_PREF)) {
            // Acts only when scaling is supported and the value really changed. A visible viewer
            // then asks for the size of the bean's area of interest, so the window fits the new
            // mode.
            boolean enabled = Preferences.booleanValue(e.getNewValue(),
                SCALE_TO_FIT_DEFAULT);

            if (AppShareBean.CAN_SCALE && appBean.isScaling() != enabled) {
                appBean.setScaling(enabled);

                if (appBean.isViewing() && app.isModuleVisible(this)) {
                    app.requestSize(this, appBean.getAOI().getSize(), true,
                                    appBean);
                }

                updateUI();
            }
        }
    }

	/**
	 * Swaps both host icons at once, so the selected and unselected looks always come from the
	 * same pair.
	 */
	protected void setHostLimited(boolean isLimited) {
		this.hostTool.setIcon(isLimited ? this.ltdHostOffIcon : this.hostOffIcon);
		this.hostTool.setSelectedIcon(isLimited ? this.ltdHostOnIcon : this.hostOnIcon);
	}
    
    /**
     * One wanted-visibility entry; where and type are passed unchanged to showItem as placement
     * and kind.
     */
    class UIElementRec {
        int id = 0;
        boolean show = false;
        int where = 0;
        int type = 0;
        Component item = null;
        
        UIElementRec (boolean show, int where, int type, Component item) {
            this.show = show;
            this.where = where;
            this.type = type;
            this.item = item;
        }
    }
    
    /**
     * Raw list of UIElementRec entries. Each entry is created through the module, because
     * UIElementRec is an inner class.
     */
    public static class UIElementList extends ArrayList {
        private final AppShareModule module;
        
        public UIElementList(AppShareModule module) {
            this.module = module;
        }
        
        public void addItem(boolean show, int where, int type, Component item) {
            // Null components are never recorded, so the install and compare loops need no null
            // checks.
            if (item == null) return;
            
            add(module.new UIElementRec(show, where, type, item));
        }
        
        /**
         * Returns true at the first entry whose wanted visibility differs from the framework's; an
         * empty list gives false.
         */
        boolean itemVisibilityChanged() {
            Iterator it = iterator();
            
            while (it.hasNext()) {
                UIElementRec cur = (UIElementRec)it.next();
                
                if (cur.show != module.app.isInterfaceItemVisible(module, 
                        cur.item)) {
                    return true;
                }
            }
            
            return false;
        }
        
        /**
         * Applies every entry in list order; show=false entries remove their component instead of
         * adding it.
         */
        void installItems() {
            Iterator it = iterator();
            
            while (it.hasNext()) {
                UIElementRec cur = (UIElementRec)it.next();
                
                module.showItem(cur.show, cur.where, cur.type, cur.item);
            }
        }
    }
}
