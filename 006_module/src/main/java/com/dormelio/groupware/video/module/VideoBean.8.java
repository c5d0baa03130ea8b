package com.dormelio.groupware.video.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Video application bean. Channel, floor, camera and button events all pass through updateState,
 * which changes the state only while holding stateLock.
 */
public class VideoBean extends ApplicationBean implements
        ChannelDataListener, 
        ChannelListener, 
        ImageAcceptAccessibleListener, 
        PropertyChangeListener, 
        ReceiveListener {
    
    /** Set while waiting for the floor to be released */
    private volatile boolean awaitingFloorRelease = false;
    
    /** Capture resolution of the camera frames */
    private volatile int captureRes = 1;
    
    /** Set while the channel is connected */
    private volatile boolean connected = false;
    
    /** Set once the video has been suspended */
    private volatile boolean suspended = false;
    
    /** Set while a suspend is pending */
    private volatile boolean suspending = false;
    
    /** Updates the auxiliary tool tip */
    private Runnable auxTipUpdater = null;
    
    /** Sole receptacle of this bean's primary UI component, the video panel */
    private Box beanBox = Box.createVerticalBox();
    
    /** Set while the camera is connected */
    boolean cameraIsConnected = false;
    
    /** Set while the camera is open */
    boolean cameraIsOpen = false;
    
    /** Set while the video content is visible */
    boolean contentVisible = false;
    
    /** Buffer for outgoing video encodings */
    private byte[] encodingOutBuf = null;
    
    /** Bytes of outbound encoding in encodingOutBuf, zero when there is none */
    private int encodingOutLen = 0;
    
    /** Number of events recorded in the circular event history */
    private int eventHistCnt = 0;
    
    /** Circular history of events received by the state machine */
    private int[] eventHistEvents = new int[100];
    
    /** States in which the events of the history were received */
    private int[] eventHistStates = new int[100];
    
    /** Times at which the events of the history were received */
    private long[] eventHistTimes = new long[100];
    
    /** List of filmers */
    private FilmerInf[] filmersInf = new FilmerInf[9];
    
    /** Set if filming is allowed */
    private boolean filmingAllowed = false;
    
    /** Count of frames output, indexes the circular frame time buffer */
    private int frameOutCnt = 0;
    
    /** Times of the latest output frames for computing the frame rate */
    private long[] frameOutTime = new long[30];
    
    /** Set while we have the floor */
    private boolean haveTheFloor = false;
    
    /** The main view of this application */
    ViewInf mainView = null;
    
    /** The module owning this bean */
    VideoModule module = null;
    
    /** Button for the more dialog */
    private JButton moreDlgBtn = new JButton();

    /** Local mute state is on if we're previewing transmissions */
    private boolean muteForPreview = false;
    
    /** Our own client address */
    private short myAddr = -32767;
    
    /** Set if the client we're connected to is a playback client */
    private boolean playingRecording = false;
    
    /** Preferences-based change listener */
    private PropertyChangeListener preferenceChangeListener;
    
    /** Set if preview was initiated from properties dialog */
    private boolean previewForPropsDlg = false;
    
    /** Queue of received data */
    private ReceiveQueue recvQ = null;
    
    /** Bytes sent in the current burst */
    private int sendBurstByteCnt = 0;
    
    /** Frames sent in the current burst */
    private int sendBurstFrameCnt = 0;
    
    /**
     * Camera requests made from the Swing thread or on a floor grant are queued here.
     */
    SerializerThread serialThread = new SerializerThread("Video Access Thread");
    
    /** Set if the more dialog should be shown */
    private boolean showMoreDlg = false;
    
    /** State machine state */
    int state = 4;
    
    /** Used to protect state machine */
    Object stateLock = new Object();
    
    VideoSupport videoSupport = null;
    
    /** List of views */
    ViewInf[] viewsInf = new ViewInf[10];

    /** Set if the video window was shown automatically */
    private boolean wasAutoShown = false;
    
    /** Set if any other child window of the host application is present */
    boolean childWindowShowing = false;
    
    /** Period of the watchdog in milliseconds */
    private int watchdogPeriod = 5000;
    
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
    
    /**
     * Per-filmer receive and codec state. Slots are reused through reset rather than reallocated.
     */
    class FilmerInf {
        /** Earliest time the next frame from this filmer may be shown */
        long earliestShowTime;
        
        /** Latest encoded frame received from this filmer */
        byte[] encodingInBuf;
        
        /** Length of the encoding in encodingInBuf */
        int encodingInLen;
        
        /** Set once an encoding has started */
        boolean encodingStarted;
        
        /** Address of this filmer */
        short filmerAddr;
        
        /** Decodes and encodes this filmer's frames */
        VideoFrame videoFrame;

        FilmerInf() {
            videoFrame = new VideoFrame();
            reset();
        }

        /**
         * Resets all fields to their initialization values
         */
        void reset() {
            earliestShowTime = 0;
            encodingInBuf = null;
            encodingInLen = 0;
            encodingStarted = false;
            // The same value that myAddr holds while disconnected.
            filmerAddr = -32767;
            // The VideoFrame instance is kept and only cleared.
            videoFrame.clear();
        }
    }
    
    /**
     * Wraps a label so that the item displays as its text.
     */
    private static class QualityComboItem {
        private String text = null;

        public QualityComboItem(String s) {
            text = s;
        }

        public String toString() {
            return text;
        }
    }
    
    /**
     * One display slot: the filmer shown and the panel showing it.
     */
    class ViewInf {
        /** Address of the filmer who is on the plot for this view */
        short filmerAddr = -32767;
        
        /** Displays video frames for this view's plot */
        VideoDisplayPanel viewPane = null;

        /** Panel holding the viewPane */
        JPanel viewPanel = null;
    }
}
