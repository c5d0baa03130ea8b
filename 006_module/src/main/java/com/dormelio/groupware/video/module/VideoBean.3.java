package com.dormelio.groupware.video.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CPopupMenu;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.PopupGestureHandler;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VideoBean extends ApplicationBean implements ChannelDataListener,
        ChannelListener, ImageAcceptAccessibleListener,
        PropertyChangeListener, ReceiveListener
{
    String currentCameraHandle = null;
    private volatile boolean connected = false;
    private volatile boolean awaitingVideoDataAck = false;
    private Object awaitingVideoDataAckLock = new Object();
    private boolean showMoreDlg = false;
    private int maxFilmers = 1;
    /**
     * 1 is small, 2 medium and 3 large, as used by layoutWindow.
     */
    private int mainViewSize = 1;
    private boolean largeMainViewAllowed = false;
    boolean cameraIsOpen = false;
    boolean cameraIsConnected = false;
    private int sendBurstByteCnt = 0;
    private int sendBurstFrameCnt = 0;
    private JPanel iconBtnsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    private JPanel previewTransmitPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    private JPanel deviceAdvancedPanel = new JPanel(deviceAdvancedLayout);
    private GridBagLayout mainControlsLayout = new GridBagLayout();
    private JPanel mainControlsPanel = new JPanel(mainControlsLayout);
    private GridBagLayout viewsLayout = new GridBagLayout();
    private JPanel viewsPanel = new JPanel(viewsLayout);
    private JButton moreDlgBtn = new JButton();
    private Box primaryPanel = Box.createVerticalBox();
    JButton advancedBtn = new JButton();
    private JMenuItem auxDeviceMenuItem = null;
    private JMenuItem auxAdvancedMenuItem = null;
    private JMenu qualityMenu = null;
    private CCheckBoxMenuItem[] auxQualityItem = new CCheckBoxMenuItem[6];
    private MouseListener auxMouseListener = null;
    private JToggleButton auxSelector = new JToggleButton();
    private JPopupMenu auxPopupMenu = new CPopupMenu();
    private JButton expandViewBtn = new JButton();
    private JButton shrinkViewBtn = new JButton();
    private GridBagLayout secondaryCoreLayout = new GridBagLayout();
    private JPanel secondaryCore = new JPanel(secondaryCoreLayout);
    private JPanel qualityPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 2));
    JCheckBox followMeCheckBox = new JCheckBox();
    private JPanel followMePanel = new JPanel(new BorderLayout());
    private JPanel sigChgPanel = new JPanel();
    private Box secondaryPanel = Box.createVerticalBox();
    private Box beanBox = Box.createVerticalBox();
    private FilmerInf[] filmersInf = new FilmerInf[9];
    ViewInf[] viewsInf = new ViewInf[10];
    ViewInf mainView = null;
    VideoModule module = null;
    /**
     * -32767 is the same no-address value used for empty filmer and view slots.
     */
    private short myAddr = -32767;
    private boolean haveTheFloor = false;
    private boolean mute = false;
    boolean usingAuxCon = false;
    VideoSupport videoSupport = null;
    Object stateLock = new Object();
    SerializerThread serialThread =
            new SerializerThread("Video Access Thread");
    /**
     * These three arrays form the 100-entry ring read by formatEventHistory; their size must stay
     * in step with the 100 used there.
     */
    private int[] eventHistEvents = new int[100];
    private long[] eventHistTimes = new long[100];
    private int[] eventHistStates = new int[100];
    private int eventHistCnt = 0;
    private static final long LOAD_TIME = Platform.currentTimeMillis();

    final I18n i18n = new I18n(this);
    private final ImageIcon LessDlgIcon;
    private final ImageIcon MoreDlgIcon;
    private final ImageIcon AuxHideIcon;
    private final ImageIcon AuxShowIcon;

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
            public void actionPerformed(final ActionEvent ev)
            {
                serialThread.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        final boolean connect;
                        //
                        //  If this device is used to transmit video, stop
                        //  transmitting while the device configuration
                        //  dialog is open.
                        //
                        Debug.lockEnter(this, "actionPerformed", "stateLock",
                                stateLock);
                        synchronized (stateLock) {
                            // Records whether the device was transmitting so it can be restored
                            // after the dialog. stateLock is released before the dialog runs, so
                            // the dialog does not block other users of the lock.
                            connect = cameraIsConnected;
                            if (connect) {
                                try {
                                    videoSupport.disconnect();
                                    cameraIsConnected = false;
                                } catch (Throwable t) {
                                    Debug.exception(this,
                                            "actionPerformed", t, false);
                                }
                            }
                        }
                        Debug.lockLeave(this, "actionPerformed", "stateLock",
                                stateLock);

                        //
                        //  Run the device configuration dialog.
                        //
                        if (videoSupport.configureDevice(getDialog(),
                                showMoreDlg)) {
                            //
                            //  Force auxilliary content to show the new
                            //  configuration.
                            //
                            if (usingAuxCon) {
                                showAuxContent(true);
                            }
                        }

                        //
                        //  If the device was previously connected, turn it
                        //  back on.
                        //
                        if (connect) {
                            Debug.lockEnter(this, "actionPerformed", "stateLock",
                                    stateLock);
                            synchronized (stateLock) {
                                try {
                                    videoSupport.connect();
                                } catch (Throwable t) {
                                    Debug.exception(this, "actionPerformed",
                                            t, false);
                                }
                                // Set even when connect throws, so the flag reflects the earlier
                                // state rather than the outcome.
                                cameraIsConnected = true;
                            }
                            Debug.lockLeave(this, "actionPerformed", "stateLock",
                                    stateLock);
                        }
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


    class ViewInf
    {

        /**
         * -32767 marks a view with no filmer.
         */
        short filmerAddr = -32767;
        VideoDisplayPanel viewPane = null;
        JPanel viewPanel = null;
    }

}
