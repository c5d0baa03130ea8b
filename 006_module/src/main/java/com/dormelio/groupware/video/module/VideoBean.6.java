package com.dormelio.groupware.video.module;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ModuleUIStatusListener;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;
import java.beans.PropertyChangeListener;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JToggleButton;

/**
 * Video bean: drives the camera, preview and transmit buttons from a numbered state machine whose
 * transitions run on serialThread while holding stateLock. Button changes are always deferred to
 * the Swing thread.
 */
public class VideoBean extends ApplicationBean implements ChannelDataListener,
        ChannelListener, ImageAcceptAccessibleListener, PropertyChangeListener,
        ReceiveListener {

    private final String GetFlrLabel;
    private final String PreviewLabel;
    private final String RelFlrLabel;
    private final String StartLabel;
    private final String StopLabel;
    private final String TransmitLabel;
    final I18n i18n = new I18n(this);
    private volatile boolean awaitingFloorRelease = false;
    /**
     * Counts button updates posted to the Swing thread but not yet run. It goes up when an update
     * is posted and down at the end of its Runnable.
     */
    volatile int buttonUpdatesPending = 0;
    /**
     * Capture resolution index. 1 matches qualities 0 to 3 and 2 matches qualities 4 and 5. See
     * setVideoQuality.
     */
    private volatile int captureRes = 1;
    volatile boolean ignoreTransmitHotkey = false;
    private volatile boolean suspended = false;
    private volatile boolean suspending = false;
    JButton advancedBtn = new JButton();
    private AttendeeService attendeeServer;
    /**
     * One menu item per quality level. The length must stay 6 to match the 0 to 5 range checked in
     * setVideoQuality.
     */
    private CCheckBoxMenuItem[] auxQualityItem = new CCheckBoxMenuItem[6];
    private JToggleButton auxSelector = new JToggleButton();
    private Box beanBox = Box.createVerticalBox();
    boolean cameraIsConnected = false;
    boolean cameraIsOpen = false;
    boolean contentVisible = false;
    String currentCameraHandle = null;
    String currentCameraName = null;
    JButton deviceBtn = new JButton();
    /**
     * setVideoQuality dereferences every slot's videoFrame, so all 9 entries must be filled before
     * quality can change.
     */
    private FilmerInf[] filmersInf = new FilmerInf[9];
    private boolean filmingAllowed = false;
    private int frameInCnt = 0;
    private int frameOutCnt = 0;
    private JToggleButton lastToggledBtn = null;
    ViewInf mainView = null;
    private int maxFrameRate = 7;
    VideoModule module = null;
    private ModuleUIStatusListener modListener = null;
    private boolean mute = false;
    private boolean playingRecording = false;
    JToggleButton previewBtn = new JToggleButton();
    private boolean previewForPropsDlg = false;
    private JComboBox qualityCombo = new JComboBox<>();
    private JMenu qualityMenu = null;
    SerializerThread serialThread = new SerializerThread("Video Access Thread");
    private boolean settingButtonState = false;
    private ImageAcceptAPI snapshotAPI = null;
    private JButton snapshotBtn = new JButton();
    /**
     * Starts at 4, the state setState handles as ST_DISCONNECTED.
     */
    int state = 4;
    /**
     * Guards state and the camera close/reopen sequence. Hold it across any change to state.
     */
    Object stateLock = new Object();
    JToggleButton transmitBtn = new JToggleButton();
    /**
     * -1 matches no valid level, so the first valid setVideoQuality call is never skipped as a
     * repeat.
     */
    private int videoQuality = -1;
    VideoSupport videoSupport = null;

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
        buttonUpdatesPending++;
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
				buttonUpdatesPending--;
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
        buttonUpdatesPending++;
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
				buttonUpdatesPending--;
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
}
