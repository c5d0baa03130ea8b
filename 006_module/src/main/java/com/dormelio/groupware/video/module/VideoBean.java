package com.dormelio.groupware.video.module;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModuleUIStatusListener;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CPopupMenu;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SerializerThread;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * <p>
 * A <code>VideoBean</code> is the GUI manager for sending and receiving video.
 * </p>
 */
public class VideoBean extends ApplicationBean implements ChannelDataListener,
        ChannelListener, ImageAcceptAccessibleListener, PropertyChangeListener, 
        ReceiveListener {
    /**
     * This container holds the attributes for a video view. A <code>ViewInf</code>
     * without a valid filmerAddr assigned to it is a member of the
     * pool of available views for displaying video.
     */
    class ViewInf {
        /**
         * The address of the filmer whose video is shown in the view (NULL_ADDRESS
         * if none).
         */
        short filmerAddr = NULL_ADDRESS;

        /**
         * The component showing the filmer's video.
         */
        VideoDisplayPanel viewPane = null;

        /**
         * The component containing the video view.
         */
        JPanel viewPanel = null;
    }

    /**
     * This container holds the attributes of a video filmer.
     */
    class FilmerInf {
        /**
         * The earliest time we should show a frame that was sent by the filmer.
         */
        long earliestShowTime;

        /**
         * Encoded frame received from the filmer.
         */
        byte[] encodingInBuf;

        /**
         * The number of bytes in the received frame.
         */
        int encodingInLen;

        boolean encodingStarted;

        /**
         * The address of the filmer.
         */
        short filmerAddr;

        /**
         * The filmer's image state info.
         */
        VideoFrame videoFrame;

        /**
         * Create a video filmer.
         */
        FilmerInf() {
            // The VideoFrame must exist before reset() runs, because reset() calls
            // videoFrame.clear().
            videoFrame = new VideoFrame();
            reset();
        }

        /**
         * Reset the filmer for reuse.
         */
        void reset() {
            // Reset returns the filmer to the free pool: the address goes back to NULL_ADDRESS and
            // the received frame buffer is dropped.
            earliestShowTime = 0;
            encodingInBuf = null;
            encodingInLen = 0;
            encodingStarted = false;
            filmerAddr = NULL_ADDRESS;
            videoFrame.clear();
        }
    }

    /**
     * Event codes for driving the state of the module.
     */
    private static final int EV_INVALID = 0;

    private static final int EV_CHANNEL_DOWN = 1;

    private static final int EV_CHANNEL_UP = 2;

    private static final int EV_FILMING_ALLOWED = 3;

    private static final int EV_FILMING_BANNED = 4;

    private static final int EV_FLOOR_GRANTED_ME = 5;

    private static final int EV_FLOOR_GRANTED_OTHER = 6;

    private static final int EV_FLOOR_REVOKED_ME = 7;

    private static final int EV_FLOOR_REVOKED_OTHER = 8;

    private static final int EV_PREVIEW_BUTTON_PRESSED = 9;

    private static final int EV_PREVIEW_BUTTON_RELEASED = 10;

    private static final int EV_RESUME = 11;

    private static final int EV_SUSPEND = 12;

    private static final int EV_TIMEOUT = 13;

    private static final int EV_TRANSMIT_BUTTON_PRESSED = 14;

    private static final int EV_TRANSMIT_BUTTON_RELEASED = 15;

    private static final int EV_VIDEO_BEGIN = 16;

    private static final int EV_VIDEO_END = 17;

    private static final int EV_VIDEO_FRAME = 18;

    /**
     * Indexed by event code, so entry N must name the event whose value is N, from EV_INVALID (0)
     * to EV_VIDEO_FRAME (18).
     */
    private static final String[] decodeEvent = {
        "EV_INVALID",
        "EV_CHANNEL_DOWN",
        "EV_CHANNEL_UP",
        "EV_FILMING_ALLOWED",
        "EV_FILMING_BANNED",
        "EV_FLOOR_GRANTED_ME",
        "EV_FLOOR_GRANTED_OTHER",
        "EV_FLOOR_REVOKED_ME",
        "EV_FLOOR_REVOKED_OTHER",
        "EV_PREVIEW_BUTTON_PRESSED",
        "EV_PREVIEW_BUTTON_RELEASED",
        "EV_RESUME",
        "EV_SUSPEND",
        "EV_TIMEOUT",
        "EV_TRANSMIT_BUTTON_PRESSED",
        "EV_TRANSMIT_BUTTON_RELEASED",
        "EV_VIDEO_BEGIN",
        "EV_VIDEO_END",
        "EV_VIDEO_FRAME",
    };


    /**
     * State codes of the module's state machine.
     */
    private static final int ST_INVALID = 0;

    /**
     * The state codes are declared out of numeric order. Each value from 0 to 15 is used exactly
     * once, which decodeState relies on.
     */
    private static final int ST_AWAITING_CAMERA = 1;

    private static final int ST_PREVIEW_AWAITING_CAMERA = 7;

    private static final int ST_PREVIEW_AWAITING_FLOOR = 8;

    private static final int ST_PREVIEW_RELEASING_CAMERA = 9;

    private static final int ST_PREVIEW_RELEASING_FLOOR = 10;

    private static final int ST_PREVIEWING = 11;

    private static final int ST_DISCONNECTED = 4;

    private static final int ST_RELEASING_FLOOR = 13;

    private static final int ST_EXCHANGING = 5;

    private static final int ST_CONNECTED = 3;

    private static final int ST_RELEASING_CAMERA = 12;

    private static final int ST_FILMING = 6;

    private static final int ST_WATCHING = 15;

    private static final int ST_AWAITING_FLOOR = 2;

    private static final int ST_SUSPENDED = 14;

    /**
     * This table is indexed by the numeric state code, not by declaration order, so its entries
     * must stay sorted by value (0 to 15). A new state needs the next free code and an entry at
     * that index, or decoded names will be shifted.
     */
    private static final String[] decodeState = {
        "ST_INVALID",
        "ST_AWAITING_CAMERA",
        "ST_AWAITING_FLOOR",
        "ST_CONNECTED",
        "ST_DISCONNECTED",
        "ST_EXCHANGING",
        "ST_FILMING",
        "ST_PREVIEW_AWAITING_CAMERA",
        "ST_PREVIEW_AWAITING_FLOOR",
        "ST_PREVIEW_RELEASING_CAMERA",
        "ST_PREVIEW_RELEASING_FLOOR",
        "ST_PREVIEWING",
        "ST_RELEASING_CAMERA",
        "ST_RELEASING_FLOOR",
        "ST_SUSPENDED",
        "ST_WATCHING",
    };

    /**
     * The horizontal and vertical separation in pixels between buttons.
     */
    private static final int BTN_HGAP = 2;

    private static final int BTN_VGAP = 3;

    static final boolean CLOSE_AUTOMATICALLY_DEFAULT = false;

    private static final String CLOSE_AUTOMATICALLY_PREF = ".autoHide";

    private static final int DEFAULT_WATCHDOG_PERIOD = 5000;

    static final boolean DISCONNECT_ON_CLOSE_DEFAULT = false;

    private static final String DISCONNECT_ON_CLOSE_PREF = ".disconnectOnClose";

    private static final boolean ENABLED = true;

    private static final boolean EXCLUDE_SELF = true;

    private static final int EVENT_HIST_LEN = 100;

    /**
     * The height and width in pixels of the full-sized image.
     */
    private static final int FINE_FRAME_HEIGHT = 240;

    private static final int FINE_FRAME_WIDTH = 320;

    /**
     * The highest possible filming frame rate.
     */
    public static final int HIGHEST_FRAME_RATE = 30;

    /**
     * INCLUDE_SELF is false so that it reads as the opposite of EXCLUDE_SELF when passed to the
     * same boolean argument.
     */
    private static final boolean INCLUDE_SELF = false;

    /**
     * The load time of this class.
     */
    private static final long LOAD_TIME = Platform.currentTimeMillis();

    /**
     * Upper bound on the number of filmers.
     */
    private static final int MAX_FILMERS_LIMIT = 9;

    /**
     * The default maximum number of frames per second.
     */
    static final int MAX_FRAME_RATE_DEFAULT = 7;

    private static final String MAX_FRAME_RATE_PREF = ".defaultMaxFrameRate";

    /**
     * The maximum allowed size of a message.
     */
    private static final int MAX_MSG_LEN = 500;

    /**
     * The minimum vertical resolution required to run the main view full-size.
     */
    private static final int MIN_LARGE_VIEW_DISPLAY_HEIGHT = 768;

    /**
     * Valid main view size codes.
     */
    static final int MVS_SMALL = 1;

    static final int MVS_MEDIUM = 2;

    static final int MVS_LARGE = 3;

    /**
     * A value for a client address that means no client address is assigned.
     */
    private static final short NULL_ADDRESS = -32767;

    /**
     * The number of video quality ranges we have.
     */
    private static final int NUM_QUALITY_LEVELS = 6;

    private static final boolean PRESSED = true;

    /**
     * The period of time used to measure a burst of send activity.
     */
    private static final int SEND_BURST_MILLIS = 750;

    /**
     * The frame count limit of a send burst.
     */
    private static final int SEND_BURST_FRAME_LIM = 4;

    static final boolean SHOW_FRAME_RATE_DEFAULT = false;

    private static final String SHOW_FRAME_RATE_PREF = ".defaultShowFrameRate";

    static final boolean OPEN_AUTOMATICALLY_DEFAULT = true;

    private static final String OPEN_AUTOMATICALLY_PREF = ".autoShow";

    final I18n i18n = new I18n(this);

    private volatile boolean awaitingFloorRelease = false;

    private volatile boolean awaitingVideoDataAck = false;

    volatile int buttonUpdatesPending = 0;

    private volatile int captureRes = MVS_SMALL;

    private volatile boolean connected = false;

    volatile boolean ignoreTransmitHotkey = false;

    /**
     * Message numbering starts at 1.
     */
    private volatile int msgNumber = 1;

    boolean reservingMainView = false;

    private volatile boolean suspended = false;

    private volatile boolean suspending = false;

    private final String AdvancedLabel = i18n.getString("VideoBean.advanced");

    private final ImageIcon AuxHideIcon = i18n.getIcon("VideoBean.auxHideIcon");

    private final ImageIcon AuxShowIcon = i18n.getIcon("VideoBean.auxShowIcon");

    private final String DeviceLabel = i18n.getString("VideoBean.device");

    private final ImageIcon ExpandIcon = i18n.getIcon("VideoBean.expandIcon");

    /**
     * Used on the get floor button.
     */
    private final String GetFlrLabel = i18n.getString("VideoBean.getFlr");

    private final ImageIcon LessDlgIcon = i18n.getIcon("VideoBean.lessDlgIcon");

    private final ImageIcon MoreDlgIcon = i18n.getIcon("VideoBean.moreDlgIcon");

    private final ImageIcon OnTheAirIcon = i18n.getIcon("VideoBean.onTheAirIcon");

    private final String PreviewLabel = i18n.getString("VideoBean.preview");

    /**
     * Used on the release floor button.
     */
    private final String RelFlrLabel = i18n.getString("VideoBean.relFlr");

    private final ImageIcon ShrinkIcon = i18n.getIcon("VideoBean.shrinkIcon");

    private final ImageIcon SnapshotIcon = i18n.getIcon("VideoBean.snapshotIcon");

    private final String StartLabel = i18n.getString("VideoBean.start");

    private final String StopLabel = i18n.getString("VideoBean.stop");

    private final String TransmitLabel = i18n.getString("VideoBean.transmit");

    JButton advancedBtn = new JButton();

    private AttendeeService attendeeServer;

    private JMenuItem auxAdvancedMenuItem = null;

    private JMenuItem auxDeviceMenuItem = null;

    private MouseListener auxMouseListener = null;

    private JPopupMenu auxPopupMenu = new CPopupMenu();

    /**
     * There is one menu item per quality level, NUM_QUALITY_LEVELS (6) in all.
     */
    private CCheckBoxMenuItem[] auxQualityItem = new CCheckBoxMenuItem[NUM_QUALITY_LEVELS];

    private JToggleButton auxSelector = new JToggleButton();

    private Runnable auxTipUpdater = null;

    /**
     * This is a dedicated lock object, separate from stateLock.
     */
    private Object awaitingVideoDataAckLock = new Object();

    private Box beanBox = Box.createVerticalBox();
    
    boolean cameraIsConnected = false;

    boolean cameraIsOpen = false;

    /**
     * Registered change listeners.
     */
    private ArrayList changeListeners = new ArrayList();

    private Object[] comboItemProxy = new Object[NUM_QUALITY_LEVELS];

    boolean contentVisible = false;

    String currentCameraHandle = null;

    String currentCameraName = null;

    private FlowLayout deviceAdvancedLayout = new FlowLayout(FlowLayout.CENTER, BTN_HGAP, BTN_VGAP);

    private JPanel deviceAdvancedPanel = new JPanel(deviceAdvancedLayout);

    JButton deviceBtn = new JButton();

    private byte[] encodingOutBuf = null;

    private int encodingOutLen = 0;

    /**
     * State machine history: events, states and times.
     */
    private int eventHistCnt = 0;

    /**
     * These three arrays run in parallel, and entry i of each describes the same history record.
     * Each holds EVENT_HIST_LEN (100) entries.
     */
    private int[] eventHistEvents = new int[EVENT_HIST_LEN];

    private int[] eventHistStates = new int[EVENT_HIST_LEN];

    private long[] eventHistTimes = new long[EVENT_HIST_LEN];

    private JButton expandViewBtn = new JButton();

    /**
     * The video filmers.
     */
    private FilmerInf[] filmersInf = new FilmerInf[MAX_FILMERS_LIMIT];

    private boolean filmingAllowed = false;

    private boolean firstShowing = true;

    JCheckBox followMeCheckBox = new JCheckBox();

    private JPanel followMePanel = new JPanel(new BorderLayout());

    /**
     * One int per pixel of a full-sized frame: 320 × 240 = 76,800 entries.
     */
    private int[] frameIn = new int[FINE_FRAME_WIDTH * FINE_FRAME_HEIGHT];

    private int frameInCnt = 0;

    /**
     * This is sized to HIGHEST_FRAME_RATE, so it holds 30 timestamps.
     */
    private long[] frameInTime = new long[HIGHEST_FRAME_RATE];

    private int frameOutCnt = 0;

    private long[] frameOutTime = new long[HIGHEST_FRAME_RATE];

    private boolean haveTheFloor = false;

    private FlowLayout iconBtnsLayout = new FlowLayout(FlowLayout.CENTER, BTN_HGAP, BTN_VGAP);

    private JPanel iconBtnsCore = new JPanel(iconBtnsLayout);

    private JPanel iconBtnsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

    private boolean largeMainViewAllowed = false;

    private JToggleButton lastToggledBtn = null;

    /**
     * Layout for the main controls container.
     */
    private GridBagLayout mainControlsLayout = new GridBagLayout();

    private JPanel mainControlsPanel = new JPanel(mainControlsLayout);

    ViewInf mainView = null;

    private int mainViewSize = MVS_SMALL;

    /**
     * How many video filmers can we receive and render at any given time?
     */
    private int maxFilmers = 1;

    /**
     * The limit starts below the hard bound: 9 - 3 = 6 filmers.
     */
    private int maxFilmersLimit = MAX_FILMERS_LIMIT - 3;

    private int maxFrameRate = MAX_FRAME_RATE_DEFAULT;

    VideoModule module = null;

    private ModuleUIStatusListener modListener = null;

    private JButton moreDlgBtn = new JButton();

    private boolean mute = false;

    private boolean muteForPreview = false;

    /**
     * This stays NULL_ADDRESS until an address is assigned.
     */
    private short myAddr = NULL_ADDRESS;

    /**
     * The platform video implementation, wrapped by videoSupport.
     */
    private VideoSupport nativeVideoSupport = null;

    private boolean playingRecording = false;

    private PropertyChangeListener preferenceChangeListener;

    JToggleButton previewBtn = new JToggleButton();

    private boolean previewForPropsDlg = false;

    private FlowLayout previewTransmitLayout = new FlowLayout(FlowLayout.CENTER, BTN_HGAP, BTN_VGAP);

    private JPanel previewTransmitCore = new JPanel(previewTransmitLayout);

    private JPanel previewTransmitPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

    private Box primaryPanel = Box.createVerticalBox();

    private JComboBox qualityCombo = new JComboBox();

    private JMenu qualityMenu = null;

    private JPanel qualityPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, BTN_HGAP));
    private Thread readerThread = null;
    private ReceiveQueue recvQ = null;

    /**
     * The layout for the containers below the primary panel.
     */
    private GridBagLayout secondaryCoreLayout = new GridBagLayout();

    private JPanel secondaryCore = new JPanel(secondaryCoreLayout);

    private Box secondaryPanel = Box.createVerticalBox();

    private JSeparator secondarySeparator = new JSeparator(SwingConstants.HORIZONTAL);

    /**
     * Send burst measures.
     */
    private int sendBurstByteCnt = 0;

    private int sendBurstFrameCnt = 0;

    /**
     * Thread for serializing video access.
     */
    SerializerThread serialThread = new SerializerThread("Video Access Thread");

    private boolean settingButtonState = false;

    private boolean showMoreDlg = false;

    private boolean showingAuxContent = false;

    private JButton shrinkViewBtn = new JButton();

    private JPanel sigChgPanel = new JPanel();

    private JSlider sigChgSlider = null;

    private ImageAcceptAPI snapshotAPI = null;

    private JButton snapshotBtn = new JButton();

    private ImageAcceptData snapshotData = null;

    /**
     * The current state of the video controller.
     */
    int state = ST_DISCONNECTED;

    Object stateLock = new Object();

    JToggleButton transmitBtn = new JToggleButton();

    boolean usingAuxCon = false;

    /**
     * The value -1 lies outside the quality indexes 0 to 5 that auxQualityItem and comboItemProxy
     * hold.
     */
    private int videoQuality = -1;

    /**
     * The main interface within Video to the platform specific implementation.
     */
    VideoSupport videoSupport = null;

    ViewInf[] viewsInf;

    /**
     * The layout for the viewsPanel.
     */
    private GridBagLayout viewsLayout = new GridBagLayout();

    /**
     * The holder of the view components.
     */
    private JPanel viewsPanel = new JPanel(viewsLayout);

    private boolean wasAutoShown = false;

    boolean childWindowShowing = false;

    private int watchdogPeriod = DEFAULT_WATCHDOG_PERIOD;

    private LightweightTimer watchdogTimer = null;

    /**
     * Rotate the active views to the left.
     */
    ActionListener pageUpAction = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            // Page Up maps to a left rotation.
            rotateActiveViews('L');
        }
    };

    /**
     * Rotate the active views to the right.
     */
    ActionListener pageDownAction = new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            // Page Down maps to a right rotation.
            rotateActiveViews('R');
        }
    };

    public VideoBean() {
        // Every filmer slot is filled up front, so filmersInf never holds null. A free slot is
        // marked by filmerAddr == NULL_ADDRESS instead.
        for (int inx = 0; inx < filmersInf.length; ++inx) {
            filmersInf[inx] = new FilmerInf();
        }
        // This makes one more view slot than filmer slots (10 views for 9 filmers). Slot 0 is
        // treated as the main view by addFilmer. Only the array is sized here; its entries are not
        // filled.
        viewsInf = new ViewInf[MAX_FILMERS_LIMIT + 1];
        snapshotAPI = (ImageAcceptAPI) Imps.findBest(ImageAcceptAPI.class);
        // The listener is registered only when an ImageAcceptAPI implementation was found.
        // snapshotAPI may stay null.
        if (snapshotAPI != null) {
            snapshotAPI.addAccessibleListener(this);
        }
        // Each tick of the watchdog feeds EV_TIMEOUT into the state machine, with no argument.
        watchdogTimer = new LightweightTimer(new Runnable() {
            public void run() {
                updateState(EV_TIMEOUT, null);
            }
        });
        auxTipUpdater = new Runnable() {
            public void run() {
                updateAuxConToolTips();
            }
        };
        try {
            Class videoClass = null;
            // Implementations are loaded by name so that no platform-specific class is needed
            // elsewhere. If no branch matches, videoClass stays null and nativeVideoSupport
            // remains null.
            if (Platform.getPlatform() == 1) {
                videoClass = Class
                        .forName("com.dormelio.groupware.video.module.windows.WinVideo");
            } else if (Platform.getOS() == 211) {
                videoClass = Class
                        .forName("com.dormelio.groupware.video.module.linux.LinuxVideo");
            } else if (Platform.getPlatform() == 2) {
                // Prefer the QTKit implementation, fall back to the older one.
                try {
                    videoClass = Class.forName
                            ("com.dormelio.groupware.video.module.qtkit.QTKitVideo");
                } catch (Throwable ex) {
                    if (VideoDebug.GENERAL.show()) {
                        Debug.message(this, "<init>", Debug.getStackTrace(ex));
                    }
                }
                // Class.forName never returns null, so videoClass is null here only if the QTKit
                // load threw. That is what triggers the fallback. A failure of this second load is
                // logged by the outer catch.
                if (null == videoClass) {
                    videoClass = Class.forName
                            ("com.dormelio.groupware.video.module.macos.MacVideo");
                }
            }
            if (videoClass != null) {
                try {
                    // A failed instantiation is only logged, so nativeVideoSupport can still be
                    // null past this point.
                    nativeVideoSupport = (VideoSupport) videoClass.newInstance();
                    if (VideoDebug.GENERAL.show()) {
                        Debug.message(this, "<init>", "Loaded video: "
                                + nativeVideoSupport.getClass().getName());
                    }
                } catch (Throwable t1) {
                    Debug.message(this, "<init>", "Cannot instantiate class "
                            + videoClass + ": " + t1);
                }
            }
        } catch (Throwable t) {
            Debug.message(this, "<init>", "Cannot create class: " + t);
        }
        // The wrapper is built even when nativeVideoSupport is null, so videoSupport is non-null
        // once construction gets here.
        videoSupport = new VideoSupportExt(nativeVideoSupport);
        videoSupport.setDebug(VideoDebug.NATIVE.isEnabled());
        // This keeps native debug output in step with later toggles of the flag, not just its
        // value at construction.
        VideoDebug.NATIVE.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                videoSupport.setDebug(VideoDebug.NATIVE.isEnabled());
            }
        });

        VideoDebug.TEST_PATTERN.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange (PropertyChangeEvent creatEvent) {
                refreshButtonState();
            }
        });

        try {
            // A failure in jbInit is logged and swallowed, so the bean is still constructed.
            jbInit();
        } catch (Exception e) {
            Debug.exception(this, "VideoBean", e, true);
        }
        modListener = new ModuleUIStatusListener() {
            public void moduleUIReady(boolean ready) {
                // The button state is refreshed only when the module UI reports ready. A not-ready
                // notification does nothing.
                if (ready) {
                    refreshButtonState();
                }
            }
        };
    }

    /**
     * Add a new filmer to be rendered, assigning it a view.
     *
     * @param filmerAddr the filmer address.
     * @param filmerIdx  the index of the filmer.
     */
    private void addFilmer(short filmerAddr, int filmerIdx) {
        // NULL_ADDRESS marks a free slot, so it can never be a real filmer's address.
        if (filmerAddr == NULL_ADDRESS) {
            throw new IllegalArgumentException("filmerAddr = NULL_ADDRESS");
        }
        if ((filmerIdx < 0) || (filmerIdx >= filmersInf.length)) {
            throw new IllegalArgumentException("filmerIdx = " + filmerIdx);
        }
        // First verify that the filmerAddr does not exist with another filmIdx.
        int oldFilmerIdx = getFilmerIndex(filmerAddr);
        // This enforces one slot per address. If the address already occupies another slot, that
        // entry is removed before the address is placed at filmerIdx.
        if (oldFilmerIdx >= 0) {
            ClientInfo ci = (ClientInfo) clients.get(filmerAddr);
            Debug.message(this, "addFilmer", "Duplicate filmerAddr: " +
                    (ci == null ? "Unknown" : ci.getDisplayName()));
            removeFilmer(filmerAddr);
        }
        // Now verify the the filmIdx does not exist with another filmerAddr.
        if (filmersInf[filmerIdx].filmerAddr != NULL_ADDRESS) {
            ClientInfo ci = (ClientInfo) clients.get(filmerAddr);
            Debug.message(this, "addFilmer", "Duplicate filmerIdx: " +
                    (ci == null ? "Unknown" : ci.getDisplayName()));
            removeFilmer(filmersInf[filmerIdx].filmerAddr);
        }
        filmersInf[filmerIdx].filmerAddr = filmerAddr;
        // Use the filmer's view, or else take a free one.
        int viewIdx = getViewIndex(filmerAddr);
        if (viewIdx < 0) {
            viewIdx = getViewIndex(NULL_ADDRESS);
            // This is thrown when every view is bound. By then the filmer slot has already been
            // given filmerAddr.
            if (viewIdx < 0) {
                ClientInfo ci = (ClientInfo) clients.get(filmerAddr);
                throw new RuntimeException("Cannot assign a view to the filmer: " +
                        (ci == null ? "Unknown" : ci.getDisplayName()));
            }
            viewsInf[viewIdx].filmerAddr = filmerAddr;
        }
        boolean layoutChanged;
        // The main view keeps its place in the layout, so no relayout is needed. The follow-me
        // checkbox selects which of the two command bytes is sent with the main view's filmer
        // address.
        if (viewIdx == 0) {
            layoutChanged = false;
            reservingMainView = false;
            byte cmd = (followMeCheckBox.isSelected()) ?
                    (byte) 21 :
                    (byte) 20;
            fireChannelData(cmd, mainView.filmerAddr);
        } else {
            layoutChanged = true;
        }
        ClientInfo ci = (ClientInfo) clients.get(filmerAddr);
        // For an unknown client the tooltip is set to null.
        String filmerName = (ci == null) ? null : ci.getDisplayName();
        viewsInf[viewIdx].viewPane.setToolTipText(filmerName);
        if (layoutChanged) {
            layoutWindow();
        }
        updateFilmerDesc();
    }

    /**
     * Notification that this component will be displayed.
     */
    public void addNotify() {
        super.addNotify();
        if (videoSupport != null) {
            videoSupport.setBean(this);
        }

        // getRootPane returns null until the bean is inside a root pane. In that case no key
        // bindings are registered on this call.
        JRootPane rootPane = beanBox.getRootPane();
        if (rootPane != null) {
            ActionListener hideAction = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Hide the video window.
                    module.showVideoWindow(false);
                }
            };
            // Escape and the module's show-video accelerator both hide the video window.
            rootPane.getLayeredPane().registerKeyboardAction(hideAction,
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.
                    WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            rootPane.getLayeredPane().registerKeyboardAction(hideAction,
                    VideoModule.SHOW_VIDEO_ACCELERATOR, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
        if (rootPane != null) {
            // Page Down rotates the active views right and Page Up rotates them left.
            rootPane.getLayeredPane().registerKeyboardAction(pageDownAction,
                    KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), JComponent.
                    WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
        if (rootPane != null) {
            rootPane.getLayeredPane().registerKeyboardAction(pageUpAction,
                    KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), JComponent.
                    WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
    }

    private void awaitFloorRelease() {
        // The flag limits this to one warning dialog until it is cleared again.
        if (!awaitingFloorRelease) {
            awaitingFloorRelease = true;
            ModalDialog.showMessageDialogAsync(-1, getAppFrame(),
                i18n.getString("VideoBean.serviceNotResponding"),
                i18n.getString("VideoBean.videoWarningTitle"),
                JOptionPane.WARNING_MESSAGE);
        }
    }

}
