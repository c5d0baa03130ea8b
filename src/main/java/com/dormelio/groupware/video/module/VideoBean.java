package com.dormelio.groupware.video.module;
import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CThread;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.ModuleUIStatusAdapter;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.groupware.ModuleUIStatusListener;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.video.VideoBlock;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CList;
import com.dormelio.gui.CPopupMenu;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.MediaBorder;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.PopupGestureHandler;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.WorkerThread;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <p>
 * A <code>VideoBean</code> is the GUI manager for sending and receiving video.
 * </p>
 * <p>
 * Video bean: drives the camera, preview and transmit buttons from a numbered state machine whose
 * transitions run on serialThread while holding stateLock. Button changes are always deferred to
 * the Swing thread.
 * </p>
 * <p>
 * Video application bean. Channel, floor, camera and button events all pass through updateState,
 * which changes the state only while holding stateLock.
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
     * A quality combo items is literally what gets put into the quality combo
     * box.  Normally, combo boxes want strings but I want a bit more control
     * over what the strings look like.  So, I will use this class to help in
     * that job.
     */
    private static class QualityComboItem
    {
        private String text = null;

        public QualityComboItem(String s)
        {
            text = s;
        }

        /**
         * The combo box shows whatever toString returns, which is the translated text as given.
         */
        public String toString()
        {
            return text;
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

    /** Internationalization data */
    final I18n i18n = new I18n(this);

    /** Set while waiting for the floor to be released */
    private volatile boolean awaitingFloorRelease = false;

    private volatile boolean awaitingVideoDataAck = false;

    /**
     * The number of pending button updates.  While any are pending, toggles of
     * the preview and transmit buttons are reverted instead of acted on.
     */
    volatile int buttonUpdatesPending = 0;

    /** Guards changes to buttonUpdatesPending. */
    private final Object buttonUpdatesLock = new Object();

    /**
     * Capture resolution index. 1 matches qualities 0 to 3 and 2 matches qualities 4 and 5. See
     * setVideoQuality.
     */
    private volatile int captureRes = MVS_SMALL;

    /** Set while the channel is connected */
    private volatile boolean connected = false;

    /**
     * When set, the transmit hotkey is ignored by {@link #toggleTransmit()}.
     */
    volatile boolean ignoreTransmitHotkey = false;

    /**
     * Message numbering starts at 1.
     */
    private volatile int msgNumber = 1;

    /**
     * Reserving main view happens when the user does not get permission to
     * switch.
     */
    boolean reservingMainView = false;

    /**
     * Suspension state of the video handling.
     */
    private volatile boolean suspended = false;

    /** Set while a suspend is pending */
    private volatile boolean suspending = false;

    /** Button labels and icons. */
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

    /**
     * The attendee service whose title shows the current filmers.
     */
    private AttendeeService attendeeServer;

    private JMenuItem auxAdvancedMenuItem = null;

    private JMenuItem auxDeviceMenuItem = null;

    /**
     * The listener for mouse events on the auxiliary content panel.
     */
    private MouseListener auxMouseListener = null;

    private JPopupMenu auxPopupMenu = new CPopupMenu();

    /**
     * There is one menu item per quality level, NUM_QUALITY_LEVELS (6) in all.
     */
    private CCheckBoxMenuItem[] auxQualityItem = new CCheckBoxMenuItem[NUM_QUALITY_LEVELS];

    /**
     * The control button used to toggle the auxiliary content display in the
     * auxiliary content panel.
     */
    private JToggleButton auxSelector = new JToggleButton();

    /** Updates the auxiliary tool tip */
    private Runnable auxTipUpdater = null;

    /**
     * This is a dedicated lock object, separate from stateLock.
     */
    private Object awaitingVideoDataAckLock = new Object();

    /**
     * The following Box is the root container of the entire GUI for this
     * module.
     */
    private Box beanBox = Box.createVerticalBox();
    
    /**
     * Tells whether the camera connect call has succeeded.
     */
    boolean cameraIsConnected = false;

    /**
     * Tells whether the camera is opened to capture.
     */
    boolean cameraIsOpen = false;

    /**
     * Registered change listeners.
     */
    private ArrayList changeListeners = new ArrayList();

    /**
     * One slot per quality level, filled by buildQualityPanel.
     */
    private Object[] comboItemProxy = new Object[NUM_QUALITY_LEVELS];

    /** Set while the video content is visible */
    boolean contentVisible = false;

    String currentCameraHandle = null;

    String currentCameraName = null;

    private FlowLayout deviceAdvancedLayout = new FlowLayout(FlowLayout.CENTER, BTN_HGAP, BTN_VGAP);

    /**
     * Holds the device and advanced buttons.
     */
    private JPanel deviceAdvancedPanel = new JPanel(deviceAdvancedLayout);

    JButton deviceBtn = new JButton();

    /** Buffer for outgoing video encodings */
    private byte[] encodingOutBuf = null;

    /** Bytes of outbound encoding in encodingOutBuf, zero when there is none */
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

    /** States in which the events of the history were received */
    private int[] eventHistStates = new int[EVENT_HIST_LEN];

    /** Times at which the events of the history were received */
    private long[] eventHistTimes = new long[EVENT_HIST_LEN];

    /**
     * Following are the icon buttons for controlling the video program.
     */
    private JButton expandViewBtn = new JButton();

    /**
     * The video filmers.
     */
    private FilmerInf[] filmersInf = new FilmerInf[MAX_FILMERS_LIMIT];

    /** Set if filming is allowed */
    private boolean filmingAllowed = false;

    private boolean firstShowing = true;

    /**
     * The "Follow Me" filming request feature.
     */
    JCheckBox followMeCheckBox = new JCheckBox();

    /**
     * The following panel holds the "Follow Me" check box at the top.
     */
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

    /** Count of frames output, indexes the circular frame time buffer */
    private int frameOutCnt = 0;

    /** Times of the latest output frames for computing the frame rate */
    private long[] frameOutTime = new long[HIGHEST_FRAME_RATE];

    /** Set while we have the floor */
    private boolean haveTheFloor = false;

    private FlowLayout iconBtnsLayout = new FlowLayout(FlowLayout.CENTER, BTN_HGAP, BTN_VGAP);

    /**
     * The front icon buttons panel core.
     */
    private JPanel iconBtnsCore = new JPanel(iconBtnsLayout);

    /**
     * ...and the following panel is the holder for the icon buttons and its
     * core panel.
     */
    private JPanel iconBtnsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

    /**
     * Is it allowed for the main view to be set to very large?
     */
    private boolean largeMainViewAllowed = false;

    /**
     * The button that the user toggled last.
     */
    private JToggleButton lastToggledBtn = null;

    /**
     * Layout for the main controls container.
     */
    private GridBagLayout mainControlsLayout = new GridBagLayout();

    /**
     * The following is the panel that contains controls that relate to main
     * (rather than secondary) actions.
     */
    private JPanel mainControlsPanel = new JPanel(mainControlsLayout);

    /**
     * Main view information.  Note that unlike the other views, we know that
     * the main view is always present.
     */
    ViewInf mainView = null;

    /**
     * The current size of the main view.
     */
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

    /**
     * The video module.
     */
    VideoModule module = null;

    private ModuleUIStatusListener modListener = null;

    /**
     * The button that opens the "more" dialog.
     */
    private JButton moreDlgBtn = new JButton();

    private boolean mute = false;

    /** Local mute state is on if we're previewing transmissions */
    private boolean muteForPreview = false;

    /**
     * This stays NULL_ADDRESS until an address is assigned.
     */
    private short myAddr = NULL_ADDRESS;

    /**
     * The platform video implementation, wrapped by videoSupport.
     */
    private VideoSupport nativeVideoSupport = null;

    /** Set if the client we're connected to is a playback client */
    private boolean playingRecording = false;

    /** Preferences-based change listener */
    private PropertyChangeListener preferenceChangeListener;

    /**
     * This button turns on capturing.
     */
    JToggleButton previewBtn = new JToggleButton();

    /**
     * The following indicates that preview was turned on for display in the
     * Properties dialog.
     */
    private boolean previewForPropsDlg = false;

    private FlowLayout previewTransmitLayout = new FlowLayout(FlowLayout.CENTER, BTN_HGAP, BTN_VGAP);

    private JPanel previewTransmitCore = new JPanel(previewTransmitLayout);

    /**
     * ...likewise the preview/transmit panel and its core panel.
     */
    private JPanel previewTransmitPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

    /**
     * The following Box panel holds the main (top-level) controls in the
     * module.
     */
    private Box primaryPanel = Box.createVerticalBox();

    /**
     * The combo box for choosing the video quality.
     */
    private JComboBox qualityCombo = new JComboBox();

    private JMenu qualityMenu = null;

    private JPanel qualityPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, BTN_HGAP));
    private Thread readerThread = null;

    /** Queue of received data */
    private ReceiveQueue recvQ = null;

    /**
     * The layout for the containers below the primary panel.
     */
    private GridBagLayout secondaryCoreLayout = new GridBagLayout();

    private JPanel secondaryCore = new JPanel(secondaryCoreLayout);

    /**
     * The secondary panel is essentially a panel of things that live at the
     * bottom of the module.
     */
    private Box secondaryPanel = Box.createVerticalBox();

    private JSeparator secondarySeparator = new JSeparator(SwingConstants.HORIZONTAL);

    /**
     * Send burst measures.
     */
    private int sendBurstByteCnt = 0;

    /** Frames sent in the current burst */
    private int sendBurstFrameCnt = 0;

    /**
     * Thread for serializing video access.
     */
    SerializerThread serialThread = new SerializerThread("Video Access Thread");

    /**
     * Set while a toggle button is being flipped back by code, so that its
     * listener ignores the change.
     */
    private boolean settingButtonState = false;

    /**
     * Does the "more details dialog" want to be shown?
     */
    private boolean showMoreDlg = false;

    /**
     * Tracks our current visual setting (Aux/bean).
     */
    private boolean showingAuxContent = false;

    private JButton shrinkViewBtn = new JButton();

    /**
     * This panel contains the signal change threshold slider.
     */
    private JPanel sigChgPanel = new JPanel();

    /**
     * Signal change tune slider.
     */
    private JSlider sigChgSlider = null;

    private ImageAcceptAPI snapshotAPI = null;

    private JButton snapshotBtn = new JButton();

    /**
     * The following stuff is used for 'snapshotted' video frames.
     */
    private ImageAcceptData snapshotData = null;

    /**
     * The current state of the video controller.
     */
    int state = ST_DISCONNECTED;

    /**
     * Guards state and the camera close/reopen sequence. Hold it across any change to state.
     */
    Object stateLock = new Object();

    /**
     * This button turns on transmiting.
     */
    JToggleButton transmitBtn = new JToggleButton();

    /**
     * True while the controls are shown in the auxiliary content panel.
     */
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

    /**
     * The video views available for display.
     */
    ViewInf[] viewsInf;

    /**
     * The layout for the viewsPanel.
     */
    private GridBagLayout viewsLayout = new GridBagLayout();

    /**
     * The holder of the view components.
     */
    private JPanel viewsPanel = new JPanel(viewsLayout);

    /** Set if the video window was shown automatically */
    private boolean wasAutoShown = false;

    /** Set if any other child window of the host application is present */
    boolean childWindowShowing = false;

    /** Period of the watchdog in milliseconds */
    private int watchdogPeriod = DEFAULT_WATCHDOG_PERIOD;

    /**
     * The watchdog timer, scheduled by {@link #startWatchdog(int)}.
     */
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
        // Adapter for minimizing and restoring the video window in response to other
        // modules' requests for focus as reported by the AuxiliaryController.
        modListener = new ModuleUIStatusAdapter()
        {
            public void moduleAuxContentChanged(ModuleUIStatusEvent ev)
            {
                // New states other than 1 and 9 are ignored.
                switch (ev.getNewState())
                {
                    case 1:
                        setContentVisible(true);
                        break;
                    // Hiding is deferred to the event thread. The Runnable reads usingAuxCon only
                    // when it runs.
                    case 9:

                        //  Hide the content later on the event thread.
                        Debug.swingInvokeLater(new Runnable()
                        {
                            public void run()
                            {
                                // usingAuxCon is read when this runs, not when it was posted. If
                                // it has turned false since, the content stays visible.
                                if (usingAuxCon)
                                    setContentVisible(false);
                            }
                        });
                        break;
                }
            }

            public void moduleAuxControllerChanged(ModuleUIStatusEvent ev)
            {
                // New states other than 1 and 12 are ignored.
                switch (ev.getNewState())
                {
                    case 1:
                        showInAuxCon();

                        //  If we were animating or in stop-frame prior to switching
                        //  views, continue doing the same in the aux content view.
                        if (state == 11
                                || state == 6
                                || state == 5
                                || state == 15)

                            showAuxContent(true);

                        break;

                    // If content was visible, reopen the video window when it is hidden.
                    // Otherwise, if the module window is visible, mark the content visible.
                    case 12:

                        showInBean();

                        if (contentVisible)
                        {
                            if (!module.isVisible())
                                module.showVideoWindow(true);
                        }
                        else if (module.isVisible())
                            setContentVisible(true);

                        break;
                }
            }
        };
    }

    /**
     * Registers a listener for changes to the state of the video module.
     *
     * @param lst the listener to add
     */
    public void addChangeListener(ChangeListener lst) {
        Debug.lockEnter(this, "addChangeListener", "changeListeners", changeListeners);
        synchronized (changeListeners) {
            changeListeners.add(lst);
        }
        Debug.lockLeave(this, "addChangeListener", "changeListeners", changeListeners);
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

    /**
     * A convenience method to tell if there is a way to acquire video: native
     * support or the test pattern.
     *
     * @return true if video can be acquired
     */
    private boolean canAcquireVideo()
    {
        // Without video support nothing can be acquired.
        if (videoSupport == null) {
            return false;
        }

        // There might be native support.
        if (nativeVideoSupport == null) {
            // Without native support, video can be acquired only when the test pattern debug
            // option is enabled.
            return VideoDebug.TEST_PATTERN.isEnabled();
        }
        else {
            return true;
        }
    }

    /**
     * Maps the channel state to an update of the video state.
     */
    public void channelStateChanged(ChannelEvent event)
    {
        // Channel state 1 maps to video state 2, and channel state 2 maps to video state 1. Any
        // other value is logged and leaves the video state unchanged.
        switch (event.getState()) {
            case 1:
                updateState(2, null);
                break;
            case 2:
                updateState(1, null);
                break;
            default:
                {
                    String msg = "Invalid channel state: " + event.getState();
                    Debug.exception(this, "channelStateChanged", new RuntimeException(msg), false);
                    break;
                }
        }
    }

    /**
     * Removes every known filmer.
     */
    private void clearAllFilmers()
    {
        for (int i = 0; i < filmersInf.length; i++) {
            // Every slot of filmersInf must already hold a FilmerInf; only slots with a real
            // address are passed to removeFilmer.
            short filmerAddr = filmersInf[i].filmerAddr;

            if (filmerAddr != -32767) {
                removeFilmer(filmerAddr);
            }
        }

        // The filmer description is updated once, after all removals, not once per filmer.
        updateFilmerDesc();
    }

    /**
     * Resets the video status of all clients.
     */
    private void clearStatusIndicators()
    {
        Iterator iter = clients.iterator();

        while (iter.hasNext()) {
            ClientInfo ci = (ClientInfo)iter.next();
            // Every client in the list is reset to video status 0, whether or not it had one set.
            ci.setProperty("videoStatus", 0);
        }
    }

    /**
     * This method signals to the listeners that the state of the video
     * module has changed.
     */
    protected void fireChangeEvent()
    {
        Debug.lockEnter(this, "fireChangeEvent", "changeListeners", changeListeners); // (debug)

        // Listeners are called while holding the changeListeners lock, so adding or removing a
        // listener from another thread waits until all are notified. A listener must not add or
        // remove listeners from inside stateChanged, or the ArrayList iterator fails. One
        // listener's Exception is logged and the rest are still called.
        synchronized (changeListeners) {
            Iterator i = changeListeners.iterator();
            // One event object is shared by every listener.
            ChangeEvent e = new ChangeEvent(this);

            while (i.hasNext()) {
                ChangeListener cl = (ChangeListener)i.next();

                try {
                    cl.stateChanged(e);
                }
                catch (Exception ex) {
                    Debug.exception(this, "fireChangeEvent", ex, true);
                }
            }
        }

        Debug.lockLeave(this, "fireChangeEvent", "changeListeners", changeListeners); // (debug)
    }

    /**
     * This method put all the pieces of the video control together.
     */
    private void buildBeanBox()
    {
        /** Put together the primary panel with its child components */
        buildPrimaryPanel();

        /** Add in the following content panel */
        buildSecondaryPanel();

        /** Now go for the structure that defines how the pieces fit on screen. */
        beanBox.add(primaryPanel);
        beanBox.add(secondaryPanel);
    }

    /**
     * Initialize the set of control buttons needed to control the device that
     * captures the video (i.e. the camera).
     */
    private void buildDeviceAdvancedPanel()
    {
        /**
         * Device button, used to set capture device properties.
         */
        deviceBtn.setEnabled(false);
        deviceBtn.setText(DeviceLabel);
        deviceBtn.setToolTipText(i18n.getString("VideoBean.deviceTip"));
        // Handler for the device button's action event.  Displays a selection dialog
        // from which the user selects a video device.  If the new device is different
        // from the old one, disconnect from the old one.
        deviceBtn.addActionListener(new ActionListener()
            {
                /**
                 * Buttons are disabled here on the event thread before the dialog work moves to
                 * serialThread; the Runnable posted at its end restores them.
                 */
                public void actionPerformed(ActionEvent e)
                {
                    //  Do nothing while button updates are still pending.
                    if (buttonUpdatesPending > 0)
                        return;

                    // Stays true until the serialThread task clears it after the device dialog.
                    childWindowShowing = true;
                    stateMessage("disabling buttons before device dialog");

                    advancedBtn.setEnabled(false);
                    deviceBtn.setEnabled(false);
                    previewBtn.setEnabled(false);
                    transmitBtn.setEnabled(false);

                    // Runs on serialThread and disconnects the old device only when a different
                    // camera was chosen.
                    serialThread.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                String oldCamera = currentCameraHandle;

                                // Compared against the handle read before selectCamera, so a
                                // cancelled choice or the same camera disconnects nothing.
                                if (selectCamera(deviceBtn, false)
                                        && !currentCameraHandle.equals(oldCamera))

                                {
                                    //  Disconnect from the old device.
                                    Debug.lockEnter(this, "actionPerformed", "stateLock",
                                            stateLock);

                                    synchronized (stateLock)
                                    {
                                        // An open camera stays connected and is only logged;
                                        // disconnect is tried only when connected but not open.
                                        if (cameraIsOpen)
                                        {
                                            String diagnostic = "Camera is open";

                                            Debug.exception(this, "actionPerformed",
                                                    new IllegalStateException(diagnostic),
                                                    false);
                                        }
                                        else if (cameraIsConnected)
                                        {
                                            try
                                            {
                                                videoSupport.disconnect();
                                                // Cleared only after disconnect returns; if
                                                // disconnect throws, cameraIsConnected stays true.
                                                cameraIsConnected = false;
                                            }
                                            catch (Throwable t)
                                            {
                                                //  Squelch any exceptions during
                                                //  disconnect.
                                                Debug.exception(this, "actionPerformed", t,
                                                        false);
                                            }
                                        }
                                    }

                                    Debug.lockLeave(this, "actionPerformed", "stateLock",
                                            stateLock);
                                }

                                // Cleared on this thread before the button restore is posted to
                                // the event thread.
                                childWindowShowing = false;
                                Debug.swingInvokeLater(new Runnable()
                                    {
                                        /**
                                         * Runs on the event thread and re-enables the buttons
                                         * that were disabled, then returns focus to the device
                                         * button.
                                         */
                                        public void run()
                                        {
                                            stateMessage("restoring buttons after device dialog");
                                            refreshButtonState();

                                            // Make sure something is giving the component
                                            //  keyboard focus.
                                            Dialog ourFrame = getDialog();

                                            // getDialog may return null; then only the button
                                            // asks for focus.
                                            if (ourFrame != null)
                                                ourFrame.requestFocus();

                                            deviceBtn.requestFocus();
                                        }
                                    });
                            }
                        });
                }
            });

        /**
         * Advanced button, used to show the advanced settings.
         */
        advancedBtn.setEnabled(false);
        advancedBtn.setText(AdvancedLabel);
        advancedBtn.setToolTipText(i18n.getString("VideoBean.advancedTip"));
        // Handler for the advanced button's action event.  Displays the camera's own
        // property dialog, if any.
        advancedBtn.addActionListener(new ActionListener()
            {
                /**
                 * Same flow as the device button, but it also reserves the main view. The
                 * Runnable posted at the end releases it, so every reserve here is matched there.
                 */
                public void actionPerformed(ActionEvent e)
                {
                    //  Do nothing while button updates are still pending.
                    if (buttonUpdatesPending > 0)
                        return;

                    childWindowShowing = true;
                    stateMessage("disabling buttons before properties dialog");

                    advancedBtn.setEnabled(false);
                    deviceBtn.setEnabled(false);
                    previewBtn.setEnabled(false);
                    transmitBtn.setEnabled(false);

                    //  Keep the local view in the main view while the properties
                    //  dialog is showing.
                    reserveMainView(true);

                    // The connect and property dialog work runs on serialThread, not on the event
                    // thread: it connects the selected camera if needed, then shows its property
                    // dialog or a message.
                    serialThread.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    // Because && short-circuits, selectCamera is asked only when
                                    // no camera is connected; an existing connection is reused.
                                    if (!cameraIsConnected
                                            && selectCamera(advancedBtn,
                                                    true))
                                    {
                                        try
                                        {
                                            //  Connect to the current device.
                                            videoSupport.connect(currentCameraHandle);
                                            cameraIsConnected = true;
                                        }
                                        catch (Throwable t)
                                        {
                                            // The transmit hotkey is ignored only while the modal
                                            // error dialog is up.
                                            ignoreTransmitHotkey = true;

                                            ModalDialog.showMessageDialog(
                                                    advancedBtn,
                                                    i18n.getString(
                                                            "VideoBean.cannotConnectMsg",
                                                            currentCameraName,
                                                            t.toString()),
                                                    i18n.getString(
                                                            "VideoBean.videoErrorTitle"),
                                                    JOptionPane.ERROR_MESSAGE);

                                            ignoreTransmitHotkey = false;
                                        }
                                    }

                                    // Checked again because the connect may have failed or been
                                    // cancelled. A cancelled selection skips the dialog with no
                                    // message.
                                    if (cameraIsConnected)
                                    {
                                        if (videoSupport.havePropsDialog())
                                        {
                                            try
                                            {
                                                // Parented to the main view pane, which
                                                // reserveMainView(true) keeps on the local view.
                                                videoSupport.showPropsDialog(mainView
                                                        .viewPane);
                                            }
                                            catch (Throwable t)
                                            {
                                                ModalDialog.showMessageDialog(
                                                        advancedBtn,
                                                        i18n.getString(
                                                                "VideoBean.dialogFailedMsg",
                                                                currentCameraName,
                                                                t.toString()),
                                                        i18n.getString(
                                                                "VideoBean.videoErrorTitle"),
                                                        JOptionPane.ERROR_MESSAGE);
                                            }
                                        }
                                        else
                                        {
                                            ModalDialog.showMessageDialog(
                                                    advancedBtn,
                                                    i18n.getString(
                                                            "VideoBean.dialogMissingMsg",
                                                            currentCameraName),
                                                    i18n.getString(
                                                            "VideoBean.advanced"),
                                                    JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    }
                                }
                                catch (Throwable t)
                                {
                                    // Unexpected failures are only logged, so childWindowShowing
                                    // is still cleared and the buttons are still restored.
                                    Debug.exception(this, "actionPerformed", t, false);
                                }

                                childWindowShowing = false;

                                Debug.swingInvokeLater(new Runnable()
                                    {
                                        public void run()
                                        {
                                            // Runs on the event thread after the properties
                                            // dialog closes.
                                            stateMessage("restoring buttons after properties dialog");
                                            refreshButtonState();

                                            // Make sure something is giving the component
                                            //  keyboard focus.
                                            Dialog ourFrame = getDialog();

                                            if (ourFrame != null)
                                                ourFrame.requestFocus();

                                            advancedBtn.requestFocus();

                                            // Released last, after focus is restored, to match
                                            // reserveMainView(true) above.
                                            reserveMainView(false);
                                        }
                                    });
                            }
                        });
                }
            });

        /** Put these buttons together into a horizontal group */
        deviceAdvancedPanel.add(deviceBtn);
        deviceAdvancedPanel.add(advancedBtn);
    }

    /**
     * Builds the panel with the "follow me" checkbox.
     */
    private void buildFollowMePanel()
    {
        followMeCheckBox.setText(i18n.getString("VideoBean.followMeTitle"));
        followMeCheckBox.setToolTipText(i18n.getString("VideoBean.followMeTip"));
        followMeCheckBox.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent ie)
                {
                    if (followMeCheckBox.isSelected()) {
                        // Announce follow-me, then ask to stare at the filmer
                        // in the main view.
                        fireChannelData((byte) 22);

                        // The stare request is sent only when the main view shows a filmer and the
                        // main view is not reserved. Clearing the check box sends nothing.
                        if ((mainView.filmerAddr != -32767) && !reservingMainView) {
                            fireChannelData((byte) 21, mainView.filmerAddr);
                        }
                    }
                }
            });

        followMePanel.add(followMeCheckBox, BorderLayout.EAST);
    }

    /**
     * The following method creates the icon button panel for this module.
     */
    private void buildIconBtnsPanel()
    {
        /**
         * The following button is for expanding the views.
         */
        expandViewBtn.setIcon(ExpandIcon);
        expandViewBtn.setMargin(new Insets(0, 0, 0, 0));
        expandViewBtn.setToolTipText(i18n.getString("VideoBean.expandTip"));
        expandViewBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Make the views larger if possible, then adjust the
                    // quality to (probably) match the new sizes.
                    if (mainViewSize < 3) {
                        mainViewSize++;
                        sendMaximumQuality();
                        layoutWindow();
                    }

                    // Choose the new focus point.
                    if (mainViewSize < 2 ||
                            (mainViewSize < 3 && largeMainViewAllowed)) {
                        expandViewBtn.requestFocus();
                    }
                    else {
                        shrinkViewBtn.requestFocus();
                    }
                }
            });

        /** ...shrinking the views with the following button. */
        shrinkViewBtn.setIcon(ShrinkIcon);
        shrinkViewBtn.setMargin(new Insets(0, 0, 0, 0));
        shrinkViewBtn.setToolTipText(i18n.getString("VideoBean.shrinkTip"));
        shrinkViewBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Make the views smaller, then adjust the quality to
                    // match the new sizes.
                    if (mainViewSize > 1) {
                        mainViewSize--;
                        sendMaximumQuality();
                        layoutWindow();
                    }

                    // Choose the new focus point.
                    if (mainViewSize > 1) {
                        shrinkViewBtn.requestFocus();
                    }
                    else {
                        expandViewBtn.requestFocus();
                    }
                }
            });

        /**
         * Snapshot button lets a user share a snapshot of the main view.
         */
        snapshotBtn.setEnabled(false);
        snapshotBtn.setIcon(SnapshotIcon);
        snapshotBtn.setMargin(new Insets(0, 0, 0, 0));
        snapshotBtn.setToolTipText(i18n.getString("VideoBean.snapshotTip"));
        snapshotBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    if (snapshotAPI == null) {
                        return;
                    }

                    snapshotData = new ImageAcceptData((byte) 8, (byte) 0, (byte) 0);

                    // Clear the text on the display before the snapshot.
                    mainView.viewPane.setText(null);

                    // Turn off the watermark text so that it is not part of
                    // the shared image.
                    String watermark = mainView.viewPane.getWatermarkText();
                    // The watermark is saved first so it can be put back after the image is taken.
                    mainView.viewPane.setWatermarkText(null);

                    snapshotData = snapshotAPI.setImage(mainView.viewPane, i18n.getString("VideoBean.snapshotTitle"),
                            snapshotData);

                    // Put back the watermark text.
                    mainView.viewPane.setWatermarkText(watermark);

                    // setImage reports failure through the returned data rather than by throwing,
                    // and the message is shown in an asynchronous error dialog.
                    if (snapshotData.getException() != null) {
                        ModalDialog.showMessageDialogAsync(-1, VideoBean.this,
                            snapshotData.getException().getMessage(), i18n.getString("VideoBean.videoErrorTitle"),
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

        /**
         * The following button shows or hides the more details dialog.
         */
        moreDlgBtn.setMargin(new Insets(0, 0, 0, 0));
        moreDlgBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    /**
                     * When pressed, toggle the status of the "more details"
                     * dialog.
                     */
                    showMoreDlg = !showMoreDlg;
                    layoutWindow();
                    moreDlgBtn.requestFocus();
                }
            });

        /**
         * Select preferred sizes for the buttons, and then line them up
         * horizontally.
         */
        int iconBtnSize = Math.max(expandViewBtn.getPreferredSize().height, previewBtn.getPreferredSize().height);

        Dimension iconBtnDim = new Dimension(iconBtnSize, iconBtnSize);
        expandViewBtn.setPreferredSize(iconBtnDim);
        shrinkViewBtn.setPreferredSize(iconBtnDim);
        moreDlgBtn.setPreferredSize(iconBtnDim);
        snapshotBtn.setPreferredSize(iconBtnDim);

        iconBtnsCore.add(shrinkViewBtn);
        iconBtnsCore.add(expandViewBtn);
        iconBtnsCore.add(snapshotBtn);
        iconBtnsCore.add(moreDlgBtn);

        iconBtnsPanel.add(iconBtnsCore);
    }

    /**
     * The following controls are place into a panel together.  This includes
     * buttons for the main controls mechanisms.
     */
    private void buildMainControlsPanel()
    {
        /** The icon buttons come first. */
        buildIconBtnsPanel();

        /**
         * Include the transmit/preview pair to control content generation..
         */
        buildPreviewTransmitPanel();

        /** Put the "buttons" together into two panels.  */
        mainControlsPanel.add(iconBtnsPanel);
        mainControlsPanel.add(previewTransmitPanel);
    }

    /**
     * Builds the panel with the preview and transmit buttons.
     */
    private void buildPreviewTransmitPanel()
    {
        previewBtn.setEnabled(false);
        previewBtn.setText(PreviewLabel);
        previewBtn.setToolTipText(i18n.getString("VideoBean.previewTip"));
        previewBtn.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent ie)
                {
                    if (settingButtonState) {
                        return;
                    }

                    // Before we take action, verify that another button update
                    // isn't in progress.  If it is then ignore the current
                    // transition, and revert the button.
                    if (buttonUpdatesPending < 1) {
                        // Only a toggle that is acted on is recorded; a reverted toggle leaves
                        // lastToggledBtn unchanged.
                        lastToggledBtn = previewBtn;

                        // Check state of button and react accordingly.
                        if (previewBtn.isSelected()) {
                            // A preview the user turns on is not one opened for the Properties
                            // dialog, so that flag is cleared before the state change is
                            // requested.
                            previewForPropsDlg = false;
                            updateState(9, null);
                        }
                        else {
                            updateState(10, null);
                        }
                    }
                    else {
                        // Revert the toggle without reacting to it.
                        settingButtonState = true;
                        // Flipping the button back here fires itemStateChanged again on this same
                        // thread. settingButtonState makes that nested call return at once.
                        // Without it, the nested call would also see updates pending and flip the
                        // button again, recursing without end.
                        previewBtn.setSelected(!previewBtn.isSelected());
                        settingButtonState = false;
                    }
                }
            });

        transmitBtn.setEnabled(false);
        transmitBtn.setText(TransmitLabel);
        transmitBtn.setToolTipText(i18n.getString("VideoBean.transmitTip"));
        transmitBtn.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent e)
                {
                    if (settingButtonState) {
                        return;
                    }

                    // Before we take action, verify that another button update
                    // isn't in progress.  If it is then ignore the current
                    // transition, and revert the button.
                    if (buttonUpdatesPending < 1) {
                        lastToggledBtn = transmitBtn;

                        // Check state of button and react accordingly.
                        if (transmitBtn.isSelected()) {
                            updateState(14, null);
                        }
                        else {
                            updateState(15, null);
                        }
                    }
                    else {
                        // Revert the toggle without reacting to it.
                        settingButtonState = true;
                        // The same guard as for the preview button: the nested itemStateChanged
                        // from this setSelected returns early instead of flipping the button back
                        // again.
                        transmitBtn.setSelected(!transmitBtn.isSelected());
                        settingButtonState = false;
                    }
                }
            });

        /** ...and as their sizes diverge at times, choose the max value. */
        Dimension preferredBtnDim = new Dimension(Math.max(previewBtn.getPreferredSize().width,
                    transmitBtn.getPreferredSize().width),
                Math.max(previewBtn.getPreferredSize().height, transmitBtn.getPreferredSize().height));

        previewBtn.setPreferredSize(preferredBtnDim);
        transmitBtn.setPreferredSize(preferredBtnDim);

        /**
         * Add the two buttons together as a unit.
         */
        previewTransmitCore.add(previewBtn);
        previewTransmitCore.add(transmitBtn);
        previewTransmitPanel.add(previewTransmitCore);
    }

    /**
     * The primary panel is where most of the controls appear.
     */
    private void buildPrimaryPanel()
    {
        /** The "follow me" checkbox appears at the top */
        buildFollowMePanel();

        /** Then the views. */
        buildViewsPanel();

        /** Following the views are the main controls. */
        buildMainControlsPanel();

        /* Finally, build in the signal change slider. */
        buildSigChgPanel();

        /** Add the components in sequence to this panel. */
        primaryPanel.add(followMePanel);
        primaryPanel.add(viewsPanel);
        primaryPanel.add(mainControlsPanel);
        primaryPanel.add(sigChgPanel);
    }

    /**
     * Fills the quality combo box with the translated quality descriptions.
     */
    private void buildQualityPanel()
    {
        // Six levels, keys qualityDesc0 to qualityDesc5, one per comboItemProxy slot. The combo
        // index is the quality value passed to setVideoQuality.
        for (int i = 0; i < 6; i++) {
            String desc = i18n.getString("VideoBean.qualityDesc" + i);
            comboItemProxy[i] = new QualityComboItem(desc);

            qualityCombo.addItem(comboItemProxy[i]);
        }

        qualityCombo.setToolTipText(i18n.getString("VideoBean.qualityComboTip"));

        // The listener is added only after the items are filled in. Adding the first item to an
        // empty JComboBox selects it and fires an action event, which would otherwise call
        // setVideoQuality while the panel is being built.
        qualityCombo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    int q = qualityCombo.getSelectedIndex();

                    // getSelectedIndex is -1 when nothing is selected; that case sends no quality
                    // change.
                    if (q >= 0) {
                        setVideoQuality(q);
                    }
                }
            });

        qualityPanel.add(qualityCombo);
    }

    /**
     * The secondary panel is essentially a panel of things that live at the
     * bottom of the module.
     */
    private void buildSecondaryPanel()
    {
        /** The quality panel has it's own display for view. */
        buildQualityPanel();

        /**
         * ...as does the device and advanced buttons panel.
         */
        buildDeviceAdvancedPanel();

        /** Add the components in sequence. */
        secondaryCore.add(qualityPanel);
        secondaryCore.add(deviceAdvancedPanel);

        /** Put the pieces together */
        secondaryPanel.add(Box.createVerticalStrut(2));
        secondaryPanel.add(secondarySeparator);
        secondaryPanel.add(secondaryCore);
    }

    /**
     * The following method creates a slider and add it to the screen.
     */
    private void buildSigChgPanel()
    {
        // Range 0 to 32, starting at the current VideoBlock.sigChg. JSlider rejects a starting
        // value outside that range, so sigChg must lie in 0..32 when the panel is built. Minor
        // ticks of 1 with snapping allow every integer.
        sigChgSlider = new JSlider(0, 32, VideoBlock.sigChg);
        sigChgSlider.setMajorTickSpacing(4);
        sigChgSlider.setMinorTickSpacing(1);
        sigChgSlider.setPaintLabels(true);
        sigChgSlider.setPaintTicks(true);
        sigChgSlider.setPaintTrack(true);
        sigChgSlider.setSnapToTicks(true);
        sigChgSlider.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent ce)
                {
                    // Written on every change, including while dragging. The value is static, so
                    // it applies to every VideoBlock user, not just this bean.
                    VideoBlock.sigChg = sigChgSlider.getValue();
                }
            });
        sigChgPanel.add(sigChgSlider);
    }

    private void buildViewsPanel()
    {
        // Slot 0 is the main view at 640x480, a quarter larger than nothing else: the other nine
        // slots are 160x120, one quarter of its width and height.
        for (int i = 0; i < viewsInf.length; i++) {
            ViewInf viewInf = viewsInf[i] = new ViewInf();

            if (i == 0) {
                viewInf.viewPane = new VideoDisplayPanel(640, 480);
                mainView = viewInf;
            }
            else {
                viewInf.viewPane = new VideoDisplayPanel(160, 120);
            }

            // A mouse listener for the view panes.  It handles mouse clicks by moving the
            // view with the associated filmer user to the MainView.
            viewInf.viewPane.addMouseListener(new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent me)
                    {
                        Component source = me.getComponent();
                        // Matches the clicked component by identity. A click from a component not
                        // in viewsInf does nothing.
                        for (int i = 0; i < viewsInf.length; i++)
                        {
                            if (source == viewsInf[i].viewPane)
                            {
                                short filmerAddr = viewsInf[i].filmerAddr;

                                //  -32767 marks a view without a filmer.
                                if (filmerAddr != -32767)
                                {
                                    // In view 0, a click only fires byte 21 with the filmer
                                    // address, and only when follow-me is checked and the main
                                    // view is not reserved. In other views the filmer moves to
                                    // the main view.
                                    if (i == 0)
                                    {
                                        if (!reservingMainView
                                                && followMeCheckBox.isSelected())
                                        {
                                            fireChannelData(
                                                    (byte) 21, filmerAddr);
                                        }
                                    }
                                    else
                                        moveFilmerToMainView(filmerAddr, true);
                                }

                                // Stops at the first matching pane, even one without a filmer.
                                break;
                            }
                        }
                    }
                });

            JPanel viewPanelCore = new JPanel(new BorderLayout());

            // Only the main view gets the media border.
            if (i == 0) {
                // The MediaBorder marks the main view only; the smaller views have none.
                viewPanelCore.setBorder(new MediaBorder());
            }

            viewPanelCore.add(viewInf.viewPane, BorderLayout.CENTER);

            // The centered FlowLayout with no gaps keeps each view at its preferred size instead
            // of stretching it.
            viewInf.viewPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            viewInf.viewPanel.add(viewPanelCore);
        }

        // Tell our views panel to leave the proper spaces.
        viewsPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));
    }

    /**
     * Closes and disconnects the camera on a separate thread.
     */
    public void close()
    {
        // The wait and the device calls run on a worker thread named "VideoCloser", so close()
        // returns without blocking for up to two seconds.
        Thread closerThread = new WorkerThread(new Runnable()
                {
                    public void run()
                    {
                        // A suspension is requested only if none is finished or in progress, so
                        // calling close twice does not request it twice.
                        if (!suspended && !suspending) {
                            updateState(12, null);
                        }

                        // Wait up to two seconds for the suspension to finish.
                        long start = Platform.currentTimeMillis();

                        // Polls every 50 ms for at most 2000 ms, about 40 sleeps. If suspension
                        // has not finished by then, close and disconnect go ahead anyway.
                        // suspended is volatile, so a change made on another thread is seen here.
                        while (!suspended && (Platform.currentTimeMillis() - start < 2000)) {
                            try {
                                Thread.sleep(50);
                            }
                            catch (Throwable t) {
                                // do nothing
                            }
                        }

                        // If camera is open, we need to close it.
                        if (cameraIsOpen) {
                            // The camera is closed before it is disconnected. Each step runs only
                            // if its flag is set, and a failure in one is logged without stopping
                            // the other.
                            try {
                                videoSupport.close();
                            }
                            catch (Throwable t) {
                                Debug.exception(this, "close", t, false);
                            }
                        }

                        // If the camera connect succeeded, we need to disconnect.
                        if (cameraIsConnected) {
                            try {
                                videoSupport.disconnect();
                            }
                            catch (Throwable t) {
                                Debug.exception(this, "close", t, false);
                            }
                        }
                    }
                }, "VideoCloser");

        // Not a daemon thread, so the close and disconnect can finish.
        closerThread.setDaemon(false);
        closerThread.start();
    }

    /**
     * Counts the number of views that are in use.
     */
    private int countActiveViews()
    {
        int viewCnt = 0;

        for (int i = 0; i < viewsInf.length; i++) {
            // The main view counts too when it shows a filmer; -32767 marks an unused view.
            if (viewsInf[i].filmerAddr != -32767) {
                viewCnt++;
            }
        }

        return viewCnt;
    }

    /**
     * Counts the filmers, optionally leaving out ourselves.
     */
    private int countFilmers(boolean excludeSelf)
    {
        int filmerCnt = 0;

        for (int i = 0; i < filmersInf.length; i++) {
            // Our own slot counts only once our address is known; slots holding -32767 are empty.
            // Example: with myAddr 5 and slots holding 5 and 7, excludeSelf true gives 1 and false
            // gives 2.
            if ((filmersInf[i].filmerAddr == myAddr) && (myAddr != -32767)) {
                if (!excludeSelf) {
                    filmerCnt++;
                }
            }
            else if (filmersInf[i].filmerAddr != -32767) {
                filmerCnt++;
            }
        }

        return filmerCnt;
    }

    /**
     * Returns true or false as to whether or not we should disconnect. This
     * is decided based upon user preference.
     */
    private boolean disconnectOnClose()
    {
        // The preference is read with the module's prefix, so module must be set before this is
        // called.
        return getPreferredDisconnectOnClose(module.getPrefix(),
            module.getPreferences());
    }

    /**
     * Send some channel data to any listeners
     *
     * @param data the channel data we want to send
     * @param dataLen number of bytes of data to send
     * @return true if the data was fired OK
     */
    protected boolean fireChannelData(byte[] data, int dataLen)
    {
        // The speed is divided by 8000, turning bits per second into bytes per millisecond, and
        // the burst may carry 750 ms worth of data. For example, 64000 gives 8 bytes/ms and a
        // 6000-byte burst. Any speed below 8000 gives a limit of 0, so the ack wait runs before
        // every fragment.
        int xmitBytesPerMilli = getClient().getMaxXmitSpeed() / 8000;
        int sendBurstByteLim = xmitBytesPerMilli * 750;
        int dataOff = 0;

        while (dataOff < dataLen) {
            //
            //  If it is time to wait for an ACK, go into the loop.  Once the
            //  ACK has arrived (or we no longer have the floor), we exit
            //  the loop to send more data.
            //
            if (sendBurstByteCnt >= sendBurstByteLim
                    || sendBurstFrameCnt >= 4) {
                Debug.lockEnter(this, "fireChannelData",
                        "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
                synchronized (awaitingVideoDataAckLock) {
                    //
                    //  Wait for the video data ack
                    //
                    long waitStart = Platform.currentTimeMillis();
                    long waited = 0;
                    int status = 0;

                    // Polls once a second instead of waiting indefinitely. Loss of the floor is
                    // therefore noticed within a second even if nobody calls notify on the lock.
                    while (awaitingVideoDataAck && haveTheFloor) {
                        waited = Platform.currentTimeMillis() - waitStart;
                        //
                        //  If we have not rec'd the ACK, we will alert the
                        //  user with an icon after various levels of delay.
                        //
                        int newStatus = 1;

                        // status starts at 0, so the first pass always publishes a value. The
                        // value is 2 for up to 5 s of waiting, 3 for up to 15 s, and 1 after that.
                        // A failed setProperty leaves status unchanged, so it is retried on the
                        // next pass.
                        if (waited <= 5000L) {
                            newStatus = 2;
                        } else if (waited <= 15000L) {
                            newStatus = 3;
                        }
                        if (newStatus != status) {
                            try {
                                clients.getMyClient().setProperty(
                                        "videoStatus", newStatus);
                                status = newStatus;
                            } catch (Throwable ex) {
                            }
                        }
                        try {
                            awaitingVideoDataAckLock.wait(1000);
                        } catch (InterruptedException iEx) {
                            // An interrupt abandons the whole message. The burst counters and the
                            // ack flag keep their values, so the next call enters this wait again.
                            return false;
                        }
                    }
                    //
                    //  Clear the icon once the loop is exited.
                    //
                    if (status != 0) {
                        try {
                            clients.getMyClient().setProperty(
                                    "videoStatus", 0);
                        } catch (Throwable ex) {
                        }
                    }

                    //
                    //  Go again allow another burst
                    //
                    awaitingVideoDataAck = false;
                    sendBurstByteCnt = 0;
                    sendBurstFrameCnt = 0;
                }
                Debug.lockLeave(this, "fireChannelData",
                        "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
            }
            //
            //  Fragment number of bytes remaining.
            //
            int msgLen = dataLen - dataOff;

            // Fragments are at most 500 bytes. For example, 1200 bytes go out as 500 (type 66),
            // 500 (type 64) and 200 (type 65). A dataLen of 0 sends nothing and returns true.
            if (msgLen > 500) {
                msgLen = 500;
            }
            //
            //  Figure out which kind of fragment we are sending.
            //
            byte msgType;

            if (dataLen <= 500) {
                //
                //  The is the only packet
                //
                msgType = 67;
                sendBurstFrameCnt++;
            } else if (dataOff == 0) {
                //
                //  This is the first fragment
                //
                msgType = 66;
            } else if (dataOff + msgLen < dataLen) {
                //
                //  This is an intermediate fragment
                //
                msgType = 64;
            } else {
                //
                //  This is the last fragment.
                //
                msgType = 65;
                sendBurstFrameCnt++;
            }

            //
            //  If beginning of a new burst, set flag so we will wait for
            //  an acknowledgement later.
            //
            if (sendBurstByteCnt == 0) {
                // The byte count is 0 only for the first fragment after a reset, including the
                // very first call, so exactly one fragment per burst carries this bit. Types 64 to
                // 67 use only the low two bits, so OR-ing in 4 cannot collide with them; 67
                // becomes 71.
                msgType |= 4;
                // The flag is raised before the fragment is sent, so an ack that arrives right
                // after the send cannot be overwritten by this assignment.
                setAwaitingVideoDataAck(true);  // Set flag so it gets reset later
            }

            //
            //  Send the data fragment.
            //
            try {
                ChannelDataEvent event = ChannelDataEvent.getInstance(
                        this, (short) 0, msgType, data, dataOff,
                        msgLen);

                fireChannelData(0, event, true, (byte) -1);
                // The offset and burst count advance only after a successful send. A failure
                // returns false with the earlier fragments of this message already sent.
                dataOff += msgLen;
                sendBurstByteCnt += msgLen;
            } catch (Throwable ex) {
                Debug.exception(this, "fireChannelData", ex, false);
                return false;
            }
        }
        return true;
    }

    /**
     * Send some channel information to any listeners
     *
     * @param op the op code to send on the channel
     */
    protected void fireChannelData(byte op)
    {
        // When not connected the op is dropped silently.
        if (connected) {
            ChannelDataEvent event = ChannelDataEvent.getInstance(this,
                    (short) 0, op);

            fireChannelData(0, event, true, (byte) 1);
        }
    }

    /**
     * Send a data message about the filmer of the video data.
     *
     * @param op the op code to send on the channel
     * @param who who the data is about
     */
    protected void fireChannelData(byte op, short who)
    {
        // When not connected the message is dropped silently.
        if (connected) {
            byte[] data = new byte[2];

            // The address is packed high byte first. For example, 0x0102 gives {1, 2} and -32767
            // (0x8001) gives {-128, 1}.
            data[0] = (byte) (who >> 8);
            data[1] = (byte) who;
            ChannelDataEvent event = ChannelDataEvent.getInstance(this,
                    (short) 0, op, data);

            fireChannelData(0, event, true, (byte) 1);
        }
    }

    /**
     * This method returns with the answer to the question: Is the floor full?
     *
     * @return true if every possible floor holder is occupied
     */
    private boolean floorIsFull()
    {
        int filmerCnt = 0;

        for (int i = 0; i < filmersInf.length; i++) {
            // -32767 marks an empty slot. Every element of filmersInf must already be filled in,
            // because the array starts out as nulls.
            if (filmersInf[i].filmerAddr != -32767) {
                filmerCnt++;
            }
        }
        return filmerCnt >= maxFilmers;
    }

    /**
     * Format a msg with the recent event history
     */
    private String formatEventHistory()
    {
        String msg = "Recent Event History:\n";
        int oldestIdx = 0;
        int retainedIdx;
        long prevTime = 0;
        int histIdx;
        int retainedCnt = eventHistCnt;

        if (retainedCnt > 100) {
            // The history is a 100-entry ring, and once more than 100 events are recorded the
            // oldest sits at eventHistCnt % 100. For example, after 250 events reading starts at
            // index 50 and wraps. The size must match the 100-element history arrays.
            oldestIdx = eventHistCnt % 100;
            retainedCnt = 100;
        }

        histIdx = oldestIdx;
        for (retainedIdx = 0; retainedIdx < retainedCnt; retainedIdx++) {
            msg += "  ";
            if (retainedIdx == 0) {
                // The first time shown is milliseconds since this class was loaded. Each later one
                // is the gap from the entry before it.
                msg += (eventHistTimes[histIdx] - LOAD_TIME);
            } else {
                msg += "+" + (eventHistTimes[histIdx] - prevTime);
            }
            msg += ": ";
            msg += getEventName(eventHistEvents[histIdx]);
            msg += " in ";
            msg += getStateName(eventHistStates[histIdx]);
            msg += "\n";

            prevTime = eventHistTimes[histIdx];
            histIdx = (histIdx + 1) % 100;
        }

        return msg;
    }

    public Component getAuxSelector()
    {
        return auxSelector;
    }

    /**
     * Convenience method
     *
     * @return the dialog that owns us, or null
     */
    final Dialog getDialog()
    {
        JRootPane rootPane = beanBox.getRootPane();

        if (rootPane != null) {
            Container cont = rootPane.getParent();

            // Only a CDialog parent counts. Any other window, or no root pane yet, gives null.
            if (cont instanceof CDialog) {
                return (Dialog) cont;
            }
        }
        return null;
    }

    /**
     * Return a string name for a given event.
     *
     * @param event the event code
     * @return a string name for a given event.
     */
    private String getEventName(int event)
    {
        // Codes outside the name table are shown by number instead of throwing.
        return (event >= 0 && event < decodeEvent.length
                ? decodeEvent[event]
                : "Event #" + event);
    }

    /**
     * Convert a filmer client address to an index so we can find the
     * associated FilmerInf object.
     *
     * @param filmerAddr filmer client address
     * @return the index into the filmers array
     */
    private int getFilmerIndex(short filmerAddr)
    {
        for (int i = 0; i < filmersInf.length; i++) {
            // The first match wins and -1 means none. Searching for -32767 finds the first free
            // slot.
            if (filmersInf[i].filmerAddr == filmerAddr) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the preferred setting for automatically hiding the video window.
     *
     * @param prefix the preferences root for the video module
     * @param preferences the preferences manager
     * @return true if video should be automatically hidden or false otherwise
     */
    static boolean getPreferredCloseAutomatically(String prefix,
                                                  Preferences preferences)
    {
        return preferences.getBooleanSetting(
                prefix + ".autoHide",
                false);
    }

    /**
     * Finds the preferred setting for disconnecting on closing.
     *
     * @param prefix the preferences root for the video module
     * @param preferences the preferences manager
     * @return true if we should be disconnecting
     */
    static boolean getPreferredDisconnectOnClose(String prefix,
                                                 Preferences preferences)
    {
        return preferences.getBooleanSetting(
                prefix + ".disconnectOnClose",
                false);
    }

    static int getPreferredMaxFrameRate(String prefix,
                                        Preferences preferences)
    {
        return preferences.getIntegerSetting(
                prefix + ".defaultMaxFrameRate",
                7);
    }

    /**
     * Finds the preferred setting for automatically showing the video window.
     *
     * @param prefix the preferences root for the video module
     * @param preferences the preferences manager
     * @return true if video should be automatically showed or false otherwise
     */
    static boolean getPreferredOpenAutomatically(String prefix,
                                                 Preferences preferences)
    {
        return preferences.getBooleanSetting(
                prefix + ".autoShow",
                true);
    }

    static boolean getPreferredShowFrameRate(String prefix,
            Preferences preferences)
    {
        // True only when the preference is set and data is either echoed or not captured at all.
        return preferences.getBooleanSetting(
                prefix + ".defaultShowFrameRate", false)
                && (AttendeeService.isEchoingData()
                || !AttendeeService.isCapturingData());
    }

    private String getStateName(int state)
    {
        return (state >= 0 && state < decodeState.length
                ? decodeState[state]
                : "State #" + state);
    }

    public String getVWTitle()
    {
        Dialog d = getDialog();

        return (d != null ? d.getTitle() : null);
    }

    /**
     * Convert a filmer client address to an index so we can find the
     * associated ViewInf object.
     *
     * @param filmerAddr filmer client address
     * @return the index into the views array
     */
    private int getViewIndex(short filmerAddr)
    {
        for (int i = 0; i < viewsInf.length; i++) {
            if (viewsInf[i].filmerAddr == filmerAddr) {
                // The first match wins and -1 means none. Every element of viewsInf must be filled
                // in, and -32767 finds the first unused view.
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true if auxiliary selector is selected.
     */
    public boolean isAuxSelected()
    {
        return auxSelector.isSelected();
    }

    /**
     * Are we set to auto-hide?
     *
     * @return true if we are to auto-hide
     */
    public boolean isHideAutomatic()
    {
        // module must be set before this is called.
        return getPreferredCloseAutomatically(module.getPrefix(),
                module.getPreferences());
    }

    /**
     * Return true, if user muted incoming data
     *
     * @return true if user muted incoming data
     */
    public boolean isMuted()
    {
        return mute;
    }

    /**
     * Are we set to auto-show?
     *
     * @return true if we are to auto-show
     */
    public boolean isShowAutomatic()
    {
        return getPreferredOpenAutomatically(module.getPrefix(),
                module.getPreferences());
    }

    private void jbInit()
    {
        setLayout(new BorderLayout());
        buildBeanBox();
        add(beanBox, BorderLayout.CENTER);

        //
        //  Pop-up menu to control auxilliary support
        //
        qualityMenu = new JMenu(i18n.getString(
                "VideoBean.auxImageQualityMenu"));
        auxPopupMenu.add(qualityMenu);

        //
        //  Create menu entries for setting auxilliary quality levels
        //
        ButtonGroup auxQualityGroup = new ButtonGroup();
        ItemListener auxQualityListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent ev)
            {
                CCheckBoxMenuItem btn = (CCheckBoxMenuItem) ev.getSource();

                // The ButtonGroup also fires a deselect event for the previously chosen item. That
                // event is ignored so only the new choice sets the quality.
                if (btn.isSelected() == false) {
                    return;
                }

                for (int q = 0; q < auxQualityItem.length; q++) {
                    if (btn == auxQualityItem[q]) {
                        // The quality level is the item's position, 0 to 5, matching the
                        // "VideoBean.qualityDesc" key suffix used below.
                        setVideoQuality(q);
                        break;
                    }
                }
            }
        };

        for (int ix = 0; ix < auxQualityItem.length; ix++) {
            CCheckBoxMenuItem item1 = null;

            item1 = new CCheckBoxMenuItem(i18n.getString(
                    "VideoBean.qualityDesc" + ix));
            item1.addItemListener(auxQualityListener);

            qualityMenu.add(item1);
            auxQualityGroup.add(item1);
            auxQualityItem[ix] = item1;
        }

        //
        //  Offer to run the device selection dialog.
        //
        auxDeviceMenuItem = new JMenuItem(
                i18n.getString("VideoBean.auxDeviceMenu"));
        auxDeviceMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent ev)
            {
                final Component cmp = (Component) ev.getSource();

                // Camera work runs on the serializer thread, off the event thread and in order
                // with other queued camera work.
                serialThread.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // The device cannot be changed while the camera is open; the user gets an
                        // error message instead.
                        if (cameraIsOpen) {
                            String msg = i18n.getString("VideoBean.notWhenOpenMsg");
                            String title = i18n.getString("VideoBean.videoErrorTitle");

                            ModalDialog.showMessageDialog(advancedBtn, msg, title,
                                    0);
                        } else {
                            String oldCamera = currentCameraHandle;

                            // selectCamera must leave currentCameraHandle non-null when it returns
                            // true. Nothing is disconnected if the same device was chosen again.
                            if (selectCamera(cmp, false)
                                    && !currentCameraHandle.equals(oldCamera)) {
                                Debug.lockEnter(this, "actionPerformed",
                                        "stateLock", stateLock);
                                synchronized (stateLock) {
                                    if (cameraIsConnected) {
                                        //
                                        //  Disconnect from the old device.
                                        //
                                        try {
                                            videoSupport.disconnect();
                                            // If disconnect throws, cameraIsConnected stays true.
                                            cameraIsConnected = false;
                                        } catch (Throwable t) {
                                            Debug.exception(this,
                                                    "actionPerformed", t,
                                                    false);
                                        }
                                    }
                                }
                                Debug.lockLeave(this, "actionPerformed",
                                        "stateLock", stateLock);
                            }
                        }
                    }
                });
            }
        });
        auxPopupMenu.add(auxDeviceMenuItem);

        //
        //  Run the camera's advanced configuration dialog, if supported.
        //
        auxAdvancedMenuItem = new JMenuItem(
                i18n.getString("VideoBean.auxAdvancedMenu"));
        auxAdvancedMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Checked before the pending-updates test, so this error shows even while button
                // updates are pending.
                if (cameraIsOpen)
                {
                    String msg = i18n.getString("VideoBean.notWhenOpenMsg");
                    String title = i18n.getString("VideoBean.videoErrorTitle");
                    ModalDialog.showMessageDialog(advancedBtn, msg, title, JOptionPane.ERROR_MESSAGE);
                    return;
                }

                //  Do nothing while button updates are still pending.
                if (buttonUpdatesPending > 0)
                    return;

                // Unlike the advanced button, this shows the aux content and neither sets
                // childWindowShowing nor reserves the main view.
                showAuxContent(true);
                stateMessage("disabling buttons before properties dialog");

                advancedBtn.setEnabled(false);
                deviceBtn.setEnabled(false);
                previewBtn.setEnabled(false);
                transmitBtn.setEnabled(false);

                // The connect and property dialog work runs on serialThread, with the same
                // connect-then-show logic as the advanced button.
                serialThread.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // selectCamera is called only when no camera is connected, because &&
                            // short-circuits.
                            if (!cameraIsConnected
                                    && selectCamera(advancedBtn, true))
                            {
                                try
                                {
                                    //  Connect to the current device.
                                    videoSupport.connect(currentCameraHandle);
                                    cameraIsConnected = true;
                                }
                                catch (Throwable t)
                                {
                                    // The strings are built before the hotkey flag is set, so only
                                    // the modal dialog runs with the transmit hotkey ignored.
                                    String msg = i18n.getString(
                                            "VideoBean.cannotConnectMsg",
                                            currentCameraName,
                                            t.toString());
                                    String title = i18n.getString("VideoBean.videoErrorTitle");

                                    ignoreTransmitHotkey = true;
                                    ModalDialog.showMessageDialog(advancedBtn, msg, title, JOptionPane.ERROR_MESSAGE);
                                    ignoreTransmitHotkey = false;
                                }
                            }

                            // Re-checked so that a failed or cancelled connect skips the property
                            // dialog.
                            if (cameraIsConnected)
                            {
                                if (videoSupport.havePropsDialog())
                                {
                                    try
                                    {
                                        videoSupport.showPropsDialog(mainView.viewPane);
                                    }
                                    catch (Throwable t)
                                    {
                                        String msg = i18n.getString("VideoBean.dialogFailedMsg", currentCameraName, t.toString());
                                        String title = i18n.getString("VideoBean.videoErrorTitle");
                                        ModalDialog.showMessageDialog(advancedBtn, msg, title, JOptionPane.ERROR_MESSAGE);
                                    }
                                }
                                else
                                {
                                    String msg = i18n.getString("VideoBean.dialogMissingMsg", currentCameraName);
                                    String title = i18n.getString("VideoBean.advanced");
                                    ModalDialog.showMessageDialog(advancedBtn, msg, title, JOptionPane.INFORMATION_MESSAGE);
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            // Only logged, so the restore below is still posted and the buttons
                            // are restored.
                            Debug.exception(this, "actionPerformed", t, false);
                        }

                        // Unlike the advanced button, this path does not touch childWindowShowing.
                        Debug.swingInvokeLater(new Runnable()
                        {
                            /**
                             * Event-thread restore. There is no main-view reservation to release
                             * here.
                             */
                            public void run()
                            {
                                stateMessage("restoring buttons after properties dialog");

                                refreshButtonState();

                                // Make sure something is giving the component
                                //  keyboard focus.
                                Dialog ourFrame = getDialog();
                                // getDialog may return null, in which case only the button asks
                                // for focus.
                                if (ourFrame != null)
                                    ourFrame.requestFocus();

                                advancedBtn.requestFocus();
                            }
                        });
                    }
                });
            }
        });
        auxPopupMenu.add(auxAdvancedMenuItem);

        //
        //  Toggle showing the auxiliary content.
        //
        auxSelector.setSelected(false);
        auxSelector.setToolTipText(i18n.getString("VideoBean.auxSelectorHiddenTip"));
        auxSelector.setIcon(AuxShowIcon);
        auxMouseListener = new PopupGestureHandler(auxPopupMenu);
        auxSelector.addMouseListener(auxMouseListener);
        auxSelector.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent ev)
            {
                // Changes before the module is attached are ignored.
                if (module == null) {
                    return;
                }

                // A ChangeListener on a button also fires on rollover and press, not only on
                // selection. showAuxContent may therefore be called repeatedly with the same
                // value.
                if (auxSelector.isSelected()) {
                    showAuxContent(true);
                    auxSelector.setIcon(AuxHideIcon);
                } else {
                    showAuxContent(false);
                    auxSelector.setIcon(AuxShowIcon);
                }
            }
        });
    }

    /**
     * Handle recomputation of sizes, etc, for the window that is about to
     * be created or resized.  This is done in the event dispatch thread.
     */
    private void layoutWindow()
    {
        //
        //  If not called in the event dispatch thread, redo the call there.
        //
        if (!SwingUtilities.isEventDispatchThread()) {
            // All layout work must happen on the event dispatch thread, so other threads re-post
            // the call there and return.
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    layoutWindow();
                }
            });
            return;
        }

        //
        //  Determine if large main view is allowed, given the current screen
        //  size.
        //
        largeMainViewAllowed = Compatibility.getDesktopBounds().height >= 768;
        // The large size (3) needs a desktop at least 768 pixels high, otherwise it drops to
        // medium (2).
        if (mainViewSize == 3 && !largeMainViewAllowed) {
            mainViewSize = 2;
        }

        //
        //  Show the follow-me option only to the chair when more than one
        //  filmer is allowed, and only touch the panel when its visibility
        //  has to change.
        //
        boolean showFollowMe = maxFilmers > 1
                && ChairProtocol.getChair(clients).contains(myAddr);

        // Only a change in visibility clears the follow-me choice; repeated layouts leave it
        // alone.
        if (followMePanel.isVisible() != showFollowMe) {
            followMeCheckBox.setSelected(false);
            followMePanel.setVisible(showFollowMe);
        }

        //
        //  Define the main view and thumbnail sizes for the current view
        //  size.  The number of thumbnails per row follows from them.
        //
        int mainViewWidth;
        int mainViewHeight;
        int thumbnailWidth;
        int thumbnailHeight;

        if (mainViewSize == 3) {
            //  Large
            mainViewHeight = 480;
            mainViewWidth = 640;
            thumbnailHeight = 120;
            thumbnailWidth = 160;
            expandViewBtn.setEnabled(false);
            shrinkViewBtn.setEnabled(true);
        } else if (mainViewSize == 2) {
            //  Medium
            mainViewHeight = 240;
            mainViewWidth = 320;
            thumbnailHeight = 80;
            thumbnailWidth = 107;
            expandViewBtn.setEnabled(largeMainViewAllowed);
            shrinkViewBtn.setEnabled(true);
        } else {
            //  Small
            mainViewHeight = 120;
            mainViewWidth = 160;
            thumbnailHeight = 60;
            thumbnailWidth = 80;
            expandViewBtn.setEnabled(true);
            shrinkViewBtn.setEnabled(false);
        }

        // This rounds the main width divided by the thumbnail width. Large gives 1440/320 = 4,
        // medium 747/214 = 3 and small 400/160 = 2. The row-start test below relies on at least
        // two thumbnails per row.
        int maxThumbnailsPerRow = (2 * mainViewWidth + thumbnailWidth)
                / (2 * thumbnailWidth);
        int paneCnt = countActiveViews();

        // Index 0 is the main view, so at least one pane is always counted. Thumbnails are
        // viewsInf[1] to viewsInf[paneCnt-1], and those entries must be non-null.
        if (paneCnt < 1) {
            paneCnt = 1;
        }

        //
        //  Add spacers at top of viewsPanel so that smaller rows of video are
        //  actually centered.
        //
        viewsPanel.removeAll();
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        // Each thumbnail spans two grid columns. The struts fix every column at half a thumbnail
        // wide so that a short row can be shifted by half a thumbnail.
        for (int i = 0; i < 2 * maxThumbnailsPerRow; i++) {
            Component strut = Box.createHorizontalStrut(thumbnailWidth / 2);

            viewsLayout.setConstraints(strut, gbc);
            viewsPanel.add(strut);
            gbc.gridx++;
        }

        //
        //  Add the main view to the display.
        //
        mainView.viewPane.setPanelSize(mainViewWidth, mainViewHeight);
        gbc.gridx = 0;
        gbc.gridy++;
        // The main view spans every column above the thumbnails.
        gbc.gridwidth = 2 * maxThumbnailsPerRow;
        gbc.gridheight = 1;
        viewsLayout.setConstraints(mainView.viewPanel, gbc);
        viewsPanel.add(mainView.viewPanel);

        //
        //  Add all the video panes to the display.
        //
        gbc.insets = new Insets(1, 0, 0, 1);
        int lastRow = (paneCnt - 1) / maxThumbnailsPerRow;
        // The shift for the last row is counted in half-thumbnail columns. For example, with 4 per
        // row and 5 thumbnails, lastRow is 1 and the shift is 8 - 5 = 3. The single thumbnail then
        // sits in columns 3 and 4 of 0 to 7.
        int holesInLastRow = (lastRow + 1) * maxThumbnailsPerRow - (paneCnt - 1);

        for (int i = 1; i < paneCnt; i++) {
            ViewInf viewInf = viewsInf[i];

            viewInf.viewPane.setPanelSize(thumbnailWidth, thumbnailHeight);

            // With thumbnails numbered from 1, a remainder of 1 marks the first thumbnail of a
            // row.
            if ((i % maxThumbnailsPerRow) == 1) {
                gbc.gridx = 0;
                gbc.gridy += gbc.gridheight;

                //
                //  If this is the last row, we might need to add spacers.
                //
                int row = (i - 1) / maxThumbnailsPerRow;

                if (row == lastRow) {
                    gbc.gridx += holesInLastRow;
                }
            } else {
                gbc.gridx += gbc.gridwidth;
            }
            gbc.gridwidth = 2;
            gbc.gridheight = 1;

            viewsLayout.setConstraints(viewInf.viewPanel, gbc);
            viewsPanel.add(viewInf.viewPanel);
        }

        //
        //  Place the remaining major components on the dialog
        //
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 3, 0, 3);
        mainControlsLayout.setConstraints(iconBtnsPanel, gbc);
        // In the small size the preview/transmit panel goes below the icon buttons; in larger
        // sizes it sits beside them.
        if (mainViewSize == 1) {
            gbc.gridwidth = 1;
            gbc.gridx = 0;
            gbc.gridy = 1;
        } else {
            gbc.gridwidth = 2;
            gbc.gridx = 1;
            gbc.gridy = 0;
        }
        mainControlsLayout.setConstraints(previewTransmitPanel, gbc);
        mainControlsPanel.revalidate();

        //
        //  The signal change panel is debugging only, so keep it hidden
        //  unless in debug mode
        //
        boolean showSigChgPanel =
                VideoDebug.ADJUST_DELTA_FILTER.isEnabled();

        // The panel is touched only when its visibility changes, to avoid needless revalidation.
        if (sigChgPanel.isVisible() != showSigChgPanel) {
            sigChgPanel.setVisible(showSigChgPanel);
            sigChgPanel.revalidate();
        }

        //
        //  Lay out the quality and device panels of the secondary core.
        //
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        secondaryCoreLayout.setConstraints(qualityPanel, gbc);
        // The same placement rule as for the main controls: stacked in the small size, side by
        // side otherwise.
        if (mainViewSize == 1) {
            gbc.gridwidth = 1;
            gbc.gridx = 0;
            gbc.gridy = 1;
        } else {
            gbc.gridwidth = 2;
            gbc.gridx = 1;
            gbc.gridy = 0;
        }
        secondaryCoreLayout.setConstraints(deviceAdvancedPanel, gbc);
        secondaryCore.revalidate();

        //
        //  If we are using an auxiliary content panel, let it be re-done
        //  since its contents might have changed.  Otherwise, reformat for
        //  inclusion in our dialog.
        //
        if (usingAuxCon) {
            // With auxiliary content in use, primaryPanel is handed to the auxiliary API and no
            // dialog is packed here.
            module.getAuxAPI().updateAuxiliaryContent(module, primaryPanel);
        } else {
            //
            //  Decide, which controls button to use
            //
            if (showMoreDlg) {
                //
                //  Show "more" config panel.
                //
                secondaryPanel.setVisible(true);
                moreDlgBtn.setIcon(LessDlgIcon);
                moreDlgBtn.setToolTipText(i18n.getString("VideoBean.lessDlgTip"));
            } else {
                //
                //  Hide "more" config panel
                //
                secondaryPanel.setVisible(false);
                moreDlgBtn.setIcon(MoreDlgIcon);
                moreDlgBtn.setToolTipText(i18n.getString("VideoBean.moreDlgTip"));
            }
            moreDlgBtn.revalidate();
            beanBox.revalidate();

            //
            //  Resize the dialog.
            //
            try {
                Dialog ourFrame = getDialog();

                // pack is skipped when no owning CDialog exists. Any failure is logged and does
                // not escape layout.
                if (ourFrame != null) {
                    ourFrame.pack();
                }
            } catch (Throwable t) {
                Debug.exception(this, "layoutWindow", t, false);
            }
        }
    }

	/**
	 * Load the bean's settings from the given preferences.
	 *
	 * @param		pref Prefix of the setting keys.
	 * @param		prefs Preferences object from which to take settings.
	 */
	public void loadPreferences(String pref, Preferences prefs)
	{
		// Fetch the default video camera identifier.

		try
		{
			currentCameraHandle = prefs.getSetting(pref + ".defaultCamera", null);
			if (videoSupport != null)
				currentCameraName = videoSupport.getDisplayName(currentCameraHandle);
		}
		catch (Throwable ex)
		{
			// Both fields are cleared together so a failed lookup never leaves a handle paired
			// with a stale name.
			currentCameraHandle = null;
			currentCameraName = null;
			Debug.exception(this, "loadPreferences", ex, true);
		}

		if (VideoDebug.GENERAL.show())
			Debug.message(this, "loadPreferences", "default camera: " + currentCameraName +
						  ((currentCameraHandle != currentCameraName) ? " (" +
						   currentCameraHandle + ")" : ""));

		// Fetch the default video quality.

		String qualityStr = prefs.getSetting(pref + ".defaultQuality", "?");

		// The two-letter codes map to quality levels 0 to 5. Any other value gives level 0,
		// including the "?" returned when the key is absent.
		if (qualityStr.equals("cc"))
			setVideoQuality(1);
		else if (qualityStr.equals("mc"))
			setVideoQuality(3);
		else if (qualityStr.equals("fc"))
			setVideoQuality(5);
		else if (qualityStr.equals("cg"))
			setVideoQuality(0);
		else if (qualityStr.equals("mg"))
			setVideoQuality(2);
		else if (qualityStr.equals("fg"))
			setVideoQuality(4);
		else
			// Unrecognized code.  Use default quality.
			setVideoQuality(0);

		// Fetch the setting for whether to show the dialog with additional
		// settings.

		showMoreDlg = prefs.getBooleanSetting(pref + ".showMoreDlg", true);

		// Fetch the setting for the signal change threshold.

		sigChgSlider.setValue(prefs.getIntegerSetting(
						  pref + ".sigChg", VideoBlock.sigChg));

		// Fetch the setting the size of the main view.

		String mainViewSizeStr = prefs.getSetting(pref + ".mainViewSize", "m");

		// "m" is also the default when the key is absent. Any value other than "l" or "m" gives
		// size 1.
		if (mainViewSizeStr.equals("l"))
			mainViewSize = 3;
		else if (mainViewSizeStr.equals("m"))
			mainViewSize = 2;
		else
			mainViewSize = 1;

		// Debug flags are only turned on here, never off.

		if (prefs.getBooleanSetting(pref + ".adjustDeltaFilter", false))
			VideoDebug.ADJUST_DELTA_FILTER.setEnabled(true);

		if (prefs.getBooleanSetting(pref + ".logStats", false))
			VideoDebug.LOG_STATS.setEnabled(true);

		if (prefs.getBooleanSetting(pref + ".noAverageFilter", false))
			VideoDebug.NO_AVERAGE_FILTER.setEnabled(true);

		if (prefs.getBooleanSetting(pref + ".noDeltaFilter", false))
			VideoDebug.NO_DELTA_FILTER.setEnabled(true);

		if (prefs.getBooleanSetting(pref + ".testPattern", false))
			VideoDebug.TEST_PATTERN.setEnabled(true);

		if (videoSupport != null)
			videoSupport.loadPreferences(pref, prefs);
	}

	final boolean moveFilmerToMainView(short filmerAddr, boolean report)
	{
		Debug.lockEnter(this, "moveFilmerToMainView",
						"stateLock", stateLock);

		synchronized(stateLock)
		{
			int oldViewIdx = getViewIndex(filmerAddr);

			// A negative index means the filmer is in no view, and 0 means it is already in the
			// main view. In both cases nothing is swapped.
			if (oldViewIdx < 1)
			{
				// Return "no" if filmerAddr isn't found or is already
				// at the first view.

				Debug.lockLeave(this, "moveFilmerToMainView", "stateLock", stateLock);

				return false;
			}

			ViewInf oldViewInf = viewsInf[oldViewIdx];

			// Swap the filmers of the main view and viewsInf[oldViewIdx]
			// and then clear both panels.

			int newViewIdx = reservingMainView ? 1 : 0;
			ViewInf newViewInf = viewsInf[newViewIdx];

			// The panes are cleared after the swap so that neither one keeps showing the other
			// filmer's last frame.
			short addr = newViewInf.filmerAddr;
			newViewInf.filmerAddr = oldViewInf.filmerAddr;
			newViewInf.viewPane.clear();
			oldViewInf.filmerAddr = addr;
			oldViewInf.viewPane.clear();

			// Set the tool tip of each pane to its filmer's name.

			ClientInfo ci = clients.get(newViewInf.filmerAddr);
			String filmerName = (ci == null) ? null : ci.getDisplayName();

			newViewInf.viewPane.setToolTipText(filmerName);

			ci = clients.get(oldViewInf.filmerAddr);
			filmerName = (ci == null) ? null : ci.getDisplayName();

			oldViewInf.viewPane.setToolTipText(filmerName);

			// Tell the service to change what stream is received
			// in the main view.

			if (report)
			{
				// The main-view change is sent as 21 when follow-me is selected and as 20
				// otherwise, so the service can tell which kind of request it is.
				byte cmd = (followMeCheckBox.isSelected()) ?
 							(byte) 21 : (byte) 20;

				fireChannelData(cmd, filmerAddr);
			}
		}

		Debug.lockLeave(this, "moveFilmerToMainView", "stateLock", stateLock);

		return true;
	}

	// ----------------------------------------------------------------
	// ImageAcceptAccessibleListener implementation


	public void onAccessChange()
	{
		boolean snapshotEnabled = false;

		try
		{
			// Snapshot is enabled only while the image API is accessible and the state is one of
			// 5, 6, 11 or 15.
			if ((snapshotAPI != null) && snapshotAPI.isAccessible(8) &&
				((state == 11) || (state == 15)||
				 (state == 6) || (state == 5)))
					snapshotEnabled = true;
		}
		catch (Exception ex)
		{
 			 snapshotEnabled = false;
		}
		finally
		{
			// Running this in finally means the button is updated even when the access check
			// throws.
			setButtonState("onAccessChange()", snapshotBtn, snapshotEnabled);
		}
	}

	public void onAddClient(ClientEvent event)
	{
	}

	// ----------------------------------------------------------------
	// ChannelDataListener implementables

	public void onChannelData(ChannelDataEvent event)
	{
		// Events are only queued here. Processing happens later in onReceive, called from the
		// receive queue, so state changes stay in arrival order.
		if (recvQ == null)
			Debug.error(this, "onChannelData", "No receive queue");
		else
			recvQ.queueEvent(event);
	}

	/**
	 * Called from the receive queue to process each queued event.
	 *
	 * @param event incoming notification
	 */
	public void onReceive(ChannelDataEvent event)
	{
		byte[] contents = null;
		byte command = event.getCommand();

		// The command is masked to its unsigned value. Codes below 0x40 are control messages, and
		// all others carry video data for a filmer slot.
		if ((command & 0x00ff) < 0x0040)
		{
			switch (command)
			{
				case 0x0003:
				case 0x0004:	// filming state change for the given client
					contents = event.getContents();
					// The client address is a big-endian 16-bit value in the first two bytes. The
					// low byte is masked so its sign bit does not subtract. For example, 0x01,
					// 0xFF gives 511. The contents must hold at least two bytes.
					short who = (short)((contents[0] << 8) + (contents[1] & 0xff));

					if (who == myAddr)
					{
						if (command == 0x0003)
							updateState(5, contents);
						else
							updateState(7, contents);
					}
					else
					{
						if (command == 0x0003)
							updateState(6, contents);
						else
							updateState(8, contents);
					}

					break;

				case 0x000b:
					// Report my maximum frame rate and quality.

					sendMaximumFrameRate();
					sendMaximumQuality();

					// If suspended, tell the service again.

					if (suspended)
					{
						// The service is reminded of the suspension because this request asks the
						// client to resend its settings.
						stateMessage("Firing VideoProtocol.SUSPEND");

						fireChannelData((byte) 13);
					}

					break;

				case 0x000e:
				case 0x000f:
				case 0x0010:
				case 0x0011:
					// a video status notice has arrived

					if (VideoDebug.IGNORE_STATUS_MSGS.isEnabled())
						break;

					int status;

					if (command == 0x0011)
						status = 1;
					else if (command == 0x000e)
						status = 0;
					else if (command == 0x000f)
						status = 2;
					else
						status = 3;

					contents = event.getContents();

					who = (short)((contents[0] << 8) + (contents[1] & 0xff));

					ClientInfo ci = clients.get(who);

					if (ci != null)
						ci.setProperty("videoStatus", status);

					break;

				case 0x0012:	// VIDEO_DATA_ACK received

					setAwaitingVideoDataAck(false);

					break;

				case 0x0014:
					// Move the indicated filmer into the main view.

					contents = event.getContents();
					who = (short)((contents[0] << 8) + (contents[1] & 0xff));

					moveFilmerToMainView(who, false);

					break;

				case 0x0016:
					// Follow me checkbox unchecked by server.  Update your settings.

					contents = event.getContents();
					who = (short)((contents[0] << 8) + (contents[1] & 0xff));

					// This reacts only to another client's address. The checkbox is changed on the
					// Swing thread because this runs on the receive queue.
					if ((who != myAddr) && followMeCheckBox.isSelected())
						Debug.swingInvokeLater(new Runnable()
											   {
												   public void run()
												   {
													   followMeCheckBox.setSelected(false);
												   }
											   });

					break;

				default:
					String diagnostic = "command = " + VideoProtocol.commandName(command);

					Debug.exception(this, "onReceive",
									new IllegalArgumentException(diagnostic), false);

					break;
			}
		}
		else
		{
			receiveVideoData(event);
		}
	}

	public void onRemoveClient(ClientEvent event)
	{
	}

	private void preferenceChange(PropertyChangeEvent e)
	{
		String prop = e.getPropertyName();

		if (prop.endsWith(".defaultMaxFrameRate"))
		{
			// Reopening runs on the serializer thread. The new maximum rate is sent below whether
			// or not the camera is open.
			if (cameraIsOpen)
				// Close the current connection and open a connection with the
				// new setting.

				serialThread.invokeLater(new Runnable()
										 {
											 public void run()
											 {
												 Debug.lockEnter(this, "showFrameRateDialog",
																 "stateLock", stateLock);

												 synchronized (stateLock)
												 {
													 try
													 {
														 videoSupport.close();
														 // Each flag is updated right after its step
														 // succeeds, so after a failure they show how far the
														 // reopen got.
														 cameraIsOpen = false;

														 maxFrameRate =
														 	getPreferredMaxFrameRate(module.getPrefix(),
																	  					module.getPreferences());
														 if (disconnectOnClose())
														 {
															 videoSupport.disconnect();

															 cameraIsConnected = false;

															 videoSupport.connect(currentCameraHandle);

															 cameraIsConnected = true;
														 }

														 videoSupport.open(
															 VideoFrame.getWidth(captureRes),
															 VideoFrame.getHeight(captureRes),
															 maxFrameRate);

														 cameraIsOpen = true;
													 }
													 catch (Throwable ex)
													 {
														 updateState(17, null);

														 // The flag stays set only while the modal error
														 // dialog is showing.
														 ignoreTransmitHotkey = true;

														 ModalDialog.showMessageDialog(
															 beanBox,
															 i18n.getString("VideoBean.cannotConnectMsg",
															 				currentCameraName,
															 				ex.toString()),
															 i18n.getString("VideoBean.videoErrorTitle"),
															 JOptionPane.ERROR_MESSAGE);

														 ignoreTransmitHotkey = false;
													 }
												 }

												 Debug.lockLeave(this, "showFrameRateDialog",
																 "stateLock", stateLock);

												 Debug.swingInvokeLater(auxTipUpdater);
											 }
										 });

			sendMaximumFrameRate();
		}

	}

	// ----------------------------------------------------------------
	// PropertyChangeListener implementables

	public void propertyChange(PropertyChangeEvent event)
	{
		short addr = clients.getPropertyOwner(event.getSource());
		String pName = event.getPropertyName();

		if (GroupwareDebug.EVENTS.show())
			Debug.message(this, "propertyChange", event.toString() + ": " + pName +
						  "(" + event.getOldValue() + "->" + event.getNewValue() + ")");

		if (pName.equals("chair"))
		{
			boolean isChair = false;
			boolean wasChair = false;
			short[] newChairs = (short[])event.getNewValue();
			short[] oldChairs = (short[])event.getOldValue();

			// A null chair list counts as holding no chairs. The layout is redone only when this
			// client's chair status changes.
			if (newChairs != null)
				for (int i = 0; i < newChairs.length; i++)
					if (newChairs[i] == myAddr)
					{
						isChair = true;
						break;
					}

			if (oldChairs != null)
				for (int i = 0; i < oldChairs.length; i++)
					if (oldChairs[i] == myAddr)
					{
						wasChair = true;
						break;
					}

			if (isChair != wasChair)
				layoutWindow();
		}
		else if (pName.equals("videoStateMachine"))
		{
			VideoDebug.STATE.setEnabled(
			clients.getProperty("videoStateMachine", false));
		}
		else if (pName.equals("videoFloor"))
		{
			// We care only about our floor being allowed or not allowed.

			if (addr == clients.getMyAddress())
			{
				ClientInfo me = clients.getMyClient();

				if (me.getProperty("videoFloor", false))
					updateState(3, null);
				else
					updateState(4, null);
			}
		}
		else if (pName.equals("videoMaxTalkers"))
		{
			maxFilmers = clients.getProperty("videoMaxTalkers", 1);

			// If maximum filmers is set to one, then 'follow me' isn't meaningful.

			if (maxFilmers < 2)
				followMeCheckBox.setSelected(false);

			layoutWindow();
			refreshButtonState();
		}
		else if (pName.equals("videoMaxFilmersLimit"))
		{
			maxFilmersLimit = clients.getProperty("videoMaxFilmersLimit", 6);

			// Keep maxFilmers within maxFilmersLimit.

			if (maxFilmers > maxFilmersLimit)
				maxFilmers = maxFilmersLimit;

			if (maxFilmers < 2)
				followMeCheckBox.setSelected(false);

			layoutWindow();
			refreshButtonState();
		}
		else if (pName.equals("videoWatchdogDelay"))
		{
			watchdogPeriod = clients.getProperty("videoWatchdogDelay", 5000);
		}
	}

	private void quenchWatchdog()
	{
		// cancel() reports false when the timer could not be stopped, and only the log message
		// differs.
		if (watchdogTimer.cancel())
			stateMessage("Watchdog timer quenched");
		else
			stateMessage("Unable to quench watchdog timer");
	}

	public void receiveVideoData(ChannelDataEvent event)
	{
		int command = (int)(event.getCommand() & 0x00ff);

		// The sender asked for an acknowledgement.

		if ((command & 0x04) != 0)
		{
			// Clearing the acknowledgement bit here makes the slot index and the packet-kind
			// switch below work on the bare data code.
			command = command - 4;

			stateMessage("Firing VideoProtocol.VIDEO_DATA_ACK");

			fireChannelData((byte) 18);
		}

		FilmerInf filmerInf;
		byte[] contents = null;
		int contentsLen;

		Debug.lockEnter(this, "receiveVideoData",
						"stateLock", stateLock);

		synchronized(stateLock)
		{
			// Each filmer slot owns eight consecutive data codes from 0x40, and the low three bits
			// give the packet kind. For example, 0x4B gives (0x4B - 0x40) >> 3 = 1, so it goes to
			// slot 1. Codes past the last of the nine slots are rejected below.
			int filmerIdx = (command - 0x0040) >> 3;

			if ((filmerIdx < 0) || (filmerIdx >= filmersInf.length))
			{
				String diagnostic = "command = " + VideoProtocol.commandName((byte)command);

				Debug.exception(this, "receiveVideoData",
								new IllegalArgumentException(diagnostic), false);

				Debug.lockLeave(this, "receiveVideoData",
								"stateLock", stateLock);

				return;
			}

			filmerInf = filmersInf[filmerIdx];
			short filmerAddr = filmerInf.filmerAddr;

			// -32767 equals -Short.MAX_VALUE, the value reset() uses to mark an unassigned slot.
			if (filmerAddr == -32767)
			{
				// No filmer assigned to this slot.

				Debug.lockLeave(this, "receiveVideoData",
								"stateLock", stateLock);

				return;
			}

			// The buffer is allocated on the first packet for the slot and is dropped again by
			// reset(), so it is always sized to the maximum encoding length.
			if (filmerInf.encodingInBuf == null)
				filmerInf.encodingInBuf = new byte[VideoFrame.getMaxEncodingLength()];

			switch ((command & 0x0007) + 0x0040)
			{
				case 0x0042:  // start frame
				case 0x0046:
					// A new frame starts: drop any partial one.

					filmerInf.encodingInLen = 0;
					filmerInf.encodingStarted = true;
				// The start cases fall through on purpose, so the first packet's bytes are
				// appended to the frame they just began.
				case 0x0040:  // continuation frame
				case 0x0044:
					if (filmerInf.encodingStarted)
					{
						contentsLen = event.size();

						// The check compares against the space left rather than adding the
						// lengths, so encodingInLen + contentsLen cannot overflow. An oversized
						// frame is dropped whole, and nothing is taken until the next start
						// packet.
						if ((contentsLen < 0) || (contentsLen >
							filmerInf.encodingInBuf.length - filmerInf.encodingInLen))
						{
							// Frame exceeds the maximum encoding length: drop it.

							filmerInf.encodingInLen = 0;
							filmerInf.encodingStarted = false;

							break;
						}

						// Append the packet to the frame being assembled.

						event.getBuffer().writeTo(filmerInf.encodingInBuf,
												  filmerInf.encodingInLen,
												  contentsLen);
						filmerInf.encodingInLen += contentsLen;
					}

					break;

				case 0x0043:  // lone frame
				case 0x0047:
					filmerInf.encodingStarted = true;
					filmerInf.encodingInLen = 0;
				// The lone-frame cases fall through on purpose: the single packet is treated as
				// the end of a frame that begins empty.
				case 0x0041:  // end frame
				case 0x0045:
					if (!filmerInf.encodingStarted)
						// No frame is being assembled.

						break;

					filmerInf.encodingStarted = false;

					contentsLen = event.size();

					// This applies the same bound as for continuation packets. encodingStarted is
					// already false, so a dropped frame waits for the next start or lone packet.
					if ((contentsLen < 0) || (contentsLen >
						filmerInf.encodingInBuf.length - filmerInf.encodingInLen))
					{
						// Frame exceeds the maximum encoding length: drop it.

						filmerInf.encodingInLen = 0;

						break;
					}

					event.getBuffer().writeTo(filmerInf.encodingInBuf,
											  filmerInf.encodingInLen,
											  contentsLen);
					filmerInf.encodingInLen += contentsLen;

					// Deliver the frame encoding to the filmer's view.

					int viewIdx = getViewIndex(filmerAddr);

					if (viewIdx < 0)
						// Filmer isn't shown in any view.

						break;

					ViewInf viewInf = viewsInf[viewIdx];

					try
					{
						int oldQuality = filmerInf.videoFrame.getTrueQuality();

						filmerInf.videoFrame.putEncoding(
							filmerInf.encodingInBuf, filmerInf.encodingInLen);

						 // If debugging of quality changes is enabled, display changes on change.

						if (VideoDebug.QUALITY.show())
						{
							int newQuality = filmerInf.videoFrame.getTrueQuality();

							if (newQuality != oldQuality)
							{
								ClientInfo ci = clients.get(filmerAddr);
								String filmerName = (ci == null) ? "Unknown" : ci.getDisplayName();

								Debug.message("Received quality changed to " +
											  VideoFrame.getQualityName(newQuality) +
											  " for " + filmerName);
							}
						}
					}
					catch (Throwable ex)
					{
						Debug.exception(this, "receiveVideoData", ex, true);
					}

					if (viewInf == mainView)
					{
						if (!mute)
						{
							// Sleep only if necessary to keep a minimum delay
							// between frames shown in the main view.

							long now = Platform.currentTimeMillis();

							long readDelay = filmerInf.earliestShowTime - now;

							if (readDelay > 0)
								try
								{
									Thread.sleep(readDelay);
								}
								catch (Throwable ex)
								{}

							// This ensures that we don't display frames more than
							// about 30 times a second.

							int minDisplayMillis = 33;

							// A 33 ms gap caps the main view at about 1000 / 33 ≈ 30 frames per
							// second for each filmer.
							filmerInf.earliestShowTime =
								Platform.currentTimeMillis() + minDisplayMillis;
						}

						// Keep a record of the arrival time for most recent frames, for use
						// in FPS calculations.

						frameInCnt++;

						// frameInCnt is incremented before it is stored, so slot 0 is first
						// written when the count reaches 30. Until then, samples sit in slots
						// 1..frameInCnt.
						frameInTime[frameInCnt % frameInTime.length] =
							Platform.currentTimeMillis();

						if (!mute && !muteForPreview)
						{
							// getPixels fills frameIn and returns a resolution code, which is used
							// to find the frame's width and height.
							int frameRes = filmerInf.videoFrame.getPixels(frameIn);

							viewInf.viewPane.newFrame(VideoFrame.getWidth(frameRes),
													  VideoFrame.getHeight(frameRes),
													  frameIn);

							// If .showFrameRate is asserted, show the frame rate.

							boolean showFrameRate = false;

							showFrameRate = getPreferredShowFrameRate(module.getPrefix(),
																	  module.getPreferences());
							if (showFrameRate && (frameInCnt >= 3))
							{
								int sampSize = frameInTime.length;
								int newest = frameInCnt % sampSize;
								int oldest = 1;

								// After the ring has wrapped, the slot after the newest holds the
								// oldest of the 30 stamps, giving 29 intervals. For example,
								// frameInCnt = 45 gives newest 15 and oldest 16.
								if (frameInCnt >= sampSize)
									// frameInTime is % sampSize so oldest frame == frameInCnt + 1 % sampSize
									oldest = (frameInCnt + 1) % sampSize;
		  						else
		  							// frameInCnt == newest
		  							// oldest frame == 1
									sampSize = frameInCnt;

								// milliseconds for (sampSize - 1) frame intervals

								long span = frameInTime[newest] - frameInTime[oldest];
								float fps = 1000.0f  * (sampSize - 1) / span;

								// This rounds to one decimal place. For example, fps 14.96 gives
								// (int)(150.1) = 150, which is shown as 15.0.
								double v = (int)(10.0f * fps + 0.5) / 10.0;

								viewInf.viewPane.setText(v + " fps");
							}
							else
							{
								viewInf.viewPane.setText(null);
							}
						}
					}
					else
					{
						if (!mute)
						{
							int frameRes = filmerInf.videoFrame.getPixels(frameIn);

							viewInf.viewPane.newFrame(VideoFrame.getWidth(frameRes),
													  VideoFrame.getHeight(frameRes),
													  frameIn);
						}
					}

					break;

				default:
					String diagnostic = "command = " + VideoProtocol.commandName((byte)command);

					Debug.exception(this, "assembleFrameEncoding",
									new IllegalArgumentException(diagnostic), false);
			}
		}

		Debug.lockLeave(this, "receiveVideoData",
						"stateLock", stateLock);
	}

	final void refreshButtonState()
	{
		Debug.lockEnter(this, "refreshButtonState",
						"stateLock", stateLock);

		synchronized(stateLock)
		{
			setState(state);
		}

		Debug.lockLeave(this, "refreshButtonState",
						"stateLock", stateLock);
	}

	private void releaseCamera()
	{
		stateMessage("releasing camera");

		// A live reader thread is interrupted, and it is no longer made to wait for an
		// acknowledgement. Without a reader thread, the state moves on directly.
		if ((readerThread != null) && readerThread.isAlive())
		{
			setAwaitingVideoDataAck(false);
			readerThread.interrupt();
		}
		else
			updateState(17, null);

		Debug.swingInvokeLater(auxTipUpdater);
	}

	/**
	 * Every branch starts the watchdog before anything is sent. STALL fires the release after 3
	 * periods, after the watchdog expires. DELAY doubles the watchdog so the release, 1 period
	 * later, lands inside it.
	 */
	private void releaseFloor ()
	{
		if (VideoDebug.SUPPRESS_FLOOR_RELEASE.isEnabled()) {
			startWatchdog(watchdogPeriod);
			stateMessage("Suppressing VideoProtocol.FLOOR_RELEASE");
		}
		else if (VideoDebug.STALL_FLOOR_RELEASE.isEnabled()) {
			startWatchdog(watchdogPeriod);
			new LightweightTimer(new Runnable()
			{
				public void run ()
				{
					stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
					fireChannelData((byte)2);
				}
			}).scheduleIn(3 * watchdogPeriod);
		}
		else if (VideoDebug.DELAY_FLOOR_RELEASE.isEnabled()) {
			startWatchdog(2 * watchdogPeriod);
			new LightweightTimer(new Runnable()
			{
				public void run ()
				{
					stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
					fireChannelData((byte)2);
				}
			}).scheduleIn(watchdogPeriod);
		}
		else {
			startWatchdog(watchdogPeriod);
			stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
			fireChannelData((byte)2);
		}
	}

	public void removeChangeListener (ChangeListener lst)
	{
		Debug.lockEnter(this, "removeChangeListener", "changeListeners", changeListeners);
		synchronized (changeListeners) {
			changeListeners.remove(lst);
		}
		Debug.lockLeave(this, "removeChangeListener", "changeListeners", changeListeners);
	}

	private void removeFilmer (short filmerAddr)
	{
		if (filmerAddr == -32767)
			throw new IllegalArgumentException("filmerAddr = NULL_ADDRESS");

		int filmerIdx = getFilmerIndex(filmerAddr);
		if (filmerIdx < 0) {
			ClientInfo ci = (ClientInfo)clients.get(filmerAddr);
			Debug.message(this,
				"removeFilmer",
				"Filmer not found in filmersInf: "
					+ (ci == null ? "Unknown" : ci.getDisplayName()));
		}
		else {
			filmersInf[filmerIdx].reset();
		}

		boolean layoutChanged = false;
		int viewIdx = getViewIndex(filmerAddr);
		if (viewIdx < 0) {
			ClientInfo ci = (ClientInfo)clients.get(filmerAddr);
			Debug.message(this,
				"removeFilmer",
				"Filmer not found in viewsInf: "
					+ (ci == null ? "Unknown" : ci.getDisplayName()));
		}
		else {
			// This is counted before the shift, so it includes the filmer being removed. The
			// layout is redone only if more than one view was active.
			layoutChanged = countActiveViews() > 1;

			// Views after the removed one slide down by one slot, the last slot becomes empty, and
			// every pane touched is cleared.
			for (int i = viewIdx; i < viewsInf.length; i++) {
				ViewInf viewInf = viewsInf[i];
				if ((i + 1) < viewsInf.length) {
					viewInf.filmerAddr = viewsInf[i + 1].filmerAddr;
					ClientInfo ci = (ClientInfo)clients.get(viewInf.filmerAddr);
					String filmerName = (ci == null ? null : ci.getDisplayName());
					viewInf.viewPane.setToolTipText(filmerName);
				}
				else {
					viewInf.filmerAddr = -32767;
					viewInf.viewPane.setToolTipText(null);
				}
				viewInf.viewPane.clear();
			}

			// The main view was removed and another filmer moved into it, so the new main filmer
			// is announced.
			if (viewIdx == 0 && mainView.filmerAddr != -32767) {
				// follow-me variant when the check box is selected
				byte cmd = (followMeCheckBox.isSelected() ? (byte)21
					: (byte)20);
				fireChannelData(cmd, mainView.filmerAddr);
			}
		}

		if (layoutChanged)
			layoutWindow();
		updateFilmerDesc();
	}

	public void removeNotify ()
	{
		// The key bindings are removed before super.removeNotify(), while the root pane is still
		// reachable.
		JRootPane rootPane = beanBox.getRootPane();
		if (rootPane != null) {
			rootPane.getLayeredPane().unregisterKeyboardAction(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			rootPane.getLayeredPane().unregisterKeyboardAction(
				VideoModule.SHOW_VIDEO_ACCELERATOR);
		}
		super.removeNotify();
	}

	private void requestCamera ()
	{
		stateMessage("requesting camera");

		// selectCamera with implicit=true skips the dialog when the current camera is still
		// present or is the only one.
		if (!cameraIsConnected) {
			if (selectCamera(beanBox, true)) {
				try {
					videoSupport.connect(currentCameraHandle);
					cameraIsConnected = true;
				}
				catch (final Throwable t) {
					Debug.swingInvokeLater(new Runnable()
					{
						public void run ()
						{
							// The hotkey is ignored while the modal dialog is up, so it can't
							// start another request behind it.
							ignoreTransmitHotkey = true;
							ModalDialog.showMessageDialog(
								beanBox,
								i18n.getString(
									"VideoBean.cannotConnectMsg",
									currentCameraName,
									t.toString()),
								i18n.getString("VideoBean.videoErrorTitle"),
								JOptionPane.ERROR_MESSAGE);
							ignoreTransmitHotkey = false;
						}
					});
				}
			}
		}
		if (cameraIsConnected && !cameraIsOpen) {
			try {
				// Quality 4 and above captures at resolution 2; lower qualities capture at 1.
				captureRes = ((videoQuality < 4) ? 1 : 2);
				maxFrameRate = getPreferredMaxFrameRate(
					module.getPrefix(),
					module.getPreferences());
				videoSupport.open(VideoFrame.getWidth(captureRes), VideoFrame.getHeight(
					captureRes), maxFrameRate);
				cameraIsOpen = true;
			}
			catch (final Throwable t) {
				Debug.swingInvokeLater(new Runnable()
				{
					public void run ()
					{
						ignoreTransmitHotkey = true;
						ModalDialog.showMessageDialog(
							beanBox,
							i18n.getString(
								"VideoBean.cannotConnectMsg",
								currentCameraName,
								t.toString()),
							i18n.getString("VideoBean.videoErrorTitle"),
							JOptionPane.ERROR_MESSAGE);
						ignoreTransmitHotkey = false;
					}
				});
			}
		}

		if (cameraIsOpen) {
			readerThread = new CThread(new Runnable()
			{
				public void run ()
				{
					int[] pixels = new int[76800];

					// The encode buffer is kept across reader threads. The length is reset so
					// nothing left from an earlier run is sent.
					if (encodingOutBuf == null) {
						encodingOutBuf = new byte[VideoFrame.getMaxEncodingLength()];
					}
					encodingOutLen = 0;

					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
					updateState(16, null);

					long now;
					int minMillisPerFrame;
					long earliestReadTime = 0L;
					long earliestSendTime = 0L;

					while (!readerThread.isInterrupted()) {

						// throttle reads to the maximum frame rate
						minMillisPerFrame = 1000 / maxFrameRate;
						now = Platform.currentTimeMillis();
						// When ahead of schedule, sleep and then advance the slot by one frame
						// period, so small delays don't pile up. For example, at 7 fps a slot is
						// 1000/7 = 142 ms.
						if (now < earliestReadTime) {
							try {
								Thread.sleep(earliestReadTime - now);
								earliestReadTime += minMillisPerFrame;
							}
							catch (InterruptedException ie) {
								break;
							}
						}
						else
							earliestReadTime = now + minMillisPerFrame;

						// Reading and updateState run under stateLock, so view rotation and
						// reservation never interleave with a frame. Sending is done outside the
						// lock, so pacing sleeps don't block them.
						synchronized (stateLock) {
							try {
								videoSupport.read(pixels);
							}
							catch (IllegalStateException x) {
								if (VideoDebug.GENERAL.show())
									Debug.message(this, "run", Debug.getStackTrace(x));
								cameraIsOpen = false;
								break;
							}
							catch (Throwable t) {
								if (VideoDebug.GENERAL.show())
									Debug.message(this, "run", Debug.getStackTrace(t));
								// This is the reader thread, so the dialog must be async.
								ModalDialog.showMessageDialogAsync(
									-1,
									beanBox,
									i18n.getString(
										"VideoBean.cannotReadMsg", t
											.toString()),
									i18n.getString("VideoBean.videoErrorTitle"),
									JOptionPane.ERROR_MESSAGE);
								break;
							}
							try {
								updateState(18, pixels);
							}
							catch (Throwable t) {
								Debug.exception(this, "run", t, true);
								break;
							}
						}

						if (encodingOutLen > 0) {
							// pace sending to the client's maximum transmit speed
							long sendMillis = encodingOutLen
								* (long)8000
									/ (long)getClient().getMaxXmitSpeed();
							// sendMillis is how long the last encoded frame takes on the wire:
							// bytes × 8 bits × 1000 ms divided by the transmit speed, e.g. 2000
							// bytes at 64000 → 250 ms. The long casts keep the product from
							// overflowing int.
							now = Platform.currentTimeMillis();
							if (now < earliestSendTime) {
								try {
									Thread.sleep(earliestSendTime - now);
									earliestSendTime += sendMillis;
								}
								catch (InterruptedException ie) {
									break;
								}
							}
							else
								earliestSendTime = now + sendMillis;
							// If the send fails, the thread stops and encodingOutLen is left as it
							// is.
							if (!fireChannelData(encodingOutBuf, encodingOutLen))
								break;
							encodingOutLen = 0;
						}

						Thread.yield();
					}

					// Close only if the loop didn't already find the camera closed. Whether to
					// disconnect as well depends on disconnectOnClose().
					if (cameraIsOpen) {
						try {
							videoSupport.close();
							cameraIsOpen = false;
							if (disconnectOnClose()) {
								videoSupport.disconnect();
								cameraIsConnected = false;
							}
						}
						catch (Throwable t) {
							Debug.exception(this, "run", t, false);
						}
					}
					// State 17 is reported on every exit path, after the camera has been released.
					updateState(17, null);
					Debug.swingInvokeLater(auxTipUpdater);
				}
			}, "VideoFrameReader");

			// As a daemon thread it never keeps the JVM alive.
			readerThread.setDaemon(true);
			readerThread.start();
		}
		else
			updateState(17, null);
		Debug.swingInvokeLater(auxTipUpdater);
	}

	/**
	 * DENY fakes state 7 at half a period, before the watchdog runs out. STALL never sends, so
	 * only the watchdog ends the wait.
	 */
	private void requestFloor ()
	{
		if (VideoDebug.SUPPRESS_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(watchdogPeriod);
			stateMessage("Suppressing VideoProtocol.FLOOR_REQUEST");
		}
		else if (VideoDebug.DENY_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(watchdogPeriod);
			new LightweightTimer(new Runnable()
			{
				public void run ()
				{
					stateMessage("Faking floor request denial");
					updateState(7, null);
				}
			}).scheduleIn(watchdogPeriod / 2);
		}
		else if (VideoDebug.STALL_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(watchdogPeriod);
		}
		else if (VideoDebug.DELAY_FLOOR_REQUEST.isEnabled()) {
			startWatchdog(2 * watchdogPeriod);
			new LightweightTimer(new Runnable()
			{
				public void run ()
				{
					stateMessage("Firing VideoProtocol.FLOOR_REQUEST");
					fireChannelData((byte)1);
				}
			}).scheduleIn(watchdogPeriod);
		}
		else {
			startWatchdog(watchdogPeriod);
			stateMessage("Firing VideoProtocol.FLOOR_REQUEST");
			fireChannelData((byte)1);
		}
	}

	final void reserveMainView (boolean reserve)
	{
		boolean layoutChanged = false;

		Debug.lockEnter(this, "reserveMainView", "stateLock", stateLock);
		synchronized (stateLock) {

			if (reserve == reservingMainView) {
				// The lock trace is closed here because of the early return.
				Debug.lockLeave(this, "reserveMainView", "stateLock", stateLock);
				return;
			}

			if (reserve) {
				// The first empty slot takes our own address. A right rotation then moves it to
				// slot 0, the main view.
				int viewIdx = getViewIndex((short)-32767);
				viewsInf[viewIdx].filmerAddr = myAddr;
				layoutChanged = rotateActiveViews('R');
			}
			else if (mainView.filmerAddr == myAddr) {
				layoutChanged = rotateActiveViews('L');
				int viewIdx = getViewIndex(myAddr);
				viewsInf[viewIdx].filmerAddr = -32767;
			}
			reservingMainView = reserve;

		}
		Debug.lockLeave(this, "reserveMainView", "stateLock", stateLock);

		if (layoutChanged)
			layoutWindow();
	}

	/**
	 * Active views are assumed to fill slots 0 to viewCnt-1 with no gaps. 'L' moves the first view
	 * to the end, and any other value moves the last view to the front. Returns false, and sends
	 * nothing, when fewer than two views are active.
	 */
	private boolean rotateActiveViews (char direction)
	{
		Debug.lockEnter(this, "rotateActiveViews", "stateLock", stateLock);
		synchronized (stateLock) {
			int viewCnt = countActiveViews();
			if (viewCnt < 2) {
				return false;
			}

			if (direction == 'L') {
				short oldFirstFilmerAddr = viewsInf[0].filmerAddr;
				for (int i = 1; i < viewCnt; i++) {
					viewsInf[i - 1].filmerAddr = viewsInf[i].filmerAddr;
					viewsInf[i - 1].viewPane.clear();
				}
				viewsInf[viewCnt - 1].filmerAddr = oldFirstFilmerAddr;
				viewsInf[viewCnt - 1].viewPane.clear();
			}
			else {
				short oldLastFilmerAddr = viewsInf[viewCnt - 1].filmerAddr;
				for (int i = viewCnt - 1; i > 0; i--) {
					viewsInf[i].filmerAddr = viewsInf[i - 1].filmerAddr;
					viewsInf[i].viewPane.clear();
				}
				viewsInf[0].filmerAddr = oldLastFilmerAddr;
				viewsInf[0].viewPane.clear();
			}

			for (int i = 0; i < viewCnt; i++) {
				ClientInfo ci = (ClientInfo)clients.get(viewsInf[i].filmerAddr);
				String filmerName = (ci == null ? null : ci.getDisplayName());
				viewsInf[i].viewPane.setToolTipText(filmerName);
			}

			// follow-me variant when the check box is selected
			byte cmd = (followMeCheckBox.isSelected() ? (byte)21
				: (byte)20);
			fireChannelData(cmd, mainView.filmerAddr);
		}
		Debug.lockLeave(this, "rotateActiveViews", "stateLock", stateLock);

		return true;
	}

	public void savePreferences (String prefix, Preferences preferences)
	{
		// During playback the preferences are left untouched.
		if (playingRecording)
			return;

		if (currentCameraHandle != null)
			preferences.setSetting(
				prefix + ".defaultCamera",
				currentCameraHandle);
		// Qualities 0–5 map to two-letter codes; any other value is stored as "?".
		preferences.setSetting(
			prefix + ".defaultQuality",
			(videoQuality == 1 ? "cc" :
				videoQuality == 0 ? "cg" :
					videoQuality == 5 ? "fc" :
						videoQuality == 4 ? "fg" :
							videoQuality == 3 ? "mc" :
								videoQuality == 2 ? "mg" : "?"));
		preferences.setSetting(prefix + ".showMoreDlg", showMoreDlg);
		// sigChgSlider must exist by now.
		preferences.setSetting(prefix + ".sigChg", sigChgSlider.getValue());
		preferences.setSetting(
			prefix + ".mainViewSize",
			(mainViewSize == 3 ? "l" :
				mainViewSize == 2 ? "m" :
					mainViewSize == 1 ? "s" : "?"));
		preferences.setSetting(
			prefix + ".adjustDeltaFilter",
			VideoDebug.ADJUST_DELTA_FILTER.isEnabled());
		preferences.setSetting(prefix + ".logStats", VideoDebug.LOG_STATS.isEnabled());
		preferences.setSetting(
			prefix + ".noAverageFilter",
			VideoDebug.NO_AVERAGE_FILTER.isEnabled());
		preferences.setSetting(
			prefix + ".noDeltaFilter",
			VideoDebug.NO_DELTA_FILTER.isEnabled());
		preferences.setSetting(prefix + ".testPattern", VideoDebug.TEST_PATTERN.isEnabled());

		if (videoSupport != null)
			videoSupport.savePreferences(prefix, preferences);
	}

	public boolean selectCamera (Component parent, boolean implicit)
	{
		// Returns false when there is no video support, or, after an error dialog, when no camera
		// is found.
		if (videoSupport == null)
			return false;

		String[] cameras = new String[0];
		try {
			cameras = videoSupport.enumerate();
		}
		catch (Throwable t) {
			Debug.exception(this, "selectCamera", t, false);
		}
		if (cameras.length < 1) {
			ModalDialog.showMessageDialog(
				parent,
				i18n.getString("VideoBean.noVideoSourcesMsg"),
				DeviceLabel,
				JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (implicit) {
			int i;
			for (i = 0; i < cameras.length; i++) {
				if (cameras[i].equals(currentCameraHandle))
					return true;
			}
			if (cameras.length == 1) {
				currentCameraHandle = cameras[0];
				return true;
			}
		}

		String[] cameraNames = new String[cameras.length];
		for (int ix = 0; ix < cameras.length; ix++) {
			cameraNames[ix] = videoSupport.getDisplayName(cameras[ix]);
		}
		final CList cameraList = new CList(cameraNames);
		cameraList.setToolTipText(i18n.getString("VideoBean.deviceListTip"));
		cameraList.clearSelection();
		cameraList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The first camera is preselected, then replaced by the current camera if its name is
		// known.
		cameraList.setSelectedValue(cameraNames[0], true);
		if (currentCameraName != null)
			cameraList.setSelectedValue(currentCameraName, true);
		// A mouse listener for the video list.  When the mouse button is released
		// after a double click, it clicks the root pane's default button, if any.
		cameraList.addMouseListener(new MouseAdapter()
		{
			public void mouseReleased (MouseEvent e)
			{
				// Only a click count of exactly 2 acts; the release of a triple click reports 3 and
				// is ignored.
				if (e.getClickCount() == 2) {
					JRootPane rootPane = cameraList.getRootPane();
					// Does nothing if the list is not yet in a root pane or the root pane has no
					// default button.
					if (rootPane != null) {
						JButton defaultBtn = rootPane.getDefaultButton();
						if (defaultBtn != null)
							defaultBtn.doClick();
					}
				}
			}
		});

		Object[] message = {
			new JLabel(i18n.getString("VideoBean.deviceList")),
			new JScrollPane(cameraList) };

		int action;
		int optionType = JOptionPane.OK_CANCEL_OPTION;
		int messageType = JOptionPane.PLAIN_MESSAGE;
		Icon icon = null;
		Object options[] = null;
		Object initialValue = null;

		// The dialog reappears until a camera is selected or it is cancelled or closed.
		do {
			action = ModalDialog.showOptionDialog(
				parent,
				message,
				DeviceLabel,
				optionType,
				messageType,
				icon,
				options,
				initialValue);
			if (action == JOptionPane.CANCEL_OPTION
				|| action == JOptionPane.CLOSED_OPTION)
				return false;
		}
		while (cameraList.isSelectionEmpty());
		// The names were built in the same order as the handles, so one index selects from both
		// arrays.
		currentCameraHandle = cameras[cameraList.getSelectedIndex()];
		currentCameraName = cameraNames[cameraList.getSelectedIndex()];
		return true;
	}

	private void sendMaximumFrameRate ()
	{
		maxFrameRate = getPreferredMaxFrameRate(module.getPrefix(), module.getPreferences());
		stateMessage("Firing VideoProtocol.FRAME_RATE(" + maxFrameRate + ")");

		// The frame rate is sent as a single byte, so it must fit in 8 bits.
		byte data[] = new byte[] { (byte)maxFrameRate };
		ChannelDataEvent event = ChannelDataEvent.getInstance(
			this,
			(short)0,
			(byte)19,
			data,
			0,
			data.length);
		fireChannelData(0, event, true, (byte)1);
	}

	private void sendMaximumQuality ()
	{
		// a small main view never asks for more than quality 3
		int maxQuality;
		// For example, mainViewSize 1 with quality 5 requests quality 3.
		if (mainViewSize <= 1 && videoQuality >= 4)
			maxQuality = 3;
		else
			maxQuality = videoQuality;

		switch (maxQuality) {
			case 3 :
				stateMessage("Firing VideoProtocol.QUALITY_MC");
				fireChannelData((byte)9);
				break;
			case 2 :
				stateMessage("Firing VideoProtocol.QUALITY_MG");
				fireChannelData((byte)10);
				break;
			case 5 :
				stateMessage("Firing VideoProtocol.QUALITY_FC");
				fireChannelData((byte)7);
				break;
			case 4 :
				stateMessage("Firing VideoProtocol.QUALITY_FG");
				fireChannelData((byte)8);
				break;
			case 1 :
				stateMessage("Firing VideoProtocol.QUALITY_CC");
				fireChannelData((byte)5);
				break;
			case 0 :
			default :
				stateMessage("Firing VideoProtocol.QUALITY_CG");
				fireChannelData((byte)6);
		}
	}

	public void setAuxSelected (boolean state)
	{
		auxSelector.setSelected(state);
	}

	private void setAwaitingVideoDataAck (boolean value)
	{
		Debug.lockEnter(
			this,
			"setAwaitingVideoDataAck",
			"awaitingVideoDataAckLock",
			awaitingVideoDataAckLock);
		synchronized (awaitingVideoDataAckLock) {
			awaitingVideoDataAck = value;
			// Wakes every thread waiting on the ack lock so it can recheck the flag.
			awaitingVideoDataAckLock.notifyAll();
		}
		Debug.lockLeave(
			this,
			"setAwaitingVideoDataAck",
			"awaitingVideoDataAckLock",
			awaitingVideoDataAckLock);
	}

    // /////////////////////////////////////////////////////////////////////////
    // Methods:

    /**
     * Updates the enabled state of a push button on the Swing thread.
     */
    private void setButtonState(final String context, final JButton button,
            boolean enabled) {

        // Without a VideoSupport the button is forced disabled, whatever the caller asked.
        final boolean enabled2 = enabled && videoSupport != null;
        // Counted before posting, so a reader of the counter sees the update as pending from this
        // moment.
        synchronized (buttonUpdatesLock) {
            buttonUpdatesPending++;
        }
		// The value returned here is logged with the deferred run so the two log entries can be
		// paired.
		final int deferredFrom = stateMessage(context + " InvokeLater");

        Debug.swingInvokeLater(new Runnable() {

            public void run() {

                stateMessage("setButtonState for "
						+ (button == advancedBtn ? "advancedBtn" : "deviceBtn")
                        + ": " + context + " deferred from " + deferredFrom
                        + "\nEnabled: " + button.isEnabled() + " -> " + enabled2);
				// Raised around programmatic changes so listeners fired by setEnabled can tell
				// them apart from user actions.
				settingButtonState = true;
                if (button.isEnabled() != enabled2) {
                    button.setEnabled(enabled2);
                    stateMessage("Set enabled = " + enabled2);
                }
				settingButtonState = false;
				synchronized (buttonUpdatesLock) {
					buttonUpdatesPending--;
				}
            }
        });
    }

    /**
     * Updates the enabled, selected, icon and text state of a toggle button
     * on the Swing thread.
     */
    private void setButtonState(final String context,
            final JToggleButton button, final boolean enabled, final boolean selected,
			final ImageIcon icon, final String text) {

        // Same pending count as the push-button overload. Every posted Runnable must decrement it
        // exactly once.
        synchronized (buttonUpdatesLock) {
            buttonUpdatesPending++;
        }
		final int deferredFrom = stateMessage(context + " InvokeLater");

        Debug.swingInvokeLater(new Runnable() {

            public void run() {

                stateMessage("setButtonState for "
                        + (button == transmitBtn ? "transmitBtn"
                                : "previewBtn")
                        + ": "
                        + context
                        + " deferred from "
                        + deferredFrom
                        + "\nEnabled: "
                        + button.isEnabled()
                        + " -> "
                        + enabled
                        + "\nIcon: "
                        + button.getIcon()
                        + " -> "
                        + icon
                        + "\nSelected: "
                        + button.isSelected()
                        + " -> "
                        + selected
                        + "\nText: "
						+ button.getText() + " -> " + text);
				settingButtonState = true;
                if (button.isEnabled() != enabled) {
                    button.setEnabled(enabled);
                    stateMessage("Set enabled = " + enabled);
                    // Focus only comes back when the button is newly enabled and is the one the
                    // user last toggled.
                    if (enabled && button == lastToggledBtn) {
                        button.requestFocus();
                    }
                }
                if (button.isSelected() != selected) {
                    button.setSelected(selected);
                    stateMessage("Set selected = " + selected);
                }
				if (button.getIcon() != icon) {
                    // The disabled icon is cleared with the icon, so a disabled icon set for the
                    // old icon is not kept. Icons are compared by reference, so an equal but
                    // distinct icon is still replaced.
                    button.setDisabledIcon(null);
					button.setIcon(icon);
					stateMessage("Set icon = " + icon);
                }
                // Treats null as an ordinary value. null against "Stop" and "Stop" against null
                // both count as a change, and null clears the text.
                if ((text != null && !text.equals(button.getText()))
                        || (button.getText() != null && !button.getText()
						.equals(text))) {
                    button.setText(text);
                    stateMessage("Set text = " + text);
                }
				settingButtonState = false;
				synchronized (buttonUpdatesLock) {
					buttonUpdatesPending--;
				}
			}
		});
	}

	private void setButtonState(final String context,
			final JToggleButton button, boolean enabled, boolean selected,
			final String text) {

		// Passes a null icon, which removes any icon the button currently has.
		setButtonState(context, button, enabled, selected, null, text);
	}

	private void setButtonState(final String context,
			final JToggleButton button, boolean enabled, boolean selected,
			final ImageIcon icon) {

		// Passes null text, which removes any text the button currently has.
		setButtonState(context, button, enabled, selected, icon, null);
	}

	/**
	 * mainView must already be set, because its viewPane is handed to the attendee service.
	 */
	public void setClient(Client theClient) {

		setClient(theClient, new VideoProtocol(false), this, this, this);
		clients.addPropertyChangeListener("chair", this);

		// attendeeServer exists only when data capture is on. Every later use repeats this check.
		if (AttendeeService.isCapturingData()) {
			attendeeServer = AttendeeService.registerImageModule("Video",
					"Video", mainView.viewPane,
					i18n.getIcon("VideoBean.thinClientIcon"), (byte) 3,
					(byte) 70);
			// The feed starts hidden. setContentVisible shows it when the window opens.
			attendeeServer.setFeedVisible(false);
			attendeeServer.setConditionData(new byte[] { 0, 1 });
		}
	}

	/**
	 * This method is called to set whether the window of this component is
	 * visible or not. Showing a suspended component and hiding an active one
	 * are passed on to the state machine.
	 * 
	 * @param isVisible
	 *            <CODE>true</CODE> if visible.
	 */
	public void setContentVisible(final boolean isVisible) {

		// Repeated calls with the same value are ignored, so state events 11 and 12 are sent once
		// per transition.
		if (contentVisible == isVisible) {
			return;
		}

		contentVisible = isVisible;

		if (isVisible) {
			// Selects the auxiliary view when it is showing but nothing else is using its content.
			if (module.getAuxAPI() != null
                    && module.getAuxAPI().isAuxiliaryShowing()
                    && !module.getAuxAPI().isAuxiliaryContentInUse()
					&& !auxSelector.isSelected()) {
				auxSelector.setSelected(true);
			}

			layoutWindow();

			// Showing resumes the state machine only if it is suspended or suspending.
			// invokeAndWait blocks until serialThread has handled event 11.
			if (suspended || suspending) {
				try {
					serialThread.invokeAndWait(new Runnable() {

						public void run() {

							updateState(11, null);
						}
					});
				} catch (Throwable t) {
					Debug.exception(this, "setContentVisible", t, false);
				}
			}
		} else {
			if (auxSelector.isSelected()) {
				auxSelector.setSelected(false);
			}

			// Hiding sends event 12 only when not already suspended or suspending. A failure is
			// logged, and the attendee feed is still updated below.
			if (!suspended && !suspending) {
				try {
					serialThread.invokeAndWait(new Runnable() {

						public void run() {

							updateState(12, null);
						}
					});
				} catch (Throwable t) {
					Debug.exception(this, "setContentVisible", t, false);
				}
			}
		}

		if (AttendeeService.isCapturingData()) {
			attendeeServer.setFeedVisible(isVisible);
		}
	}

	/**
	 * Specifies the associated module.
	 * 
	 * @param module
	 *            the module
	 */
	void setModule(VideoModule module) {
		// Moves modListener from the previous module to the new one. A null module only detaches
		// it.
		if (this.module != null) {
			this.module.removeModuleUIStatusListener(modListener);
		}
		this.module = module;
		if (module != null) {
			module.addModuleUIStatusListener(modListener);
		}
	}

	/**
	 * Sets whether the component is muted.
	 * 
	 * @param muted
	 *            true if muted
	 */
	public void setMuted(boolean muted) {

		mute = muted;
	}

	/**
	 * Specifies whether the video window should be preferred to automatically
	 * close.
	 * 
	 * @param prefix
	 *            module prefix
	 * @param preferences
	 *            preference store
	 * @param automatic
	 *            preference
	 */
	static void setPreferredCloseAutomatically(String prefix,
			Preferences preferences, boolean automatic) {
		// These keys must match the ones the getPreferred methods read. setVideoQuality reads the
		// frame rate back with module.getPrefix().
		preferences.setSetting(prefix + ".autoHide", automatic);
	}

	/**
	 * Specifies a disconnect on close preference.
	 * 
	 * @param prefix
	 *            module prefix
	 * @param preferences
	 *            preference store
	 * @param disconnect
	 *            preference
	 */
	static void setPreferredDisconnectOnClose(String prefix,
			Preferences preferences, boolean disconnect) {

		preferences.setSetting(prefix + ".disconnectOnClose", disconnect);
	}

	/**
	 * Specifies the preferred maximum frame rate.
	 * 
	 * @param prefix
	 *            module prefix
	 * @param preferences
	 *            preference store
	 * @param rate
	 *            preferred rate
	 */
	static void setPreferredMaxFrameRate(String prefix,
			Preferences preferences, int rate) {
		preferences.setSetting(prefix + ".defaultMaxFrameRate", rate);
	}

	/**
	 * Specifies whether the video window should be preferred to automatically
	 * open.
	 * 
	 * @param prefix
	 *            module prefix
	 * @param preferences
	 *            preference store
	 * @param automatic
	 *            preference
	 */
	static void setPreferredOpenAutomatically(String prefix,
			Preferences preferences, boolean automatic) {
		preferences.setSetting(prefix + ".autoShow", automatic);
	}

	/**
	 * Specifies a preference for whether the frame rate is shown.
	 * 
	 * @param prefix
	 *            module prefix
	 * @param preferences
	 *            preference store
	 * @param show
	 *            preference
	 */
	static void setPreferredShowFrameRate(String prefix,
			Preferences preferences, boolean show) {
		preferences.setSetting(prefix + ".defaultShowFrameRate", show);
	}

	/**
	 * This method handles the setting of state after a state transition occurs
	 * and it adjusts the buttons to match the new state.
	 * 
	 * @param newState
	 *            the new state
	 */
	private void setState(int newState) {

        // The button updates below are only queued here. They run later on the Swing thread, after
        // stateLock is released.
        Debug.lockEnter(this, "setState", "stateLock", stateLock);
		synchronized (stateLock) {
			stateMessage(getStateName(state) + " -> " + getStateName(newState));

			// The state is stored before any validation. An unknown value stays in effect and is
			// only logged by the default branch.
			state = newState;

			// 11 is ST_PREVIEWING
			if (state == 11) {
				mainView.viewPane.setWatermarkText(i18n
						.getString("VideoBean.previewingWatermark"));
			} else {
				mainView.viewPane.setWatermarkText(null);
			}

			switch (state) {
			case 4: // ST_DISCONNECTED
				setButtonState("ST_DISCONNECTED", this.advancedBtn, false);
				setButtonState("ST_DISCONNECTED", this.deviceBtn, false);
				setButtonState("ST_DISCONNECTED", this.snapshotBtn, false);
				setButtonState("ST_DISCONNECTED", this.transmitBtn, false,
						false, this.TransmitLabel);
				setButtonState("ST_DISCONNECTED", this.previewBtn, false,
						false, this.PreviewLabel);
				break;
			case 15: // ST_WATCHING
				setButtonState("ST_WATCHING", this.advancedBtn, canAcquireVideo() &&
                        !playingRecording);
				setButtonState("ST_WATCHING", this.deviceBtn, canAcquireVideo() &&
                        !playingRecording);

				// With no snapshot API, the snapshot button keeps whatever enabled state it had.
				if (snapshotAPI != null) {
					setButtonState("ST_WATCHING", this.snapshotBtn,
							this.snapshotAPI.isAccessible(8));
				}

				// While watching, transmit also requires a floor that is not full. In ST_CONNECTED
				// the floor check is replaced by awaitingFloorRelease.
				setButtonState("ST_WATCHING", this.transmitBtn, filmingAllowed &&
                        !playingRecording && canAcquireVideo() && !floorIsFull(),
                        false, this.TransmitLabel);
				setButtonState("ST_WATCHING", this.previewBtn, !playingRecording &&
                        canAcquireVideo(), false, this.PreviewLabel);
				break;
			case 5: // ST_EXCHANGING
				setButtonState("ST_EXCHANGING", this.advancedBtn, false);
				setButtonState("ST_EXCHANGING", this.deviceBtn, false);

				if (snapshotAPI != null) {
					setButtonState("ST_EXCHANGING", this.snapshotBtn,
							this.snapshotAPI
									.isAccessible(8));
				}

				setButtonState("ST_EXCHANGING", this.transmitBtn, !playingRecording &&
                        canAcquireVideo(), true, this.TransmitLabel);
				setButtonState("ST_EXCHANGING", this.previewBtn, !playingRecording &&
                        canAcquireVideo() && !previewForPropsDlg, false,
						this.PreviewLabel);
				break;
			case 11: // ST_PREVIEWING
				setButtonState("ST_PREVIEWING", this.advancedBtn, false);
				setButtonState("ST_PREVIEWING", this.deviceBtn, false);

				if (snapshotAPI != null) {
					setButtonState("ST_PREVIEWING", this.snapshotBtn,
							this.snapshotAPI
									.isAccessible(8));
				}

                setButtonState("ST_PREVIEWING", this.transmitBtn,
                        !previewForPropsDlg && filmingAllowed &&
                        canAcquireVideo() && !awaitingFloorRelease &&
                        !playingRecording && !floorIsFull(), false,
						this.TransmitLabel);
				setButtonState("ST_PREVIEWING", this.previewBtn, !playingRecording &&
                        canAcquireVideo() && !previewForPropsDlg,
						!previewForPropsDlg, this.PreviewLabel);
				break;
			case 7: // ST_PREVIEW_AWAITING_CAMERA
				// The preview button is disabled, shown selected unless
				// previewing for the properties dialog.
				setButtonState("ST_PREVIEW_AWAITING_CAMERA",
						this.advancedBtn, false);
				setButtonState("ST_PREVIEW_AWAITING_CAMERA",
						this.deviceBtn, false);
				setButtonState("ST_PREVIEW_AWAITING_CAMERA",
						this.snapshotBtn, false);
				setButtonState("ST_PREVIEW_AWAITING_CAMERA",
						this.transmitBtn, false, false, this.TransmitLabel);
				setButtonState("ST_PREVIEW_AWAITING_CAMERA",
						this.previewBtn, false, !previewForPropsDlg,
						this.StartLabel);
				break;
			case 8: // ST_PREVIEW_AWAITING_FLOOR
				setButtonState("ST_PREVIEW_AWAITING_FLOOR",
						this.advancedBtn, false);
				setButtonState("ST_PREVIEW_AWAITING_FLOOR",
						this.deviceBtn, false);
				setButtonState("ST_PREVIEW_AWAITING_FLOOR",
						this.snapshotBtn, false);
				setButtonState("ST_PREVIEW_AWAITING_FLOOR",
						this.transmitBtn, false, true, this.GetFlrLabel);
				setButtonState("ST_PREVIEW_AWAITING_FLOOR",
						this.previewBtn, false, false, this.PreviewLabel);
				break;
			case 9: // ST_PREVIEW_RELEASING_CAMERA
				setButtonState("ST_PREVIEW_RELEASING_CAMERA",
						this.advancedBtn, false);
				setButtonState("ST_PREVIEW_RELEASING_CAMERA",
						this.deviceBtn, false);
				setButtonState("ST_PREVIEW_RELEASING_CAMERA",
						this.snapshotBtn, false);
				setButtonState("ST_PREVIEW_RELEASING_CAMERA",
						this.transmitBtn, false, false, this.TransmitLabel);
				setButtonState("ST_PREVIEW_RELEASING_CAMERA",
						this.previewBtn, false, false, this.StopLabel);
				break;
			case 10: // ST_PREVIEW_RELEASING_FLOOR
				setButtonState("ST_PREVIEW_RELEASING_FLOOR",
						this.advancedBtn, false);
				setButtonState("ST_PREVIEW_RELEASING_FLOOR",
						this.deviceBtn, false);
				setButtonState("ST_PREVIEW_RELEASING_FLOOR",
						this.snapshotBtn, false);
				setButtonState("ST_PREVIEW_RELEASING_FLOOR",
						this.transmitBtn, false, false, this.RelFlrLabel);
				setButtonState("ST_PREVIEW_RELEASING_FLOOR",
						this.previewBtn, false, false, this.PreviewLabel);
				break;
			case 1: // ST_AWAITING_CAMERA
				// THE FILM/STOP BUTTON IS DISABLED AS IF IT WAS ALREADY
				// PRESSED.
				setButtonState("ST_AWAITING_CAMERA", this.advancedBtn,
						false);
				setButtonState("ST_AWAITING_CAMERA", this.deviceBtn,
						false);
				setButtonState("ST_AWAITING_CAMERA", this.snapshotBtn,
						false);
				setButtonState("ST_AWAITING_CAMERA", this.transmitBtn,
						false, true, this.StartLabel);
				setButtonState("ST_AWAITING_CAMERA", this.previewBtn,
						false, false, this.PreviewLabel);
				break;
			case 2: // ST_AWAITING_FLOOR
				// THE TRANSMIT BUTTON IS DISABLED AS IF IT WAS ALREADY
				// PRESSED.
				setButtonState("ST_AWAITING_FLOOR", this.advancedBtn,
						false);
				setButtonState("ST_AWAITING_FLOOR", this.deviceBtn,
						false);
				setButtonState("ST_AWAITING_FLOOR", this.snapshotBtn,
						false);
				setButtonState("ST_AWAITING_FLOOR", this.transmitBtn,
						false, true, this.GetFlrLabel);
				setButtonState("ST_AWAITING_FLOOR", this.previewBtn,
						false, false, this.PreviewLabel);
				break;
			case 6: // ST_FILMING
				setButtonState("ST_FILMING", this.advancedBtn, false);
				setButtonState("ST_FILMING", this.deviceBtn, false);

				if (snapshotAPI != null) {
					setButtonState("ST_FILMING", this.snapshotBtn, snapshotAPI
							.isAccessible(8));
				}

				setButtonState("ST_FILMING", this.transmitBtn, !playingRecording &&
                        canAcquireVideo(), true, this.TransmitLabel);
				setButtonState("ST_FILMING", this.previewBtn, !playingRecording &&
                        canAcquireVideo() && !previewForPropsDlg, false,
						this.PreviewLabel);
				break;
			case 13: // ST_RELEASING_FLOOR
				setButtonState("ST_RELEASING_FLOOR", this.advancedBtn,
						false);
				setButtonState("ST_RELEASING_FLOOR", this.deviceBtn,
						false);
				setButtonState("ST_RELEASING_FLOOR", this.snapshotBtn,
						false);
				setButtonState("ST_RELEASING_FLOOR", this.transmitBtn,
						false, false, this.RelFlrLabel);
				setButtonState("ST_RELEASING_FLOOR", this.previewBtn,
						false, false, this.PreviewLabel);
				break;
			case 12: // ST_RELEASING_CAMERA
				// THE FILM/STOP BUTTON IS DISABLED AS IF IT WAS NOT PRESSED.
				setButtonState("ST_RELEASING_CAMERA", this.advancedBtn,
						false);
				setButtonState("ST_RELEASING_CAMERA", this.deviceBtn,
						false);
				setButtonState("ST_RELEASING_CAMERA", this.snapshotBtn,
						false);
				setButtonState("ST_RELEASING_CAMERA", this.transmitBtn,
						false, false, this.StopLabel);
				setButtonState("ST_RELEASING_CAMERA", this.previewBtn,
						false, false, this.PreviewLabel);
				break;
			case 3: // ST_CONNECTED
				setButtonState("ST_CONNECTED", this.advancedBtn, canAcquireVideo() &&
                        !playingRecording);
				setButtonState("ST_CONNECTED", this.deviceBtn, canAcquireVideo() &&
                        !playingRecording);
				setButtonState("ST_CONNECTED", this.snapshotBtn, false);
				// Unlike ST_WATCHING, the floor fullness is not checked here.
				setButtonState("ST_CONNECTED", this.transmitBtn, filmingAllowed &&
                        canAcquireVideo() && !awaitingFloorRelease &&
                        !playingRecording, false, this.TransmitLabel);
				setButtonState("ST_CONNECTED", this.previewBtn, !playingRecording &&
                        canAcquireVideo(), false, this.PreviewLabel);
				break;
			case 14: // ST_SUSPENDED
				// Turn off all the buttons.
				setButtonState("ST_SUSPENDED", this.advancedBtn, false);
				setButtonState("ST_SUSPENDED", this.deviceBtn, false);
				setButtonState("ST_SUSPENDED", this.snapshotBtn, false);
				setButtonState("ST_SUSPENDED", this.transmitBtn, false,
						false, this.TransmitLabel);
				setButtonState("ST_SUSPENDED", this.previewBtn, false,
						false, this.PreviewLabel);
				break;
			// No buttons change for an unknown state.
			default: {
				String msg = "No code for state " + state;
				Debug.exception(this, "setState", new RuntimeException(msg),
						false);
				break;
			}
			}
		}

		// Logged after the synchronized block, so lockEnter and lockLeave enclose the whole
		// critical section.
		Debug.lockLeave(this, "setState", "stateLock", stateLock);
	}

	/**
	 * Changes the quality of the outbound feed
	 * 
	 * @param q
	 *            the quality
	 */
	private void setVideoQuality(final int q) {

		// The valid range 0 to 5 matches the length of auxQualityItem. An out-of-range value is
		// logged and ignored.
		if (q < 0 || q >= 6) {
			Debug.exception(this, "setVideoQuality",
					new IllegalArgumentException("Invalid quality: " + q), true);
			return;
		}

        // The new value is stored before any asynchronous reopen. A second call with the same
        // quality during a reopen returns here.
        if (q == videoQuality) {
            return;
        }

        videoQuality = q;

        if (qualityCombo.getSelectedIndex() != q) {
            qualityCombo.setSelectedIndex(q);
        }

        if (!auxQualityItem[q].isSelected()) {
            auxQualityItem[q].setSelected(true);
        }

        // The frame counters restart for each new quality setting.
        frameInCnt = frameOutCnt = 0;

        //
        // If the capture resolution has changed, the camera has to be
        // closed and re-opened with the new resolution.
        //
        final int newCaptureRes = (q < 4) ? 1 : 2;
        // Example: going from quality 3 to 5 while the camera is open changes the resolution from
        // 1 to 2, so the camera is reopened. Going from 0 to 3 only sets the quality on the
        // filmers.
        if (cameraIsOpen && (newCaptureRes != captureRes)) {
            // The controls stay disabled until the reopen finishes, so a second resolution change
            // cannot overlap this one.
            qualityCombo.setEnabled(false);
            qualityMenu.setEnabled(false);
            serialThread.invokeLater(new Runnable() {

                public void run() {

                    Debug.lockEnter(this, "setVideoQuality", "stateLock",
                            VideoBean.this.stateLock);
                    // The close/reopen is held under stateLock so no state transition sees the
                    // camera half reopened.
                    synchronized (stateLock) {
                        try {
                            videoSupport.close();
                            cameraIsOpen = false;

                            //
                            // If the camera is disconnected on close, it is
                            // disconnected and connected again as well.
                            //
                            if (disconnectOnClose()) {
                                videoSupport.disconnect();
                                cameraIsConnected = false;
                                videoSupport.connect(currentCameraHandle);
                                cameraIsConnected = true;
                            }

                            // The frame rate preference is read again, so a changed preference
                            // takes effect on reopen.
                            maxFrameRate = getPreferredMaxFrameRate(
                                    module.getPrefix(),
                                    module.getPreferences());

                            captureRes = newCaptureRes;

                            videoSupport.open(VideoFrame.getWidth(captureRes),
                                    VideoFrame.getHeight(captureRes),
                                    maxFrameRate);

                            cameraIsOpen = true;
                        } catch (Throwable t) {
                            // On failure the state machine gets event 17. The transmit hotkey is
                            // ignored while the modal error dialog is up.
                            updateState(17, null);
                            ignoreTransmitHotkey = true;
                            ModalDialog.showMessageDialog(beanBox,
                                    i18n.getString(
                                            "VideoBean.cannotConnectMsg",
                                            currentCameraName, t.toString()),
                                    i18n.getString("VideoBean.videoErrorTitle"),
                                    0);
							ignoreTransmitHotkey = false;
						}
						// Runs even after a failed reopen, so the filmers and the sent maximum
						// always follow the chosen quality.
						for (int i = 0; i < filmersInf.length; i++) {
							filmersInf[i].videoFrame.setQuality(q);
						}
						sendMaximumQuality();
						// The controls are re-enabled on the Swing thread, whether or not the
						// reopen succeeded.
						Debug.swingInvokeLater(new Runnable() {
							public void run() {
                                qualityMenu.setEnabled(true);
                                qualityCombo.setEnabled(true);
                                updateAuxConToolTips();
                            }
                        });
                    }
                    Debug.lockLeave(this, "setVideoQuality", "stateLock", stateLock);
                }
            });
            // The asynchronous branch already applied the quality. Returning prevents it from
            // being applied twice.
            return;
        }

        for (int i = 0; i < filmersInf.length; i++) {
            filmersInf[i].videoFrame.setQuality(q);
        }
        sendMaximumQuality();
    }

	/**
	 * Called to have the auxiliary content display either displayed or hidden,
	 * depending on the 'showAux' parameter value. Triggers the update in swing's
	 * event dispatch thread, thus can safely be called from any thread.
	 *
	 * @param showAux <code>true</code> to display the video filmer panels in
	 *          auxiliary content, <code>false</code> otherwise.
	 */
	final void showAuxContent(final boolean showAux)
	{
		// The state is compared before any thread hop, so repeated calls do not add the panel,
		// listener or key bindings twice. The requeued call checks again on the event thread.
		if (showAux == showingAuxContent)
			return;

		if (!SwingUtilities.isEventDispatchThread())
		{
			Debug.swingInvokeLater(new Runnable()
			{
				public void run()
				{
					showAuxContent(showAux);
				}
			});
			return;
		}

		if (showAux)
		{
			module.getAuxAPI().setAuxiliaryContent(module, primaryPanel);
			auxSelector.setSelected(true);
			primaryPanel.addMouseListener(auxMouseListener);
            // The bindings are active while focus is anywhere inside the panel, so Page Up and
            // Page Down rotate the views only while it is shown.
            primaryPanel.registerKeyboardAction(pageDownAction, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            primaryPanel.registerKeyboardAction(pageUpAction, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		}
		else
		{
			// The listener and key bindings are undone before the panel leaves the auxiliary
			// content, mirroring the order they were added in.
			primaryPanel.removeMouseListener(auxMouseListener);
            primaryPanel.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
            primaryPanel.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
            module.getAuxAPI().removeAuxiliaryContent(module,
					primaryPanel);
			auxSelector.setSelected(false);
		}
		// The flag must be updated before the tooltip refresh, which reads it.
		showingAuxContent = showAux;
		updateAuxConToolTips();
	}

	/**
	 * Called to arrange the video controls to be embedded in the auxiliary
	 * content panel.
	 */
	final void showInAuxCon()
	{
		if (primaryPanel.getParent() == beanBox)
			beanBox.remove(primaryPanel);

		// The "more" button is left out while the controls are in the auxiliary panel and is put
		// back by showInBean().
		if (iconBtnsCore.isAncestorOf(moreDlgBtn))
			iconBtnsCore.remove(moreDlgBtn);

		usingAuxCon = true;
		layoutWindow();
		updateAuxConToolTips();
	}

	/**
	 * Called to arrange the video controls to be displayed in the window of
	 * the bean.
	 */
	final void showInBean()
	{
		// The panel goes in at index 0 so it stays ahead of anything else in the bean box.
		if (primaryPanel.getParent() != beanBox)
			beanBox.add(primaryPanel, 0);

		if (!iconBtnsCore.isAncestorOf(moreDlgBtn))
			iconBtnsCore.add(moreDlgBtn);

		usingAuxCon = false;
		layoutWindow();
	}

	/**
	 * Provides the dialog in which the number of video participants is set
	 */
	public void showMaxFilmersDialog()
	{
		MultilineLabel blurb = new MultilineLabel(i18n.getString("VideoBean.maxFilmersMsg"));

		JSlider slider = new JSlider(1, maxFilmersLimit, maxFilmers);
		// Major ticks are spaced so the slider shows at most about nine of them. With the limit of
		// 6, (5 / 8) + 1 gives 1, so every value is labelled; a limit of 20 would give (19 / 8) +
		// 1 = 3.
		slider.setMajorTickSpacing(((maxFilmersLimit-1) / 8) + 1);
		slider.setMinorTickSpacing(1);
		slider.setPaintLabels(true);
		slider.setPaintTicks(true);
		slider.setPaintTrack(true);
		slider.setSnapToTicks(true);

		Component parent = getAppFrame();
		String title = i18n.getString("VideoBean.maxFilmersTitle");
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(blurb, BorderLayout.NORTH);
		content.add(slider, BorderLayout.CENTER);

		EasyDialog d = new EasyDialog(parent, title);
		d.setContent(content);
		d.addActionButton(d.makeButton(1), true);
		d.addCancelButton(d.makeButton(0));
		d.setInitialFocus(slider);
		d.show();

		// Nothing is stored on cancel. The property is set only when the value actually changes,
		// so unchanged confirmations raise no update.
		if (!d.wasCanceled())
		{
			int newMaxFilmers = slider.getValue();

			if (maxFilmers != newMaxFilmers)
			{
				maxFilmers = newMaxFilmers;
				clients.setProperty("videoMaxTalkers", new Integer(maxFilmers));
			}
		}
	}

	/**
	 * Called to instruct the module to open the video preview.
	 */
	public void startPreview()
	{
		previewForPropsDlg = true;
		updateState(9, null);
	}

	/**
	 * Starts the watchdog timer if it is not already scheduled and the delay
	 * passed is greater than zero; otherwise, does nothing.
	 *
	 * @param delay The timer delay, in ms
	 */
	private void startWatchdog(int delay)
	{
		// A delay of zero or less does nothing. An already scheduled timer keeps its earlier
		// deadline rather than being rescheduled.
		if (delay > 0 && !watchdogTimer.isScheduled())
		{
			watchdogTimer.scheduleIn(delay);
			stateMessage("Watchdog timer set at " + delay);
		}
	}

	/**
	 * Logs a numbered state message when state debugging is on.
	 *
	 * @return the number given to the message, or 0 if it was not logged
	 */
	final int stateMessage(String msg)
	{
		// This local shadows the field. Numbering starts at 1, so a return of 0 always means
		// nothing was logged.
		int msgNumber = 0;

		if (VideoDebug.STATE.show())
		{
			StringBuffer string = new StringBuffer();

			msgNumber = this.msgNumber++;
			string.append(msgNumber).append(": ").append(msg);
			Debug.message(string.toString());
		}
		return msgNumber;
	}

	/**
	 * Called to instruct the module to close the video preview
	 */
	public void stopPreview()
	{
		updateState(10, null);
	}

	/**
	 * Toggles the transmit button state. Needs to be performed on the swing event
	 * thread, thus is deferred if not already there.
	 */
	void toggleTransmit()
	{
		// The click is always deferred, even when called on the event thread, so it runs after the
		// current event.
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				// The hotkey flag and the button's enabled state are checked when the task runs,
				// not when it is queued.
				if (!ignoreTransmitHotkey && transmitBtn != null && transmitBtn.isEnabled())
				{
					transmitBtn.doClick();

					// This keeps the auxiliary selector in step with the transmit button while the
					// auxiliary content is showing.
					if (module.getAuxAPI() != null && module.getAuxAPI().isAuxiliaryShowing())
						auxSelector.setSelected(transmitBtn.isSelected());
				}
			}
		});
	}

	/**
	 * Updates the tooltips for the controls in the auxiliary content panel,
	 * depending on state.
	 */
	private void updateAuxConToolTips()
	{
		// Tooltips change only while the controls live in the auxiliary content panel.
		if (!usingAuxCon)
			return;

		if (showingAuxContent)
		{
			// Hide video AuxCon panel tip.
			if (cameraIsOpen)
			{
				if (transmitBtn.isSelected())
					auxSelector.setToolTipText(i18n.getString("VideoBean.auxSelectorShownXmitTip"));
				else
					auxSelector.setToolTipText(i18n.getString("VideoBean.auxSelectorShownPreviewTip"));
			}
			else
			{
				auxSelector.setToolTipText(i18n.getString("VideoBean.auxSelectorShownTip"));
			}
		}
		else
		{
			// Show video AuxCon panel tip.
			auxSelector.setToolTipText(i18n.getString("VideoBean.auxSelectorHiddenTip"));
		}
	}

	/**
	 * Updates the module description indicator
	 * to show filmer status
	 */
	private void updateFilmerDesc()
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			Debug.swingInvokeLater(new Runnable()
			{
				public void run()
				{
					updateFilmerDesc();
				}
			});
			return;
		}

		ClientInfo ci;
		int filmerCnt = 0;
		String filmerDesc;
		String firstFilmerName = null;

		// Every slot of filmersInf must hold an object before this runs, since each one is
		// dereferenced. An address of -32767 marks an empty slot, and the local user's own slot is
		// left out of the count.
		for (int i = 0; i < filmersInf.length; i++)
		{
			if ( (filmersInf[i].filmerAddr != -32767)
					&& (filmersInf[i].filmerAddr != myAddr))
			{
				ci = clients.get(filmersInf[i].filmerAddr);

				// Filmers the client list no longer knows are skipped, so they are neither named
				// nor counted.
				if (ci != null)
				{
					// Only the first filmer found is named; any further ones switch the text to
					// the multiple-filmers message.
					if (filmerCnt < 1)
						firstFilmerName = ci.getDisplayName();

					filmerCnt++;
				}
			}
		}

		if (filmerCnt < 1)
		{
			filmerDesc = null;
		}
		else if (filmerCnt == 1)
		{
			filmerDesc = firstFilmerName;
		}
		else
		{
			filmerDesc = i18n.getString("VideoBean.multipleFilmersDesc");
		}

		// With no remote filmers, the annotation is cleared by passing null.
		module.getApplication().setModuleDisplayAnnotation(module,
				filmerDesc == null ? null : "- " + filmerDesc);

		if (attendeeServer != null)
		{
			// A null or empty description leaves the plain "Video" title.
			if (filmerDesc != null && filmerDesc.length() > 0)
				attendeeServer.setTitle("Video - " + filmerDesc);
			else
				attendeeServer.setTitle("Video");
		}
	}

    
    //-------------------------------------------------------------------------
    // State Machine
    //-------------------------------------------------------------------------
    
    /**
     * Runs the state machine for the given event, logging it in the event
     * history.
     *
     * @param   eventCode  the event to handle
     * @param   eventData  data of the event, if any
     */
    private void updateState(int eventCode, Object eventData) {
        // lockEnter and lockLeave bracket the synchronized block for lock tracing.
        Debug.lockEnter(this, "updateState", "stateLock", stateLock);
        synchronized (stateLock) {
            String operation = "Got " + getEventName(eventCode) + " in " + getStateName(state);
            stateMessage(operation);
            // Circular history of the last 100 events. The 250th event, at count 249, goes to
            // index 49 and overwrites the 150th.
            int histIdx = eventHistCnt++ % 100;
            eventHistEvents[histIdx] = eventCode;
            eventHistStates[histIdx] = state;
            eventHistTimes[histIdx] = Platform.currentTimeMillis();
            // The label lets a case choose whether to run the shared code after its inner switch.
            // In event 12 a plain break runs the suspend tail and break events skips it. In event
            // 13 a plain break runs the stop-camera tail.
            events: switch (eventCode) {
                case 1:
                    // Channel disconnected
                    if (connected) {
                        // The receive queue is aborted before it is dropped. A new one is built on
                        // the next connect.
                        recvQ.abort();
                        recvQ = null;
                        // -32767 is the same value used for empty filmer and view addresses.
                        myAddr = -32767;
                        connected = false;
                        awaitingFloorRelease = false;
                        filmingAllowed = false;
                        haveTheFloor = false;
                        clearAllFilmers();
                        // States 1, 7, 9, 12 and 14 are left as they are; each is ended by a later
                        // camera, watchdog or resume event.
                        switch (state) {
                            case 1:
                            case 7:
                            case 9:
                            case 12:
                            case 14:
                                break;
                            case 2:
                            case 13:
                                quenchWatchdog();
                                setState(4);
                                break;
                            case 3:
                            case 15:
                                setState(4);
                                break;
                            case 4: {
                                String diagnostic = "Channel already disconnected in state " + getStateName(state);
                                // Unexpected event and state pairs are logged with the event
                                // history but never thrown, and the state is left unchanged.
                                Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                        formatEventHistory());
                                break;
                            }
                            case 5:
                            case 6:
                                setState(12);
                                releaseCamera();
                                break;
                            case 8:
                            case 10:
                                quenchWatchdog();
                                setState(9);
                                releaseCamera();
                                break;
                            case 11:
                                setState(9);
                                releaseCamera();
                                break;
                            default:
                                Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                        formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 2:
                    // Channel connected
                    if (!connected) {
                        try {
                            recvQ = new ReceiveQueue();
                            recvQ.addReceiveListener(this);
                        } catch (Throwable t) {
                            // If the receive queue cannot be built, the event is logged and
                            // dropped. connected stays false, so a later connect event tries
                            // again.
                            Debug.exception(this, "updateState", t, false);
                            recvQ = null;
                            break;
                        }
                        myAddr = clients.getMyAddress();
                        connected = true;
                        // A playback client is recognized by its toString text containing
                        // ".PlaybackClient".
                        playingRecording = getClient() != null
                                && getClient().toString().indexOf(".PlaybackClient") >= 0;
                        if (playingRecording) {
                            // UI changes run on the Swing thread. During playback the quality is
                            // forced, and the more-dialog button is clicked once if showMoreDlg is
                            // set, then disabled.
                            Debug.swingInvokeLater(new Runnable() {
                                public void run() {
                                    setVideoQuality(5);
                                    if (showMoreDlg) {
                                        moreDlgBtn.doClick();
                                    }
                                    moreDlgBtn.setEnabled(false);
                                }
                            });
                        }
                        switch (state) {
                            case 1:
                            case 12:
                            case 14:
                                break;
                            case 2:
                            case 3:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 13:
                            case 15: {
                                String diagnostic = "Channel already connected in state " + getStateName(state);
                                Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                        formatEventHistory());
                                break;
                            }
                            case 4:
                                setState(3);
                                if (suspending) {
                                    // A suspend requested before the channel came up is replayed
                                    // now that state 3 can take it. The nested call reenters
                                    // stateLock, which this thread already holds.
                                    updateState(12, null);
                                }
                                break;
                            default:
                                Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                        formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 3:
                    // Filming allowed
                    filmingAllowed = true;
                    switch (state) {
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 13:
                        case 14:
                            break;
                        case 3:
                        case 11:
                        case 15:
                            refreshButtonState();
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                case 4:
                    // Filming disallowed
                    filmingAllowed = false;
                    switch (state) {
                        case 1:
                        case 2:
                        case 4:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 13:
                        case 14:
                            break;
                        case 3:
                        case 11:
                        case 15:
                            refreshButtonState();
                            break;
                        case 5:
                        case 6:
                            // Losing permission while filming stops the camera.
                            setState(12);
                            releaseCamera();
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                case 5: {
                    // Floor granted to us
                    if (VideoDebug.IGNORE_FLOOR_GRANT.isEnabled()) {
                        stateMessage("Ignoring EV_FLOOR_GRANTED_ME");
                        break;
                    }
                    // A grant that arrives while an earlier floor release is still awaited is
                    // dropped entirely: no filmer is added and the state does not change.
                    if (awaitingFloorRelease) {
                        break;
                    }
                    // The filmer list and haveTheFloor are updated before the state check. They
                    // change even in states where the grant is logged as unexpected.
                    reserveMainView(false);
                    byte[] floorData = (byte[]) eventData;
                    // The third payload byte, when present, is an unsigned filmer index from 0 to
                    // 255. Shorter payloads use index 0.
                    int filmerIdx = floorData.length < 3 ? 0 : floorData[2] & 0xff;
                    addFilmer(myAddr, filmerIdx);
                    haveTheFloor = true;
                    switch (state) {
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 15: {
                            String diagnostic = "Floor granted in state " + getStateName(state);
                            Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                    formatEventHistory());
                            break;
                        }
                        case 2:
                            quenchWatchdog();
                            setState(1);
                            sendBurstByteCnt = 0;
                            sendBurstFrameCnt = 0;
                            setAwaitingVideoDataAck(false);
                            // The camera request is queued to the serializer thread rather than
                            // made while stateLock is held.
                            serialThread.invokeLater(new Runnable() {
                                public void run() {
                                    requestCamera();
                                }
                            });
                            break;
                        case 8:
                            quenchWatchdog();
                            // Goes to 5 when countFilmers(true) is above zero, otherwise to 6. A
                            // later grant to another filmer moves 6 to 5.
                            setState(countFilmers(true) > 0 ? 5 : 6);
                            sendBurstByteCnt = 0;
                            sendBurstFrameCnt = 0;
                            setAwaitingVideoDataAck(false);
                            Debug.swingInvokeLater(auxTipUpdater);
                            break;
                        case 14:
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                }
                case 6: {
                    // Floor granted to another filmer
                    if (playingRecording || isShowAutomatic()) {
                        // wasAutoShown latches: once true it stays true until the window is hidden
                        // on a revoke. It becomes true only when the content was not already
                        // visible, so a window the user opened is not hidden by the automatic
                        // rule.
                        if (!wasAutoShown) {
                            wasAutoShown = !contentVisible;
                        }
                        if (module.getAuxAPI() != null && module.getAuxAPI().isAuxiliaryShowing()) {
                            showAuxContent(true);
                        } else if (wasAutoShown) {
                            // Gives the focus back to the window that had it before the video window was shown
                            final WindowFocusListener focusListener = new WindowFocusListener() {
                                public void windowGainedFocus(WindowEvent we) {
                                    we.getWindow().removeWindowFocusListener(this);
                                    Window prevWindow = we.getOppositeWindow();
                                    if (AttendeeService.isEchoingData()) {
                                        if (prevWindow != null) {
                                            prevWindow.setVisible(true);
                                        } else {
                                            getAppFrame().setVisible(true);
                                        }
                                    }
                                }

                                public void windowLostFocus(WindowEvent we) {
                                }
                            };
                            Debug.swingInvokeLater(new Runnable() {
                                public void run() {
                                    JRootPane rootPane = beanBox.getRootPane();
                                    if (AttendeeService.isEchoingData()) {
                                        // The root pane's parent is taken to be the video window.
                                        // With no root pane yet, no listener is added, but the
                                        // window is still shown.
                                        Window window = rootPane == null ? null : (Window) rootPane.getParent();
                                        if (window != null) {
                                            window.addWindowFocusListener(focusListener);
                                        }
                                    }
                                    module.showVideoWindow(true);
                                }
                            });
                        }
                    }
                    byte[] floorData = (byte[]) eventData;
                    // The filmer address is the first two payload bytes, high byte first: the
                    // signed high byte times 256 plus the unsigned low byte. Bytes 0x01 0x02 give
                    // 258, and 0xFF 0xFE give -256 + 254 = -2. The payload must hold at least two
                    // bytes.
                    short filmerAddr = (short) (256 * floorData[0] + (floorData[1] & 0xff));
                    int filmerIdx = floorData.length < 3 ? 0 : floorData[2] & 0xff;
                    addFilmer(filmerAddr, filmerIdx);
                    // When we are filming and another filmer brings the count to two, that filmer
                    // takes the main view.
                    if (haveTheFloor && countFilmers(false) == 2) {
                        moveFilmerToMainView(filmerAddr, true);
                    }
                    switch (state) {
                        case 1:
                        case 2:
                        case 5:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            refreshButtonState();
                            break;
                        case 3:
                        case 15:
                            setState(15);
                            break;
                        case 4:
                        case 14:
                            break;
                        case 6:
                            setState(5);
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                }
                case 7:
                    // Floor revoked from us
                    if (VideoDebug.IGNORE_FLOOR_REVOKE.isEnabled()) {
                        stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
                        break;
                    }
                    if (haveTheFloor) {
                        haveTheFloor = false;
                        removeFilmer(myAddr);
                        clearStatusIndicators();
                    }
                    if (awaitingFloorRelease) {
                        awaitingFloorRelease = false;
                        refreshButtonState();
                    }
                    switch (state) {
                        case 1:
                        case 3:
                        case 7:
                        case 9:
                        case 11:
                        case 12:
                        case 14:
                        case 15:
                            break;
                        case 2:
                        case 13:
                            quenchWatchdog();
                            // Settles into 4 when disconnected, else 3 when countFilmers(true) is
                            // below one, else 15. The same rule recurs wherever an activity ends.
                            setState(!connected ? 4 : countFilmers(true) < 1 ? 3 : 15);
                            if (suspending) {
                                updateState(12, null);
                            }
                            break;
                        case 4: {
                            String diagnostic = "Floor revoked in state " + getStateName(state);
                            Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                    formatEventHistory());
                            break;
                        }
                        case 5:
                        case 6:
                            setState(12);
                            releaseCamera();
                            break;
                        case 8:
                            quenchWatchdog();
                            setState(9);
                            releaseCamera();
                            break;
                        case 10:
                            quenchWatchdog();
                            // A preview pressed while filming becomes a plain preview once the
                            // revoke arrives, and the main view is reserved for it.
                            setState(11);
                            reserveMainView(true);
                            Debug.swingInvokeLater(auxTipUpdater);
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                case 8: {
                    // Floor revoked from another filmer
                    byte[] floorData = (byte[]) eventData;
                    short filmerAddr = (short) (256 * floorData[0] + (floorData[1] & 0xff));
                    removeFilmer(filmerAddr);
                    ClientInfo ci = clients.get(filmerAddr);
                    if (ci != null) {
                        // A client whose floor is revoked has its videoStatus reset to 0. Clients
                        // not in the list are skipped.
                        ci.setProperty("videoStatus", 0);
                    }
                    // && binds tighter than ||, so during playback the window is always hidden.
                    // Otherwise it is hidden only if all of these hold: it was shown
                    // automatically, the hide preference is set, the state is neither 11 nor 7, no
                    // filmers remain and no other child window is showing.
                    if (playingRecording || wasAutoShown && isHideAutomatic() && state != 11 && state != 7
                            && countFilmers(false) < 1 && !childWindowShowing) {
                        wasAutoShown = false;
                        if (module.getAuxAPI() != null && module.getAuxAPI().isAuxiliaryShowing()) {
                            showAuxContent(false);
                        } else {
                            module.showVideoWindow(false);
                        }
                    }
                    switch (state) {
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 10:
                        case 12:
                        case 13:
                        case 14:
                            break;
                        case 3:
                        case 15:
                            setState(countFilmers(true) > 0 ? 15 : 3);
                            if (suspending) {
                                updateState(12, null);
                            }
                            break;
                        case 7:
                        case 9:
                        case 11:
                            refreshButtonState();
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                }
                case 9:
                    // Preview button pressed
                    switch (state) {
                        case 1:
                        case 2:
                        case 4:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14: {
                            String diagnostic = "Preview button pressed in state " + getStateName(state);
                            Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                    formatEventHistory());
                            break;
                        }
                        case 3:
                        case 15:
                            setState(7);
                            muteForPreview = true;
                            // From the event dispatch thread, the camera request is queued to the
                            // serializer thread. From any other thread it runs right here, under
                            // stateLock.
                            if (SwingUtilities.isEventDispatchThread()) {
                                serialThread.invokeLater(new Runnable() {
                                    public void run() {
                                        requestCamera();
                                    }
                                });
                                break;
                            }
                            requestCamera();
                            break;
                        case 5:
                        case 6:
                            muteForPreview = true;
                            setState(10);
                            // Preview pressed while filming: local mute goes on and the floor is
                            // given up while the camera keeps running.
                            releaseFloor();
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                case 10:
                    // Preview button released
                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 13:
                        case 14:
                        case 15: {
                            String diagnostic = "Preview button released in state " + getStateName(state);
                            Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                    formatEventHistory());
                            break;
                        }
                        case 11:
                            setState(9);
                            releaseCamera();
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                case 11:
                    // Resume
                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 15: {
                            // A resume that arrives while a suspend is still pending only cancels
                            // it, and the state is left as it is.
                            if (suspending) {
                                suspending = false;
                                break;
                            }
                            String diagnostic = "Got RESUME in " + getStateName(state);
                            Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                    formatEventHistory());
                            break;
                        }
                        case 14:
                            // Only state 14 is fully suspended. RESUME is sent only when
                            // connected; otherwise the machine goes straight to state 4.
                            mainView.viewPane.clear();
                            suspended = false;
                            suspending = false;
                            if (connected) {
                                stateMessage("Firing VideoProtocol.RESUME");
                                fireChannelData((byte) 12);
                                setState(countFilmers(true) < 1 ? 3 : 15);
                                break;
                            }
                            setState(4);
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                case 12:
                    // Suspend
                    switch (state) {
                        case 1:
                        case 2:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 13:
                            // In these states a suspend is only recorded. The transitions that
                            // later settle into 3, 15 or 4 see suspending and replay event 12.
                            suspending = true;
                            break events;
                        case 3:
                        case 15: {
                            stateMessage("Firing VideoProtocol.SUSPEND");
                            fireChannelData((byte) 13);
                            break;
                        }
                        case 4:
                            break;
                        case 5:
                        case 6:
                        case 11:
                            // The camera is released first. The video end or frame event that
                            // follows sees suspending and finishes the suspend.
                            suspending = true;
                            releaseCamera();
                            break events;
                        case 14: {
                            String diagnostic = "Got SUSPEND in " + getStateName(state);
                            Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                    formatEventHistory());
                            break events;
                        }
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break events;
                    }
                    // The shared suspend tail, reached only from states 3, 15 and 4. The camera is
                    // closed before it is disconnected. Each flag is cleared only when its call
                    // returns, so a failing close or disconnect leaves that flag set.
                    setState(14);
                    if (cameraIsOpen) {
                        try {
                            videoSupport.close();
                            cameraIsOpen = false;
                        } catch (Throwable t) {
                            Debug.exception(this, "updateState", t, false, formatEventHistory());
                        }
                        Debug.swingInvokeLater(auxTipUpdater);
                    }
                    if (cameraIsConnected) {
                        try {
                            videoSupport.disconnect();
                            cameraIsConnected = false;
                        } catch (Throwable t) {
                            Debug.exception(this, "updateState", t, false, formatEventHistory());
                        }
                    }
                    if (VideoDebug.LOG_STATS.isEnabled()) {
                        VideoFrame.logStatistics();
                    }
                    suspended = true;
                    suspending = false;
                    break;
                case 13:
                    // Watchdog timeout
                    switch (state) {
                        case 1:
                            setState(12);
                            releaseCamera();
                            break events;
                        case 2:
                            setState(13);
                            if (VideoDebug.STALL_FLOOR_REQUEST.isEnabled()) {
                                // With this debug option the request and release go out after 2 *
                                // watchdogPeriod, 10000 ms by default, instead of the release
                                // going out at once.
                                new LightweightTimer(new Runnable() {
                                    public void run() {
                                        stateMessage("Firing stalled VideoProtocol.FLOOR_REQUEST");
                                        fireChannelData((byte) 1);
                                        stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
                                        fireChannelData((byte) 2);
                                    }
                                }).scheduleIn(2 * watchdogPeriod);
                            } else {
                                stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
                                fireChannelData((byte) 2);
                            }
                            awaitFloorRelease();
                            // State 13 is set first; once the release has been sent, the state is
                            // settled by the usual rule.
                            setState(!connected ? 4 : countFilmers(true) < 1 ? 3 : 15);
                            break events;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 11:
                        case 14:
                        case 15: {
                            String diagnostic = "Watchdog timeout in state " + getStateName(state);
                            Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                    formatEventHistory());
                            break events;
                        }
                        case 7:
                            setState(9);
                            releaseCamera();
                            break events;
                        case 8: {
                            setState(13);
                            // A plain break here runs the tail below, which moves to state 9 and
                            // releases the camera.
                            if (VideoDebug.STALL_FLOOR_REQUEST.isEnabled()) {
                                new LightweightTimer(new Runnable() {
                                    public void run() {
                                        stateMessage("Firing stalled VideoProtocol.FLOOR_REQUEST");
                                        fireChannelData((byte) 1);
                                        stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
                                        fireChannelData((byte) 2);
                                    }
                                }).scheduleIn(2 * watchdogPeriod);
                                break;
                            }
                            stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
                            fireChannelData((byte) 2);
                            break;
                        }
                        case 9:
                            setState(!connected ? 4 : countFilmers(true) < 1 ? 3 : 15);
                            muteForPreview = false;
                            if (suspending) {
                                updateState(12, null);
                            }
                            break events;
                        case 10:
                            break;
                        case 12:
                            // On timeout in 12, the floor is released from state 13 instead of
                            // waiting longer for the video end.
                            setState(13);
                            awaitFloorRelease();
                            releaseFloor();
                            break events;
                        case 13:
                            awaitFloorRelease();
                            setState(!connected ? 4 : countFilmers(true) < 1 ? 3 : 15);
                            // Drops our filmer entry if the revoke never came.
                            if (haveTheFloor) {
                                haveTheFloor = false;
                                removeFilmer(myAddr);
                                clearStatusIndicators();
                            }
                            if (suspending) {
                                updateState(12, null);
                            }
                            break events;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break events;
                    }
                    // Reached only from states 8 and 10. The floor wait is dropped, the camera is
                    // released, and our filmer entry is removed if we held the floor.
                    awaitFloorRelease();
                    setState(9);
                    releaseCamera();
                    if (haveTheFloor) {
                        haveTheFloor = false;
                        removeFilmer(myAddr);
                        clearStatusIndicators();
                    }
                    break;
                case 14:
                    // Transmit button pressed
                    switch (state) {
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 13:
                        case 14: {
                            String diagnostic = "Transmit button pressed in state " + getStateName(state);
                            Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                    formatEventHistory());
                            break;
                        }
                        case 3:
                        case 15:
                            setState(2);
                            // From the idle states only the floor is requested. The camera is
                            // requested later, when the grant arrives in state 2.
                            requestFloor();
                            break;
                        case 11:
                            muteForPreview = false;
                            // In preview the camera is already running, so only the floor is
                            // requested and local mute is cleared. The grant then moves 8 to 5 or
                            // 6.
                            setState(8);
                            requestFloor();
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                case 15:
                    // Transmit button released
                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15: {
                            String diagnostic = "Transmit button released in state " + getStateName(state);
                            Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                    formatEventHistory());
                            break;
                        }
                        case 5:
                        case 6:
                            setState(12);
                            releaseCamera();
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                case 16:
                    // Video begin
                    frameOutCnt = 0;
                    switch (state) {
                        case 1:
                            // Frames may be sent only if the floor is still held and no suspend is
                            // pending. Otherwise the new stream is stopped at once.
                            if (haveTheFloor && !suspending) {
                                setState(countFilmers(true) > 0 ? 5 : 6);
                                break;
                            }
                            setState(12);
                            releaseCamera();
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15: {
                            String diagnostic = "Got VIDEO_BEGIN in " + getStateName(state);
                            Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                    formatEventHistory());
                            break;
                        }
                        case 7:
                            // A suspend pending when a preview starts stops the camera instead of
                            // entering preview.
                            if (suspending) {
                                setState(9);
                                releaseCamera();
                                break;
                            }
                            setState(11);
                            reserveMainView(true);
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                case 17:
                    // Video end
                    previewForPropsDlg = false;
                    reserveMainView(false);
                    switch (state) {
                        case 1:
                        case 5:
                        case 6:
                        case 10:
                        case 12:
                            mainView.viewPane.clear();
                            // If the floor is still held, it is released from state 13 before the
                            // machine settles.
                            if (haveTheFloor) {
                                setState(13);
                                releaseFloor();
                                break;
                            }
                            setState(!connected ? 4 : countFilmers(true) < 1 ? 3 : 15);
                            if (suspending) {
                                updateState(12, null);
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 13:
                        case 14:
                        case 15: {
                            String diagnostic = "Got VIDEO_END in " + getStateName(state);
                            Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                    formatEventHistory());
                            break;
                        }
                        case 7:
                        case 9:
                        case 11:
                            mainView.viewPane.clear();
                            setState(!connected ? 4 : countFilmers(true) < 1 ? 3 : 15);
                            muteForPreview = false;
                            if (suspending) {
                                updateState(12, null);
                            }
                            break;
                        case 8:
                            mainView.viewPane.clear();
                            // The camera ended while the floor request was pending, so the request
                            // is released from state 10.
                            setState(10);
                            releaseFloor();
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                case 18:
                    // Video frame
                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 7:
                        case 13:
                        case 14:
                        case 15: {
                            String diagnostic = "Got VIDEO_FRAME in " + getStateName(state);
                            Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                    formatEventHistory());
                            break;
                        }
                        case 5:
                        case 6:
                        case 11: {
                            // A pending suspend stops the camera instead of drawing the frame.
                            if (suspending) {
                                releaseCamera();
                                break;
                            }
                            ViewInf viewInf;
                            if (state == 11) {
                                viewInf = mainView;
                            } else {
                                int viewIdx = getViewIndex(myAddr);
                                // Frames for a filmer with no view are dropped.
                                if (viewIdx < 0) {
                                    break;
                                }
                                viewInf = viewsInf[viewIdx];
                            }
                            int[] frameOut = (int[]) eventData;
                            if (viewInf == mainView) {
                                // Only main-view frames are counted. The count is raised before
                                // the store, so slot 0 is first written at frame 30.
                                frameOutCnt++;
                                frameOutTime[frameOutCnt % frameOutTime.length] = Platform.currentTimeMillis();
                            }
                            int displayRes = captureRes;
                            // Here that means state 11, a preview.
                            if (state != 6 && state != 5) {
                                // Preview only, nothing is encoded
                                encodingOutLen = 0;
                                // Property-dialog previews skip previewPixels and keep captureRes
                                // as the display resolution.
                                if (!previewForPropsDlg) {
                                    displayRes = filmersInf[0].videoFrame.previewPixels(captureRes, frameOut);
                                }
                            } else {
                                FilmerInf filmerInf = filmersInf[getFilmerIndex(myAddr)];
                                filmerInf.videoFrame.putPixels(captureRes, frameOut);
                                try {
                                    // A failed encoding leaves encodingOutLen at zero, meaning no
                                    // outbound data for this frame.
                                    encodingOutLen = filmerInf.videoFrame.getEncoding(encodingOutBuf);
                                } catch (Throwable t) {
                                    encodingOutLen = 0;
                                    Debug.exception(this, "updateState", t, true);
                                }
                                // The displayed frame and its resolution come back from the
                                // encoder's frame.
                                displayRes = filmerInf.videoFrame.getPixels(frameOut);
                            }
                            viewInf.viewPane.newFrame(VideoFrame.getWidth(displayRes),
                                    VideoFrame.getHeight(displayRes), frameOut);
                            if (viewInf == mainView) {
                                // The preference is read on every main-view frame, so a change
                                // shows on the next frame.
                                boolean showFrameRate = getPreferredShowFrameRate(module.getPrefix(),
                                        module.getPreferences());
                                // Three frames are needed so the rate spans at least two
                                // intervals. The text is cleared when the preference is off or
                                // during a property-dialog preview.
                                if (showFrameRate && frameOutCnt >= 3 && !previewForPropsDlg) {
                                    // Frame rate over the frames held in the circular buffer
                                    int sampSize = frameOutTime.length;
                                    // Frames are stored at frameOutCnt % 30 after the increment.
                                    // Until the buffer wraps, the first frame sits in slot 1 and
                                    // slot 0 is unused. The newest frame is always at frameOutCnt
                                    // % 30.
                                    int newest = frameOutCnt % sampSize;
                                    int oldest = 1;
                                    // With 30 or more frames in, the slot after the newest holds
                                    // the frame written 29 frames earlier, giving 29 intervals.
                                    // For example, at count 45 the newest is slot 15 and the
                                    // oldest is slot 16, written at count 16. Before the wrap the
                                    // samples are slots 1 to frameOutCnt, so the sample size drops
                                    // to the count.
                                    if (frameOutCnt >= sampSize) {
                                        oldest = (frameOutCnt + 1) % sampSize;
                                    } else {
                                        sampSize = frameOutCnt;
                                    }
                                    // The rate counts intervals, not frames, over the time span.
                                    // With count 5, slot 1 at 0 ms and slot 5 at 400 ms, this
                                    // gives 1000 * 4 / 400 = 10 fps.
                                    float fps = 1000.0F * (sampSize - 1)
                                            / (frameOutTime[newest] - frameOutTime[oldest]);
                                    // Rounds to one decimal place, so 14.96 fps becomes (int)
                                    // (149.6 + 0.5) / 10.0 = 15.0.
                                    viewInf.viewPane.setText((int) (10.0F * fps + 0.5) / 10.0 + " fps");
                                } else {
                                    viewInf.viewPane.setText(null);
                                }
                            }
                            break;
                        }
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                            break;
                        default:
                            Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                    formatEventHistory());
                            break;
                    }
                    break;
                default: {
                    String diagnostic = "Invalid event index: " + eventCode;
                    Debug.exception(this, "updateState", new IllegalArgumentException(diagnostic), false,
                            formatEventHistory());
                    break;
                }
            }
        }
        Debug.lockLeave(this, "updateState", "stateLock", stateLock);
    }

    
    //-----------------------------------------------------------------------//
    // Windowing methods
    //-----------------------------------------------------------------------//
    
    public void videoDeinit() {
        // Removes the same listener instance that videoInit registered. With no preferences,
        // nothing was registered.
        Preferences prefs = module.getPreferences();
        if (prefs != null) {
            String prefix = module.getPrefix();
            prefs.removeSettingChangeListener(prefix + ".defaultMaxFrameRate", preferenceChangeListener);
        }
    }

    
    /**
     * Registers a listener on the defaultMaxFrameRate setting, kept in a field so videoDeinit can
     * remove it, then lays out the window. Layout failures are logged, not thrown, and they skip
     * the videoSupport.setBean call.
     */
    public void videoInit() {
        preferenceChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                preferenceChange(e);
            }
        };
        Preferences prefs = module.getPreferences();
        if (prefs != null) {
            String prefix = module.getPrefix();
            prefs.addSettingChangeListener(prefix + ".defaultMaxFrameRate", preferenceChangeListener);
        }

        try {
            layoutWindow();
            
            Dialog ourFrame = getDialog();
            if (ourFrame != null) {
                ourFrame.setEnabled(false);
                ourFrame.setEnabled(true);
            }
            
            if (videoSupport != null) {
                videoSupport.setBean(this);
            }
       } catch (Throwable t) {
           Debug.exception(this, "videoInit", t, false);
       }
    }

}
