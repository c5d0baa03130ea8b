package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareTileEncoder;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientListener;
import com.dormelio.platform.HotKey;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The application sharing bean. As host it captures the screen, a region of
 * it or the window of an application (java.awt.Robot), cuts the picture into
 * tiles and sends the tiles that changed, the pointer and the canvas size on
 * the session's app sharing channel, and plays the input of the participant
 * it gave control to. As viewer it shows the host's picture in an
 * {@link AppSharingObserverPanel}, scaled to fit if asked, and sends input
 * back while it holds control.
 * <p>
 * States: 1 idle, 2 viewing, 3 viewing with control, 4 selecting a region or
 * application, 5 starting to host, 6 hosting the desktop, 7 hosting a
 * region, 8 hosting an application, 9 hosting paused. Bound properties:
 * "state", "size" (the shared area's size while viewing), "scale" and
 * "remoteStarter".
 */
public class AppShareBean extends ApplicationBean
    implements ChannelDataListener, ChannelListener, ClientListener,
               PropertyChangeListener, ModularAppSizeNegotiator,
               ButtonInputListener, KeyInputListener, MouseMoveListener,
               ScrollWheelListener {

    /** The viewer can scale the shared picture to fit. */
    public static final boolean CAN_SCALE = true;

    public static final int ST_IDLE = 1;
    public static final int ST_VIEWING = 2;
    public static final int ST_CONTROLLING = 3;
    public static final int ST_SELECTING = 4;
    public static final int ST_STARTING = 5;
    public static final int ST_HOSTING_DESKTOP = 6;
    public static final int ST_HOSTING_REGION = 7;
    public static final int ST_HOSTING_APP = 8;
    public static final int ST_PAUSED = 9;

    private static final String[] STATE_NAMES = {
        "Unknown", "Idle", "Viewing", "Controlling", "Selecting", "Starting",
        "HostingDesktop", "HostingRegion", "HostingApplication", "Paused"
    };

    /** Capability limits: nothing, the desktop, regions too, applications too. */
    public static final int CAPABILITY_NONE = 0;
    public static final int CAPABILITY_DESKTOP = 1;
    public static final int CAPABILITY_REGIONS = 2;
    public static final int CAPABILITY_ALL = 3;

    /** Remote start modes: share the desktop, and also give control. */
    public static final int REMOTE_START_SHARE = 1;
    public static final int REMOTE_START_CONTROL = 4;

    /** Reasons to stop hosting. */
    public static final int STOP_USER = 0;
    public static final int STOP_ERROR = 1;
    public static final int STOP_REMOTE = 2;

    static final short NULL_ADDRESS = -32767;

    /** Tiles in the history of the encoder and the decoders. */
    static final int HISTORY_COUNT = 1024;

    /** Pause between two captures while hosting. */
    static final long CAPTURE_INTERVAL = 150L;

    /** How often the bounds of a shared application window are read. */
    static final long WINDOW_POLL_INTERVAL = 1000L;

    /**
     * Priority offset of the picture stream. Canvas, area, tiles and pointer
     * all go at this one priority so that they keep their order: tiles
     * decoded against another canvas's history would come out wrong.
     */
    static final byte PICTURE_PRIORITY = com.dormelio.jinx.Channel.NON_URGENT_DATA;

    /** The canvas background colour (15-bit black). */
    static final short BACKGROUND = 0;

    /** Preference suffixes. */
    static final String KEYSTROKES_PREF = ".keystrokes";
    static final String KEYFILTER_PREF = ".keyfilter";

    /** Ctrl+Alt+Delete from the menu; Alt+Tab sent when Ctrl+Tab is pressed. */
    static final String DEFAULT_KEYSTROKES =
        KeyEvent.VK_DELETE + ":" + (InputEvent.CTRL_MASK | InputEvent.ALT_MASK) +
        ";" + KeyEvent.VK_TAB + ":" + InputEvent.ALT_MASK + "=" +
        KeyEvent.VK_TAB + ":" + InputEvent.CTRL_MASK;

    /** Alt+F4 from the controller does not reach the host by default. */
    static final String DEFAULT_KEYFILTER =
        KeyEvent.VK_F4 + ":" + InputEvent.ALT_MASK;

    private I18n i18n = new I18n(this);

    private AppShareModule module = null;
    private Frame appFrame = null;

    private final AppSharingObserverPanel panel = new AppSharingObserverPanel();
    private final JScrollPane scroller = new JScrollPane(panel);
    private final JLabel statusLabel = new JLabel(" ");

    private final JMenuItem shareDesktopMenu = new CMenuItem();
    private final JMenuItem shareAppsMenu = new CMenuItem();
    private final JMenuItem hostingOptionsMenu = new CMenuItem();
    private final JMenu sendKeysMenu = new JMenu();

    private volatile int state = ST_IDLE;
    private volatile boolean scaling = false;
    private int lastScalePercent = 100;
    private int capabilityLimit = CAPABILITY_ALL;
    private boolean autoPresent = true;
    private boolean nonLinear = false;
    private AttendeeService attendeeServer = null;
    private volatile boolean channelUp = false;

    // hosting
    private final Object hostLock = new Object();
    private Thread captureThread = null;
    private int hostKind = ST_HOSTING_DESKTOP;
    private Rectangle hostRegion = null;
    private AppWindow hostWindow = null;
    private volatile boolean paused = false;
    private volatile boolean forceFull = false;
    private volatile short controller = NULL_ADDRESS;
    private volatile short remoteStarter = NULL_ADDRESS;
    private volatile short giveControlOnStart = NULL_ADDRESS;
    private volatile int colorCompression = 2;
    private AppShareTileEncoder encoder = null;
    private Robot robot = null;
    private HashSet filteredKeys = new HashSet();
    private HashSet suppressedKeys = new HashSet();
    private int injectedMods = 0;

    // viewing
    private volatile short hostAddr = NULL_ADDRESS;
    private Rectangle viewArea = null;
    private short viewRemoteStarter = NULL_ADDRESS;
    private boolean hostPaused = false;
    private long lastRefreshRequest = 0;

    // selecting
    private RegionSelector selector = null;

    private List simulatedKeys = SimulatedKeyStroke.parseList(DEFAULT_KEYSTROKES);

    // queued actions
    private final LinkedList actions = new LinkedList();
    private Thread actionThread = null;

    /**
     * Creates the bean with its viewer panel.
     */
    public AppShareBean() {
        setLayout(new BorderLayout());
        add(scroller, BorderLayout.CENTER);
        add(statusLabel, BorderLayout.SOUTH);
        scroller.getViewport().setBackground(Color.darkGray);

        panel.addButtonInputListener(this);
        panel.addKeyInputListener(this);
        panel.addMouseMoveListener(this);
        panel.addScrollWheelListener(this);

        scroller.getViewport().addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                updateScaleSize();
            }
        });
        addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 &&
                    isShowing()) {
                    presentWindow();
                }
            }
        });

        shareDesktopMenu.setText(i18n.getString("AppShareBean.shareRegionMenuText"));
        shareAppsMenu.setText(i18n.getString("AppShareBean.shareAppMenuText"));
        hostingOptionsMenu.setText(
            i18n.getString("AppShareBean.hostingOptionsMenuText"));
        sendKeysMenu.setText(i18n.getString("AppShareBean.sendKeysMenuText"));

        shareDesktopMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectRegion();
            }
        });
        shareAppsMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectApplication();
            }
        });
        hostingOptionsMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (module != null) {
                    module.showOptions();
                }
            }
        });

        rebuildSendKeysMenu();
        setFilteredKeys(DEFAULT_KEYFILTER);
    }

    /**
     * Returns the bean of the app sharing module that a command acts on.
     *
     * @param module the app sharing module
     * @return its bean
     * @throws CommandExecutionException if the module has no bean yet
     */
    static AppShareBean of(Module module) throws CommandExecutionException {
        AppShareBean bean = (AppShareBean)module.getBean();

        if (bean == null) {
            throw new CommandExecutionException("App sharing is not configured");
        }
        return bean;
    }

    /**
     * Returns the name of a state.
     *
     * @param st the state
     * @return its name
     */
    public static String getStateName(int st) {
        if (st >= 1 && st < STATE_NAMES.length) {
            return STATE_NAMES[st];
        }

        return STATE_NAMES[0] + "(" + st + ")";
    }

    // ------------------------------------------------------------------
    // set up

    /**
     * Joins the app sharing channel of the session.
     *
     * @param theClient the session client
     */
    public void setClient(Client theClient) {
        if (clients != null) {
            clients.removeClientListener(this);
        }

        setClient(theClient, new AppShareProtocol(), this, this, this);

        if (clients != null) {
            clients.addClientListener(this);
        }

        if (AttendeeService.isCapturingData() && attendeeServer == null) {
            attendeeServer = AttendeeService.registerImageModule("AppShare",
                "AppShare", panel, i18n.getIcon("AppShareModule.icon"),
                (byte)3, (byte)60);
            attendeeServer.setFeedVisible(false);
        }
    }

    /**
     * Sets the module of the bean and registers the module's hot keys.
     *
     * @param m the module
     */
    public void setModule(AppShareModule m) {
        module = m;
        m.registerRevokeKey();
        m.registerStopKey();
        m.registerSnapKey();
    }

    /**
     * Sets the frame that owns the bean's dialogs.
     *
     * @param f the frame
     */
    public void setAppFrame(Frame f) {
        appFrame = f;
    }

    public Frame getAppFrame() {
        return appFrame != null ? appFrame : super.getAppFrame();
    }

    /**
     * Reads the simulated and filtered keystrokes.
     */
    public void loadPreferences(String prefix, Preferences prefs) {
        simulatedKeys = SimulatedKeyStroke.parseList(
            prefs.getSetting(prefix + KEYSTROKES_PREF, DEFAULT_KEYSTROKES));
        setFilteredKeys(prefs.getSetting(prefix + KEYFILTER_PREF,
                                         DEFAULT_KEYFILTER));
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                rebuildSendKeysMenu();
            }
        });
    }

    /**
     * Sets the colour compression of the hosted picture.
     *
     * @param q the level, 0 (24-bit colour) to 4
     */
    public void setColorCompression(int q) {
        colorCompression = q;

        synchronized (hostLock) {
            if (encoder != null) {
                encoder.setColorCompression(q);
            }
        }
    }

    /**
     * Limits what the user may host.
     *
     * @param limit one of the CAPABILITY_ constants
     */
    public void setCapabilityLimit(int limit) {
        capabilityLimit = limit;

        if (module != null) {
            module.setHostLimited(limit < CAPABILITY_ALL);
            module.updateUI();
        }
    }

    /**
     * Sets whether the window showing the shared screen comes to the front
     * when viewing starts.
     */
    public void setAutoPresent(boolean b) {
        autoPresent = b;
    }

    /**
     * Sets nonlinear (playback seeking) mode.
     */
    public void setNonLinear(boolean nl) {
        nonLinear = nl;
    }

    /**
     * Shows or hides the picture on the attendee service feed.
     */
    public void setFeedVisible(boolean b) {
        if (attendeeServer != null) {
            attendeeServer.setFeedVisible(b);
        }
    }

    /**
     * Sets whether the viewed picture is scaled down to fit the window.
     *
     * @param b true to scale
     */
    public void setScaling(boolean b) {
        scaling = b;
        panel.setScaling(b);
        updateScaleSize();
    }

    public boolean isScaling() {
        return scaling;
    }

    public int getScalePercent() {
        return panel.getScalePercent();
    }

    // ------------------------------------------------------------------
    // state

    public int getState() {
        return state;
    }

    private void setState(int st) {
        int old = state;

        state = st;

        if (AppShareDebug.UI.show()) {
            Debug.message(this, "setState",
                          getStateName(old) + " => " + getStateName(st));
        }

        fireLater("state", old, st);
    }

    /** Reports a change that leaves the state number as it is. */
    private void fireStateChanged() {
        fireLater("state", -1, state);
    }

    private void fireLater(final String prop, final Object oldValue,
                           final Object newValue) {
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                firePropertyChange(prop, oldValue, newValue);
                setHostName();
            }
        });
    }

    private void fireLater(String prop, int oldValue, int newValue) {
        fireLater(prop, Integer.valueOf(oldValue), Integer.valueOf(newValue));
    }

    public boolean isViewing() {
        return state == ST_VIEWING || state == ST_CONTROLLING;
    }

    public boolean isControlling() {
        return state == ST_CONTROLLING;
    }

    public boolean isHosting() {
        return state >= ST_HOSTING_DESKTOP && state <= ST_PAUSED;
    }

    public boolean isSelecting() {
        return state == ST_SELECTING;
    }

    /**
     * @return true while hosting with another participant in control
     */
    public boolean isShared() {
        return isHosting() && controller != NULL_ADDRESS;
    }

    public boolean isPrerecorded() {
        return client != null && client.isPlayback();
    }

    /**
     * @return true when there is a picture to show
     */
    public boolean isPresented() {
        return isViewing();
    }

    /**
     * @return true while viewing a share this participant asked for
     */
    public boolean isRemoteStarter() {
        return isViewing() && client != null &&
            viewRemoteStarter == client.getAddress();
    }

    /**
     * @return true while hosting at another participant's request
     */
    public boolean isHostingForRemoteStart() {
        return isHosting() && remoteStarter != NULL_ADDRESS;
    }

    /**
     * @return the participant that asked for the current share, or -32767
     */
    public short getRemoteStarter() {
        return isHosting() ? remoteStarter : viewRemoteStarter;
    }

    public boolean canHost() {
        return capabilityLimit >= CAPABILITY_DESKTOP &&
            !GraphicsEnvironment.isHeadless();
    }

    public boolean canHostRegions() {
        return canHost() && capabilityLimit >= CAPABILITY_REGIONS;
    }

    public boolean canHostApps() {
        return canHost() && capabilityLimit >= CAPABILITY_ALL;
    }

    /**
     * @return the shared area: the viewed one, or the hosted one
     */
    public Rectangle getAOI() {
        if (isViewing() && viewArea != null) {
            return new Rectangle(viewArea);
        }

        if (isHosting()) {
            Rectangle r = currentHostArea();

            if (r != null) {
                return r;
            }
        }

        return new Rectangle();
    }

    /**
     * Shows who is sharing in the status line.
     */
    public void setHostName() {
        String text;

        if (isViewing()) {
            text = i18n.getString(isControlling() ?
                                  "AppShareBean.controllingStatus" :
                                  (hostPaused ? "AppShareBean.pausedViewStatus" :
                                   "AppShareBean.viewingStatus"),
                                  nameOf(hostAddr));
        }
        else if (state == ST_PAUSED) {
            text = i18n.getString("AppShareBean.pausedStatus");
        }
        else if (isShared()) {
            text = i18n.getString("AppShareBean.sharedStatus",
                                  nameOf(controller));
        }
        else if (isHosting()) {
            text = i18n.getString("AppShareBean.hostingStatus");
        }
        else {
            text = " ";
        }

        statusLabel.setText(text);
    }

    private String nameOf(short addr) {
        ClientInfo ci = clients == null ? null : clients.get(addr);

        if (ci == null) {
            return "#" + addr;
        }

        String nm = ci.getDisplayName();

        return nm != null ? nm : ci.getName();
    }

    // ------------------------------------------------------------------
    // actions

    /**
     * Runs an action on the bean's action thread, in order.
     *
     * @param action the action
     * @param noDuplicate skip it when an action of the same class is queued
     * @param first run it before the actions already queued
     */
    public void queueAction(Runnable action, boolean noDuplicate,
                            boolean first) {
        synchronized (actions) {
            if (noDuplicate) {
                for (Iterator i = actions.iterator(); i.hasNext();) {
                    if (i.next().getClass() == action.getClass()) {
                        return;
                    }
                }
            }

            if (first) {
                actions.addFirst(action);
            }
            else {
                actions.addLast(action);
            }

            if (actionThread == null) {
                actionThread = new Thread(new Runnable() {
                    public void run() {
                        runActions();
                    }
                }, "AppShare actions");
                actionThread.setDaemon(true);
                actionThread.start();
            }

            actions.notifyAll();
        }
    }

    private void runActions() {
        for (;;) {
            Runnable r;

            synchronized (actions) {
                while (actions.isEmpty()) {
                    try {
                        actions.wait();
                    }
                    catch (InterruptedException ex) {
                        actionThread = null;
                        return;
                    }
                }

                r = (Runnable)actions.removeFirst();
            }

            try {
                r.run();
            }
            catch (Throwable t) {
                Debug.exception(this, "runActions", t, true);
            }
        }
    }

    /**
     * Starts sharing the whole desktop.
     */
    public void requestToHost() {
        startHosting(ST_HOSTING_DESKTOP, null, null);
    }

    /**
     * Lets the user pick a region of the screen and shares it.
     */
    public void selectRegion() {
        if (!canHostRegions() || state != ST_IDLE) {
            return;
        }

        setState(ST_SELECTING);
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                selector = new RegionSelector();
                selector.open();
            }
        });
    }

    /**
     * Shares a given region of the screen.
     *
     * @param r the region in screen coordinates
     */
    public void shareRegion(Rectangle r) {
        if (canHostRegions()) {
            startHosting(ST_HOSTING_REGION, new Rectangle(r), null);
        }
    }

    private void regionSelected(Rectangle r) {
        selector = null;

        if (state != ST_SELECTING) {
            return;
        }

        if (r == null || r.width < 16 || r.height < 16) {
            setState(ST_IDLE);
            return;
        }

        state = ST_IDLE;
        startHosting(ST_HOSTING_REGION, r, null);
    }

    /**
     * Lets the user pick an application window and shares it.
     */
    public void selectApplication() {
        if (!canHostApps() || state != ST_IDLE) {
            return;
        }

        setState(ST_SELECTING);
        queueAction(new Runnable() {
            public void run() {
                final List wins = AppWindow.list();

                Debug.swingInvokeLater(new Runnable() {
                    public void run() {
                        chooseApplication(wins);
                    }
                });
            }
        }, false, false);
    }

    private void chooseApplication(List wins) {
        if (state != ST_SELECTING) {
            return;
        }

        Object choice = null;

        if (wins.isEmpty()) {
            ModalDialog.showMessageDialog(getAppFrame(),
                i18n.getString("AppShareBean.noAppsMsg"),
                i18n.getString("AppShareBean.chooseAppTitle"),
                JOptionPane.INFORMATION_MESSAGE);
        }
        else {
            choice = JOptionPane.showInputDialog(getAppFrame(),
                i18n.getString("AppShareBean.chooseAppMsg"),
                i18n.getString("AppShareBean.chooseAppTitle"),
                JOptionPane.QUESTION_MESSAGE, null, wins.toArray(),
                wins.get(0));
        }

        if (state != ST_SELECTING) {
            return;
        }

        if (choice == null) {
            setState(ST_IDLE);
            return;
        }

        state = ST_IDLE;
        shareApplication((AppWindow)choice);
    }

    /**
     * Shares an application window; the shared area follows the window and
     * the sharing stops when the window goes away.
     *
     * @param win the window
     */
    void shareApplication(AppWindow win) {
        if (canHostApps()) {
            startHosting(ST_HOSTING_APP, null, win);
        }
    }

    /**
     * Ends the selection of a region or application without sharing.
     */
    public void cancelSelection() {
        if (state != ST_SELECTING) {
            return;
        }

        final RegionSelector sel = selector;

        selector = null;

        if (sel != null) {
            Debug.swingInvokeLater(new Runnable() {
                public void run() {
                    sel.dispose();
                }
            });
        }

        setState(ST_IDLE);
    }

    private void startHosting(final int kind, final Rectangle region,
                              final AppWindow win) {
        if (!canHost() || state != ST_IDLE) {
            return;
        }

        setState(ST_STARTING);
        queueAction(new Runnable() {
            public void run() {
                beginHosting(kind, region, win);
            }
        }, false, false);
    }

    private void beginHosting(int kind, Rectangle region, AppWindow win) {
        if (state != ST_STARTING) {
            return;
        }

        try {
            synchronized (hostLock) {
                if (robot == null) {
                    robot = new Robot();
                    robot.setAutoDelay(0);
                }

                encoder = new AppShareTileEncoder(HISTORY_COUNT);
                encoder.setColorCompression(colorCompression);
                hostKind = kind;
                hostRegion = region;
                hostWindow = win;
                paused = false;
                forceFull = true;
                controller = NULL_ADDRESS;
                suppressedKeys.clear();
                injectedMods = 0;
            }
        }
        catch (AWTException ex) {
            Debug.exception(this, "beginHosting", ex, false);
            remoteStarter = NULL_ADDRESS;
            setState(ST_IDLE);
            return;
        }

        setMyProperty(AppShareProtocol.HOST_PROPERTY, true);
        setState(kind);
        fireLater("remoteStarter", null, Short.valueOf(remoteStarter));

        final Thread t = new Thread(new Runnable() {
            public void run() {
                captureLoop();
            }
        }, "AppShare capture");

        t.setDaemon(true);
        captureThread = t;
        t.start();
    }

    /**
     * Stops hosting or selecting, and gives back control.
     */
    public void stop() {
        if (isSelecting()) {
            cancelSelection();
        }
        else if (isHosting() || state == ST_STARTING) {
            stopHosting(STOP_USER);
        }
        else if (isControlling()) {
            releaseControl();
        }
    }

    /**
     * Stops hosting.
     *
     * @param reason one of the STOP_ constants
     */
    public void stopHosting(int reason) {
        if (!isHosting() && state != ST_STARTING) {
            return;
        }

        if (AppShareDebug.UI.show()) {
            Debug.message(this, "stopHosting", "reason=" + reason);
        }

        Thread t = captureThread;

        captureThread = null;

        if (t != null) {
            t.interrupt();

            if (t != Thread.currentThread()) {
                try {
                    t.join(2000);
                }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        send(AppShareProtocol.HOST_STOP, (short)0, null,
             com.dormelio.jinx.Channel.EXPEDITED_DATA);

        synchronized (hostLock) {
            encoder = null;
            releaseInjectedKeys();
        }

        controller = NULL_ADDRESS;
        remoteStarter = NULL_ADDRESS;
        paused = false;
        setMyProperty(AppShareProtocol.HOST_PROPERTY, false);
        setState(ST_IDLE);
        fireLater("remoteStarter", null, Short.valueOf(NULL_ADDRESS));
    }

    /**
     * Pauses or resumes hosting. Viewers keep the last picture while paused.
     *
     * @param p true to pause
     */
    public void setPaused(boolean p) {
        if (!isHosting() || paused == p) {
            return;
        }

        paused = p;

        if (!p) {
            forceFull = true;
        }

        setState(p ? ST_PAUSED : hostKind);
        send(AppShareProtocol.HOST_PAUSE, (short)0, payload().bool(p).bytes(),
             com.dormelio.jinx.Channel.NORMAL_DATA);
    }

    // ------------------------------------------------------------------
    // capture

    private Rectangle screenBounds() {
        return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    }

    private Rectangle currentHostArea() {
        Rectangle screen = screenBounds();
        Rectangle r;

        switch (hostKind) {
        case ST_HOSTING_REGION:
            r = hostRegion;
            break;

        case ST_HOSTING_APP:
            r = hostWindow == null ? null : hostWindow.getBounds();
            break;

        default:
            r = screen;
            break;
        }

        if (r == null) {
            return null;
        }

        r = r.intersection(screen);
        return r.isEmpty() ? null : r;
    }

    private void captureLoop() {
        Rectangle sent = null;
        Point cursor = null;
        long nextWindowPoll = 0;
        Rectangle area = currentHostArea();

        while (captureThread == Thread.currentThread()) {
            try {
                if (!paused) {
                    if (hostKind == ST_HOSTING_APP &&
                        System.currentTimeMillis() >= nextWindowPoll) {
                        hostWindow.refresh();
                        area = currentHostArea();
                        nextWindowPoll = System.currentTimeMillis() +
                            WINDOW_POLL_INTERVAL;
                    }
                    else if (hostKind != ST_HOSTING_APP) {
                        area = currentHostArea();
                    }

                    if (area == null) {
                        queueAction(new Runnable() {
                            public void run() {
                                stopHosting(STOP_ERROR);
                            }
                        }, true, true);
                        return;
                    }

                    boolean full = false;

                    if (forceFull || sent == null) {
                        forceFull = false;
                        sendCanvas(area);
                        sent = area;
                        full = true;
                        cursor = null;

                        // A remote start that asked for control gets it once the
                        // starter is viewing.
                        short to = giveControlOnStart;

                        if (to != NULL_ADDRESS) {
                            giveControlOnStart = NULL_ADDRESS;
                            giveControl(to, module == null ? null :
                                        module.getRevokeKey(), true);
                        }
                    }
                    else if (!area.equals(sent)) {
                        // The area moved: the viewers keep their tile history, so
                        // the tiles they have seen go out as references.
                        send(AppShareProtocol.AREA, (short)0, payload().i(area.x)
                             .i(area.y).i(area.width).i(area.height).bytes(),
                             PICTURE_PRIORITY);
                        sent = area;
                        full = true;
                        cursor = null;
                    }

                    captureAndSend(area, full);
                    cursor = sendCursor(cursor);
                }

                Thread.sleep(CAPTURE_INTERVAL);
            }
            catch (InterruptedException ex) {
                return;
            }
            catch (Throwable t) {
                Debug.exception(this, "captureLoop", t, true);

                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    private void sendCanvas(Rectangle area) {
        synchronized (hostLock) {
            if (encoder == null) {
                return;
            }

            encoder.reset(BACKGROUND);
        }

        send(AppShareProtocol.CANVAS, (short)0, payload()
             .i(area.x).i(area.y).i(area.width).i(area.height)
             .s(BACKGROUND).i(HISTORY_COUNT).s(remoteStarter).b(hostKind)
             .bytes(), PICTURE_PRIORITY);

        int[] arrow = arrowCursor();
        Payload p = payload().b(0).s(ARROW_W).s(ARROW.length).s(0).s(0);

        for (int i = 0; i < arrow.length; i++) {
            p.i(arrow[i]);
        }

        send(AppShareProtocol.CURSOR_DEFINE, (short)0, p.bytes(),
             PICTURE_PRIORITY);
        send(AppShareProtocol.CURSOR_CHANGE, (short)0, payload().b(0).bytes(),
             PICTURE_PRIORITY);
    }

    /**
     * Captures the tile-aligned area around <code>area</code> and sends the
     * tiles that changed. Pixels off the screen are background.
     */
    private void captureAndSend(Rectangle area, boolean full) {
        int ax = (area.x / 16) * 16;
        int ay = (area.y / 16) * 16;
        int aw = ((area.x + area.width + 15) / 16) * 16 - ax;
        int ah = ((area.y + area.height + 15) / 16) * 16 - ay;
        int[] pix = new int[aw * ah];
        Rectangle grab = new Rectangle(ax, ay, aw, ah).intersection(screenBounds());

        if (!grab.isEmpty()) {
            BufferedImage img = robot.createScreenCapture(grab);

            img.getRGB(0, 0, grab.width, grab.height, pix,
                       (grab.y - ay) * aw + (grab.x - ax), aw);
            img.flush();
        }

        List chunks;

        synchronized (hostLock) {
            if (encoder == null) {
                return;
            }

            chunks = encoder.encode(pix, ax, ay, aw, ah, full);
        }

        for (Iterator i = chunks.iterator(); i.hasNext();) {
            send(AppShareProtocol.TILES, (short)0, (byte[])i.next(),
                 PICTURE_PRIORITY);
        }
    }

    private Point sendCursor(Point last) {
        PointerInfo pi = MouseInfo.getPointerInfo();

        if (pi == null) {
            return last;
        }

        Point p = pi.getLocation();

        if (!p.equals(last)) {
            send(AppShareProtocol.CURSOR_MOVE, (short)0,
                 payload().i(p.x).i(p.y).bytes(),
                 PICTURE_PRIORITY);
        }

        return p;
    }

    private static final String[] ARROW = {
        "X          ",
        "XX         ",
        "X.X        ",
        "X..X       ",
        "X...X      ",
        "X....X     ",
        "X.....X    ",
        "X......X   ",
        "X.......X  ",
        "X........X ",
        "X.....XXXXX",
        "X..X..X    ",
        "X.X X..X   ",
        "XX  X..X   ",
        "X    X..X  ",
        "     X..X  ",
        "      XX   ",
    };
    private static final int ARROW_W = 11;

    /** The pointer image sent to the viewers: a plain arrow. */
    static int[] arrowCursor() {
        int[] pix = new int[ARROW_W * ARROW.length];

        for (int r = 0; r < ARROW.length; r++) {
            for (int c = 0; c < ARROW_W; c++) {
                char ch = ARROW[r].charAt(c);

                pix[r * ARROW_W + c] = ch == 'X' ? 0xFF000000 :
                    (ch == '.' ? 0xFFFFFFFF : 0);
            }
        }

        return pix;
    }

    /**
     * Takes a picture of what is shared and hands it to the image acceptor
     * (the whiteboard).
     */
    public void snapImage() {
        ImageAcceptAPI api = (ImageAcceptAPI)Imps.findBest(ImageAcceptAPI.class);

        if (api == null) {
            return;
        }

        String name = i18n.getString("AppShareBean.snapName");

        if (isViewing()) {
            api.setImage(panel, name, null);
        }
        else if (isHosting() && robot != null) {
            Rectangle r = currentHostArea();

            if (r != null) {
                api.setImage(robot.createScreenCapture(r), name, null);
            }
        }
    }

    // ------------------------------------------------------------------
    // control

    /**
     * Gives control of the hosted screen to a participant.
     *
     * @param to the participant
     * @param revokeKey the hot key that takes control back, may be null
     * @param notify tell the user how to take control back
     */
    public void giveControl(short to, HotKey revokeKey, boolean notify) {
        if (!isHosting() || to == NULL_ADDRESS) {
            return;
        }

        short old = controller;

        if (old != NULL_ADDRESS && old != to) {
            send(AppShareProtocol.CONTROL_TAKE, old, null,
                 com.dormelio.jinx.Channel.EXPEDITED_DATA);
        }

        synchronized (hostLock) {
            releaseInjectedKeys();
            controller = to;
        }

        send(AppShareProtocol.CONTROL_GIVE, to, null,
             com.dormelio.jinx.Channel.EXPEDITED_DATA);
        fireStateChanged();

        if (notify) {
            String key = revokeKey == null ? null : revokeKey.getKeyDesc();
            // Without a hot key (none registered, or hot keys unavailable here)
            // the message points at the menu instead.
            String msg = (key == null || key.length() == 0) ?
                i18n.getString("AppShareBean.controlGivenNoKeyMsg", nameOf(to)) :
                i18n.getString("AppShareBean.controlGivenMsg", nameOf(to), key);

            ModalDialog.showMessageDialogAsync(-1, getAppFrame(), msg,
                i18n.getString("AppShareBean.controlGivenTitle"),
                JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Takes control back from the participant it was given to.
     */
    public void takeControl() {
        short old = controller;

        if (!isHosting() || old == NULL_ADDRESS) {
            return;
        }

        synchronized (hostLock) {
            controller = NULL_ADDRESS;
            releaseInjectedKeys();
        }

        send(AppShareProtocol.CONTROL_TAKE, old, null,
             com.dormelio.jinx.Channel.EXPEDITED_DATA);
        fireStateChanged();
    }

    /**
     * Gives up control of the viewed screen.
     */
    public void releaseControl() {
        if (!isControlling()) {
            return;
        }

        send(AppShareProtocol.CONTROL_RELEASE, hostAddr, null,
             com.dormelio.jinx.Channel.EXPEDITED_DATA);
        loseControl();
    }

    /**
     * Asks the host for control of the viewed screen.
     */
    public void requestControl() {
        if (state != ST_VIEWING) {
            return;
        }

        send(AppShareProtocol.CONTROL_REQUEST, hostAddr, null,
             com.dormelio.jinx.Channel.EXPEDITED_DATA);
    }

    /**
     * Asks a participant to start sharing.
     *
     * @param to the participant
     * @param mode REMOTE_START_SHARE or REMOTE_START_CONTROL (also give
     *        control to the asker)
     * @param arg reserved, 0
     */
    public void sendRemoteStart(short to, int mode, int arg) {
        send(AppShareProtocol.REMOTE_START, to, payload().i(mode).i(arg).bytes(),
             com.dormelio.jinx.Channel.EXPEDITED_DATA);
    }

    /**
     * Asks the host of the viewed screen to stop sharing.
     */
    public void sendRemoteStop() {
        if (hostAddr == NULL_ADDRESS) {
            return;
        }

        send(AppShareProtocol.REMOTE_STOP, hostAddr, null,
             com.dormelio.jinx.Channel.EXPEDITED_DATA);
    }

    private void becomeController() {
        if (state != ST_VIEWING) {
            return;
        }

        setState(ST_CONTROLLING);
        setMyProperty(AppShareProtocol.CONTROL_PROPERTY, true);
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                panel.enableInput(true);
                panel.defineTriggerKeys(simulatedKeys);
            }
        });
    }

    private void loseControl() {
        if (state != ST_CONTROLLING) {
            return;
        }

        setState(ST_VIEWING);
        setMyProperty(AppShareProtocol.CONTROL_PROPERTY, false);
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                panel.enableInput(false);
            }
        });
    }

    /**
     * Reads the simulated keystrokes from the preferences again.
     */
    public void reloadSimulatedKeystrokes() {
        Preferences p = module == null ? null : module.getPreferences();

        if (p != null) {
            simulatedKeys = SimulatedKeyStroke.parseList(
                p.getSetting(module.getPrefix() + KEYSTROKES_PREF,
                             DEFAULT_KEYSTROKES));
        }

        if (isControlling()) {
            panel.defineTriggerKeys(simulatedKeys);
        }

        rebuildSendKeysMenu();
    }

    /**
     * Reads the keystrokes the host refuses from its controller.
     */
    public void loadFilteredKeystrokes() {
        Preferences p = module == null ? null : module.getPreferences();

        if (p != null) {
            setFilteredKeys(p.getSetting(module.getPrefix() + KEYFILTER_PREF,
                                         DEFAULT_KEYFILTER));
        }
    }

    private void setFilteredKeys(String text) {
        HashSet set = new HashSet();

        for (Iterator i = SimulatedKeyStroke.parseList(text).iterator();
             i.hasNext();) {
            SimulatedKeyStroke k = (SimulatedKeyStroke)i.next();

            set.add(Integer.valueOf(keyId(k.getKeyCode(), k.getKeyModifiers())));
        }

        synchronized (hostLock) {
            filteredKeys = set;
        }
    }

    private static int keyId(int code, int mods) {
        return (mods << 16) | (code & 0xFFFF);
    }

    private void rebuildSendKeysMenu() {
        sendKeysMenu.removeAll();

        for (Iterator i = simulatedKeys.iterator(); i.hasNext();) {
            final SimulatedKeyStroke k = (SimulatedKeyStroke)i.next();
            JMenuItem item = new CMenuItem(k.toString());

            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    panel.simulateKey(null, k.getKeyCode(), k.getKeyModifiers());
                }
            });
            sendKeysMenu.add(item);
        }
    }

    // ------------------------------------------------------------------
    // module user interface

    public JMenuItem getShareDesktopMenuItem() {
        return shareDesktopMenu;
    }

    public JMenuItem getShareAppsMenuItem() {
        return shareAppsMenu;
    }

    /**
     * No extra privileges are needed to capture the screen here.
     *
     * @return null
     */
    public JMenuItem getRequestExtraPrivilegesMenuItem() {
        return null;
    }

    /**
     * @return null
     */
    public JMenuItem getReleaseExtraPrivilegesMenuItem() {
        return null;
    }

    /**
     * Adds the bean's own menu items to the module's list.
     *
     * @param list the module's interface items
     */
    public void updateUI(AppShareModule.UIElementList list) {
        shareDesktopMenu.setEnabled(state == ST_IDLE);
        shareAppsMenu.setEnabled(state == ST_IDLE);
        list.addItem(isControlling() && sendKeysMenu.getItemCount() > 0, 1, 2,
                     sendKeysMenu);
        list.addItem(canHost() && !isPrerecorded(), 1, 2, hostingOptionsMenu);
    }

    /**
     * Removes the bean's own menu items.
     *
     * @param m the module
     * @param app the application
     */
    public void removeUI(Module m, ModularApp app) {
        app.removeInterfaceItem(m, 1, 2, sendKeysMenu);
        app.removeInterfaceItem(m, 1, 2, hostingOptionsMenu);
    }

    public Dimension negotiateResize(Dimension proposed) {
        if (scaling || viewArea == null) {
            return proposed;
        }

        Dimension max = getMaximumViewSize();

        return new Dimension(Math.min(proposed.width, max.width),
                             Math.min(proposed.height, max.height));
    }

    private Dimension getMaximumViewSize() {
        Dimension status = statusLabel.getPreferredSize();

        return new Dimension(viewArea.width + 4,
                             viewArea.height + status.height + 4);
    }

    private void updateScaleSize() {
        Dimension vs = scroller.getViewport().getExtentSize();

        panel.setScaleSize(vs.width, vs.height);
        updatePanelSize();
    }

    private void updatePanelSize() {
        Rectangle area = viewArea;
        Dimension d = new Dimension(0, 0);

        if (area != null) {
            d = new Dimension(area.width, area.height);

            if (scaling) {
                double s = panel.getScalePercent() / 100.0;

                d = new Dimension((int)(area.width * s), (int)(area.height * s));
            }
        }

        panel.setPreferredSize(d);
        panel.revalidate();

        int pct = panel.getScalePercent();

        if (pct != lastScalePercent) {
            int old = lastScalePercent;

            lastScalePercent = pct;
            fireLater("scale", old, pct);
        }
    }

    // ------------------------------------------------------------------
    // the session

    public void channelStateChanged(ChannelEvent e) {
        if (e.getState() == ChannelEvent.UP) {
            channelUp = true;
            // ask a host that is already sharing for its picture
            send(AppShareProtocol.REFRESH, (short)0, null,
                 com.dormelio.jinx.Channel.NORMAL_DATA);
        }
        else {
            channelUp = false;

            if (isViewing()) {
                endViewing();
            }
            else if (isHosting()) {
                stopHosting(STOP_ERROR);
            }
        }
    }

    public void onAddClient(ClientEvent e) {
    }

    public void onRemoveClient(ClientEvent e) {
        short addr = e.getAddress();

        if (addr == hostAddr && isViewing()) {
            endViewing();
        }
        else if (addr == controller) {
            controller = NULL_ADDRESS;
            fireStateChanged();
        }
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (AppShareProtocol.ENABLED_PROPERTY.equals(e.getPropertyName()) &&
            Boolean.FALSE.equals(e.getNewValue())) {
            if (isHosting() || state == ST_STARTING) {
                stopHosting(STOP_REMOTE);
            }
        }
    }

    public void onChannelData(ChannelDataEvent e) {
        short from = e.getSourceAddress();

        if (client != null && from == client.getAddress()) {
            return;
        }

        byte cmd = e.getCommand();
        byte[] data = e.getContents();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
            data == null ? new byte[0] : data));

        if (AppShareDebug.UI.show() && cmd != AppShareProtocol.TILES &&
            cmd != AppShareProtocol.CURSOR_MOVE && cmd != AppShareProtocol.MOUSE) {
            Debug.message(this, "onChannelData", "from " + from + ": " +
                          AppShareProtocol.commandName(cmd));
        }

        try {
            handle(cmd, from, in, data);
        }
        catch (Throwable t) {
            Debug.exception(this, "onChannelData", t, true,
                            AppShareProtocol.commandName(cmd));
        }
    }

    /**
     * Acts on one message of the app sharing channel.
     */
    void handle(byte cmd, short from, DataInputStream in, byte[] data)
        throws IOException {
        switch (cmd) {
        case AppShareProtocol.CANVAS:
            canvasReceived(from, in);
            break;

        case AppShareProtocol.AREA:
            if (from == hostAddr && viewArea != null) {
                Rectangle r = new Rectangle(in.readInt(), in.readInt(),
                                            in.readInt(), in.readInt());

                if (!panel.areaChanged(r)) {
                    requestRefresh();
                }

                viewArea = r;
                fireLater("size", null, new Dimension(r.width, r.height));
                Debug.swingInvokeLater(new Runnable() {
                    public void run() {
                        updateScaleSize();
                    }
                });
            }

            break;

        case AppShareProtocol.TILES:
            if (from == hostAddr && viewArea != null) {
                try {
                    panel.tilesEncoded(new TilesEncodingEvent(this, data));
                }
                catch (RuntimeException ex) {
                    Debug.exception(this, "handle", ex, false);
                    requestRefresh();
                }
            }

            break;

        case AppShareProtocol.CURSOR_MOVE:
            if (from == hostAddr && viewArea != null) {
                panel.cursorMoved(new CursorMoveEvent(this, in.readInt(),
                                                      in.readInt()));
            }

            break;

        case AppShareProtocol.CURSOR_DEFINE:
            if (from == hostAddr && viewArea != null) {
                int idx = in.readByte() & 0xFF;
                int w = in.readShort();
                int h = in.readShort();
                int hx = in.readShort();
                int hy = in.readShort();
                int[] pix = new int[Math.max(0, w * h)];

                for (int i = 0; i < pix.length; i++) {
                    pix[i] = in.readInt();
                }

                panel.cursorDefined(new CursorDefinitionEvent(this, idx, w, h,
                                                              hx, hy, pix));
            }

            break;

        case AppShareProtocol.CURSOR_CHANGE:
            if (from == hostAddr && viewArea != null) {
                panel.cursorChanged(new CursorChangeEvent(this,
                                                          in.readByte() & 0xFF));
            }

            break;

        case AppShareProtocol.HOST_STOP:
            if (from == hostAddr) {
                endViewing();
            }

            break;

        case AppShareProtocol.HOST_PAUSE:
            if (from == hostAddr) {
                hostPaused = in.readBoolean();
                fireStateChanged();
            }

            break;

        case AppShareProtocol.CONTROL_GIVE:
            if (from == hostAddr) {
                becomeController();
            }

            break;

        case AppShareProtocol.CONTROL_TAKE:
            if (from == hostAddr) {
                loseControl();
            }

            break;

        case AppShareProtocol.CONTROL_REQUEST:
            if (isHosting() && from != controller) {
                controlRequested(from);
            }

            break;

        case AppShareProtocol.CONTROL_RELEASE:
            if (isHosting() && from == controller) {
                synchronized (hostLock) {
                    controller = NULL_ADDRESS;
                    releaseInjectedKeys();
                }

                fireStateChanged();
            }

            break;

        case AppShareProtocol.KEY:
        case AppShareProtocol.BUTTON:
        case AppShareProtocol.MOUSE:
        case AppShareProtocol.WHEEL:
            if (isHosting() && !paused && from == controller) {
                inject(cmd, in);
            }

            break;

        case AppShareProtocol.REMOTE_START:
            remoteStartReceived(from, in.readInt(), in.readInt());
            break;

        case AppShareProtocol.REMOTE_STOP:
            if (isHosting() && (from == remoteStarter || isChair(from))) {
                stopHosting(STOP_REMOTE);
            }

            break;

        case AppShareProtocol.REFRESH:
            if (isHosting()) {
                forceFull = true;
            }

            break;

        default:
            break;
        }
    }

    private boolean isChair(short addr) {
        try {
            return ChairProtocol.getChair(clients).contains(addr);
        }
        catch (Throwable t) {
            return false;
        }
    }

    private void canvasReceived(short from, DataInputStream in)
        throws IOException {
        int x = in.readInt();
        int y = in.readInt();
        int w = in.readInt();
        int h = in.readInt();
        short color = in.readShort();
        int hist = in.readInt();
        short starter = in.readShort();

        // A participant that hosts or is about to host does not view.
        if (isHosting() || state == ST_STARTING || state == ST_SELECTING) {
            return;
        }

        boolean started = !isViewing();

        if (!started && from != hostAddr) {
            // another host took over
            if (isControlling()) {
                loseControl();
            }

            panel.shutdown();
        }

        hostAddr = from;
        hostPaused = false;
        viewArea = new Rectangle(x, y, w, h);
        panel.canvasDefined(new CanvasDefinitionEvent(this, x, y, w, h, color,
                                                      hist));

        if (viewRemoteStarter != starter) {
            short old = viewRemoteStarter;

            viewRemoteStarter = starter;
            fireLater("remoteStarter", Short.valueOf(old), Short.valueOf(starter));
        }

        if (started) {
            setState(ST_VIEWING);
        }

        fireLater("size", null, new Dimension(w, h));
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                updateScaleSize();

                presentWindow();
            }
        });
    }

    /**
     * Brings the window that shows the shared screen to the front while
     * viewing, when auto-present is on.
     */
    private void presentWindow() {
        Window w = SwingUtilities.getWindowAncestor(this);

        if (autoPresent && isViewing() && w != null && w.isShowing()) {
            w.toFront();
        }
    }

    private void endViewing() {
        if (!isViewing()) {
            return;
        }

        boolean controlling = isControlling();

        hostAddr = NULL_ADDRESS;
        viewArea = null;
        hostPaused = false;
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                panel.enableInput(false);
                panel.shutdown();
                updatePanelSize();
            }
        });

        if (controlling) {
            setMyProperty(AppShareProtocol.CONTROL_PROPERTY, false);
        }

        if (viewRemoteStarter != NULL_ADDRESS) {
            short old = viewRemoteStarter;

            viewRemoteStarter = NULL_ADDRESS;
            fireLater("remoteStarter", Short.valueOf(old),
                      Short.valueOf(NULL_ADDRESS));
        }

        setState(ST_IDLE);
        fireLater("size", null, new Dimension(0, 0));
    }

    private void requestRefresh() {
        long now = System.currentTimeMillis();

        if (now - lastRefreshRequest > 2000) {
            lastRefreshRequest = now;
            send(AppShareProtocol.REFRESH, hostAddr, null,
                 com.dormelio.jinx.Channel.NORMAL_DATA);
        }
    }

    private void controlRequested(final short from) {
        queueAction(new Runnable() {
            public void run() {
                int choice = ModalDialog.showConfirmDialog(AppShareBean.this,
                    i18n.getString("AppShareBean.controlRequestMsg", nameOf(from)),
                    i18n.getString("AppShareBean.controlRequestTitle"),
                    JOptionPane.YES_NO_OPTION);

                if (choice == JOptionPane.YES_OPTION && isHosting()) {
                    giveControl(from, module == null ? null :
                                module.getRevokeKey(), true);
                }
            }
        }, false, false);
    }

    private void remoteStartReceived(short from, int mode, int arg) {
        ClientInfo me = clients == null ? null : clients.getMyClient();

        if (state != ST_IDLE || !canHost() || (me != null &&
            !me.getProperty(AppShareProtocol.ACCESS_PROPERTY, false))) {
            return;
        }

        remoteStarter = from;
        giveControlOnStart = (mode == REMOTE_START_CONTROL) ? from :
            NULL_ADDRESS;
        startHosting(ST_HOSTING_DESKTOP, null, null);
    }

    // ------------------------------------------------------------------
    // input from the viewer panel (controller side)

    public void buttonInput(ButtonInputEvent e) {
        sendInput(AppShareProtocol.BUTTON,
                  payload().b(e.getButton()).bool(e.isDown()).bytes());
    }

    public void keyInput(KeyInputEvent e) {
        sendInput(AppShareProtocol.KEY, payload().bool(e.isDown())
                  .c(e.getUnicode()).i(e.getKeyCode()).bytes());
    }

    public void mouseMoved(MouseMoveEvent e) {
        sendInput(AppShareProtocol.MOUSE, payload().i(e.getX()).i(e.getY())
                  .bytes());
    }

    public void scrollWheelMoved(ScrollWheelEvent e) {
        sendInput(AppShareProtocol.WHEEL, payload().i(e.getWheelRotation())
                  .bytes());
    }

    private void sendInput(byte cmd, byte[] data) {
        if (isControlling()) {
            send(cmd, hostAddr, data, com.dormelio.jinx.Channel.EXPEDITED_DATA);
        }
    }

    // ------------------------------------------------------------------
    // input from the controller (host side)

    private void inject(byte cmd, DataInputStream in) throws IOException {
        synchronized (hostLock) {
            if (robot == null) {
                return;
            }

            switch (cmd) {
            case AppShareProtocol.MOUSE:
                robot.mouseMove(in.readInt(), in.readInt());
                break;

            case AppShareProtocol.BUTTON: {
                int btn = in.readByte();
                boolean down = in.readBoolean();
                int mask = InputEvent.getMaskForButton(btn);

                if (down) {
                    robot.mousePress(mask);
                }
                else {
                    robot.mouseRelease(mask);
                }

                break;
            }

            case AppShareProtocol.WHEEL:
                robot.mouseWheel(in.readInt());
                break;

            case AppShareProtocol.KEY: {
                boolean down = in.readBoolean();
                char ch = in.readChar();
                int code = in.readInt();

                injectKey(down, ch, code);
                break;
            }

            default:
                break;
            }
        }
    }

    private void injectKey(boolean down, char ch, int code) {
        if (code == 0 && ch != AppSharingObserverPanel.UNDEFINED_CHAR) {
            code = KeyEvent.getExtendedKeyCodeForChar(ch);
        }

        if (code == KeyEvent.VK_UNDEFINED) {
            return;
        }

        int modBit = modifierBit(code);

        if (modBit != 0) {
            injectedMods = down ? (injectedMods | modBit) :
                (injectedMods & ~modBit);
        }
        else {
            Integer id = Integer.valueOf(code);

            if (down && filteredKeys.contains(
                    Integer.valueOf(keyId(code, injectedMods)))) {
                suppressedKeys.add(id);

                if (AppShareDebug.KEYS.show()) {
                    Debug.message(this, "injectKey", "filtered " +
                                  SimulatedKeyStroke.describe(code, injectedMods));
                }

                return;
            }

            if (!down && suppressedKeys.remove(id)) {
                return;
            }
        }

        try {
            if (down) {
                robot.keyPress(code);
            }
            else {
                robot.keyRelease(code);
            }
        }
        catch (IllegalArgumentException ex) {
            if (AppShareDebug.KEYS.show()) {
                Debug.message(this, "injectKey", "no such key " + code);
            }
        }
    }

    private static int modifierBit(int code) {
        switch (code) {
        case KeyEvent.VK_SHIFT:
            return InputEvent.SHIFT_MASK;
        case KeyEvent.VK_CONTROL:
            return InputEvent.CTRL_MASK;
        case KeyEvent.VK_ALT:
            return InputEvent.ALT_MASK;
        case KeyEvent.VK_META:
            return InputEvent.META_MASK;
        default:
            return 0;
        }
    }

    /** Lets go of modifier keys the controller left held down. */
    private void releaseInjectedKeys() {
        if (robot != null) {
            int[] codes = {KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL,
                           KeyEvent.VK_ALT, KeyEvent.VK_META};

            for (int i = 0; i < codes.length; i++) {
                if ((injectedMods & modifierBit(codes[i])) != 0) {
                    robot.keyRelease(codes[i]);
                }
            }
        }

        injectedMods = 0;
        suppressedKeys.clear();
    }

    // ------------------------------------------------------------------
    // helpers

    private void setMyProperty(String prop, boolean value) {
        try {
            ClientInfo me = clients == null ? null : clients.getMyClient();

            if (me != null && clients.isPropertyShared(prop)) {
                me.setProperty(prop, value);
            }
        }
        catch (Throwable t) {
            Debug.exception(this, "setMyProperty", t, false, prop);
        }
    }

    private boolean send(byte cmd, short to, byte[] data, byte priority) {
        ChannelDataEvent ev = (data == null) ?
            ChannelDataEvent.getInstance(this, to, cmd) :
            ChannelDataEvent.getInstance(this, to, cmd, data);

        try {
            return fireChannelData(0, ev, true, priority);
        }
        catch (Throwable t) {
            Debug.exception(this, "send", t, false,
                            AppShareProtocol.commandName(cmd));
            return false;
        }
    }

    static Payload payload() {
        return new Payload();
    }

    /**
     * Builds a message payload.
     */
    static final class Payload {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Payload i(int v) {
            try {
                out.writeInt(v);
            }
            catch (IOException ex) {
                throw new IllegalStateException(ex.toString());
            }

            return this;
        }

        Payload s(int v) {
            try {
                out.writeShort(v);
            }
            catch (IOException ex) {
                throw new IllegalStateException(ex.toString());
            }

            return this;
        }

        Payload b(int v) {
            try {
                out.writeByte(v);
            }
            catch (IOException ex) {
                throw new IllegalStateException(ex.toString());
            }

            return this;
        }

        Payload c(char v) {
            try {
                out.writeChar(v);
            }
            catch (IOException ex) {
                throw new IllegalStateException(ex.toString());
            }

            return this;
        }

        Payload bool(boolean v) {
            return b(v ? 1 : 0);
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }

    /**
     * The observer panel that shows the viewed screen.
     *
     * @return the panel
     */
    AppSharingObserverPanel getObserverPanel() {
        return panel;
    }

    // ------------------------------------------------------------------
    // region selection

    /**
     * A window over the whole screen showing a picture of it, on which the
     * user drags the region to share. Escape cancels.
     */
    private final class RegionSelector extends JDialog {
        private BufferedImage shot;
        private Point anchor = null;
        private Rectangle sel = null;

        RegionSelector() {
            super(getAppFrame());
            setUndecorated(true);
        }

        void open() {
            Rectangle screen = screenBounds();

            try {
                shot = new Robot().createScreenCapture(screen);
            }
            catch (AWTException ex) {
                Debug.exception(AppShareBean.this, "RegionSelector", ex, false);
                regionSelected(null);
                return;
            }

            JComponent view = new JComponent() {
                protected void paintComponent(Graphics g) {
                    g.drawImage(shot, 0, 0, null);
                    g.setColor(new Color(0, 0, 0, 96));
                    g.fillRect(0, 0, getWidth(), getHeight());

                    if (sel != null) {
                        g.drawImage(shot, sel.x, sel.y, sel.x + sel.width,
                                    sel.y + sel.height, sel.x, sel.y,
                                    sel.x + sel.width, sel.y + sel.height, null);
                        g.setColor(Color.red);
                        g.drawRect(sel.x, sel.y, sel.width - 1, sel.height - 1);
                    }

                    g.setColor(Color.white);
                    g.drawString(i18n.getString("AppShareBean.selectRegionHint"),
                                 20, 30);
                }
            };
            MouseAdapter ma = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    anchor = e.getPoint();
                    sel = new Rectangle(anchor);
                    repaint();
                }

                public void mouseDragged(MouseEvent e) {
                    if (anchor != null) {
                        sel = new Rectangle(anchor);
                        sel.add(e.getPoint());
                        repaint();
                    }
                }

                public void mouseReleased(MouseEvent e) {
                    if (anchor != null) {
                        Rectangle r = new Rectangle(anchor);

                        r.add(e.getPoint());
                        close(r);
                    }
                }
            };

            view.addMouseListener(ma);
            view.addMouseMotionListener(ma);
            view.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        close(null);
                    }
                }
            });
            setContentPane(view);
            setBounds(screen);
            setVisible(true);
            toFront();
            requestFocus();
        }

        void close(Rectangle r) {
            dispose();

            if (shot != null) {
                shot.flush();
            }

            if (selector == this) {
                regionSelected(r);
            }
        }
    }

    // ------------------------------------------------------------------
    // application windows

    /**
     * A top-level window that can be shared: one of this program's own
     * windows, or, where the X11 tool <code>xwininfo</code> is installed,
     * any mapped window of the display.
     */
    static final class AppWindow {
        private static final Pattern CHILD = Pattern.compile(
            "^\\s*(0x[0-9a-fA-F]+) \"(.*)\":.*\\s(\\d+)x(\\d+)\\+(-?\\d+)\\+(-?\\d+)" +
            "\\s+\\+(-?\\d+)\\+(-?\\d+)\\s*$");
        private static final Pattern FIELD = Pattern.compile(
            "^\\s*(Absolute upper-left X|Absolute upper-left Y|Width|Height|Map State):\\s*(\\S+)");

        private final String title;
        private final Window window;
        private final String xid;
        private volatile Rectangle bounds;

        AppWindow(String title, Window window, String xid, Rectangle bounds) {
            this.title = title;
            this.window = window;
            this.xid = xid;
            this.bounds = bounds;
        }

        /**
         * @return the windows that can be shared, largest first
         */
        static List list() {
            List res = new ArrayList();
            Window[] own = Window.getWindows();

            for (int i = 0; i < own.length; i++) {
                Window w = own[i];

                if (w.isShowing() && w instanceof Frame &&
                    w.getWidth() > 16 && w.getHeight() > 16) {
                    res.add(new AppWindow(((Frame)w).getTitle(), w, null,
                                          w.getBounds()));
                }
            }

            String[] lines = xwininfo(new String[] {"-root", "-children"});

            for (int i = 0; lines != null && i < lines.length; i++) {
                Matcher m = CHILD.matcher(lines[i]);

                if (m.matches() && m.group(2).length() > 0) {
                    int w = Integer.parseInt(m.group(3));
                    int h = Integer.parseInt(m.group(4));

                    if (w > 16 && h > 16 && !ownTitle(res, m.group(2))) {
                        res.add(new AppWindow(m.group(2), null, m.group(1),
                            new Rectangle(Integer.parseInt(m.group(7)),
                                          Integer.parseInt(m.group(8)), w, h)));
                    }
                }
            }

            return res;
        }

        private static boolean ownTitle(List wins, String title) {
            for (Iterator i = wins.iterator(); i.hasNext();) {
                AppWindow w = (AppWindow)i.next();

                if (w.window != null && title.equals(w.title)) {
                    return true;
                }
            }

            return false;
        }

        private static String[] xwininfo(String[] args) {
            if (!new File("/usr/bin/xwininfo").canExecute() ||
                System.getenv("DISPLAY") == null) {
                return null;
            }

            try {
                String[] cmd = new String[args.length + 1];

                cmd[0] = "/usr/bin/xwininfo";
                System.arraycopy(args, 0, cmd, 1, args.length);

                Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .start();
                BufferedReader r = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
                List lines = new ArrayList();
                String line;

                while ((line = r.readLine()) != null) {
                    lines.add(line);
                }

                r.close();
                return p.waitFor() == 0 ?
                    (String[])lines.toArray(new String[lines.size()]) : null;
            }
            catch (Exception ex) {
                return null;
            }
        }

        /**
         * Reads the window's position again; the bounds become null when the
         * window is gone or hidden.
         */
        void refresh() {
            if (window != null) {
                bounds = window.isShowing() ?
                    new Rectangle(window.getLocationOnScreen(), window.getSize()) :
                    null;
                return;
            }

            String[] lines = xwininfo(new String[] {"-id", xid});

            if (lines == null) {
                bounds = null;
                return;
            }

            int x = 0, y = 0, w = 0, h = 0;
            boolean viewable = true;

            for (int i = 0; i < lines.length; i++) {
                Matcher m = FIELD.matcher(lines[i]);

                if (!m.find()) {
                    continue;
                }

                String k = m.group(1);
                String v = m.group(2);

                if (k.equals("Map State")) {
                    viewable = v.equals("IsViewable");
                }
                else if (k.equals("Width")) {
                    w = Integer.parseInt(v);
                }
                else if (k.equals("Height")) {
                    h = Integer.parseInt(v);
                }
                else if (k.endsWith("X")) {
                    x = Integer.parseInt(v);
                }
                else {
                    y = Integer.parseInt(v);
                }
            }

            bounds = viewable && w > 0 && h > 0 ? new Rectangle(x, y, w, h) : null;
        }

        Rectangle getBounds() {
            Rectangle b = bounds;

            return b == null ? null : new Rectangle(b);
        }

        public String toString() {
            return title;
        }
    }
}
