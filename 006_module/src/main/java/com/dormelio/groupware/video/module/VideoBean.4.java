package com.dormelio.groupware.video.module;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoBlock;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.SerializerThread;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class VideoBean extends ApplicationBean
       implements ChannelDataListener, ChannelListener, ImageAcceptAccessibleListener,
                  PropertyChangeListener, ReceiveListener
{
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

	// ================================================================
	// Fields

	final I18n i18n = new I18n(this);

	private volatile int captureRes = 1;

	// Set while an error dialog is showing.

	volatile boolean ignoreTransmitHotkey = false;

	boolean reservingMainView = false;

	private volatile boolean suspended = false;

	private Runnable auxTipUpdater = null;

	private Box beanBox = Box.createVerticalBox();

	boolean cameraIsConnected = false;
	boolean cameraIsOpen = false;

	String currentCameraHandle = null;
	String currentCameraName = null;

	/**
	 * There are nine filmer slots, one per group of eight data codes from 0x40 to 0x87.
	 */
	private FilmerInf[] filmersInf = new FilmerInf[9];

	JCheckBox followMeCheckBox = new JCheckBox();

	// Pixels of the most recently decoded frame.

	private int[] frameIn = new int[76800];

	private int frameInCnt = 0;
	private long[] frameInTime = new long [30];

	ViewInf mainView = null;

	private int mainViewSize = 1;
	private int maxFilmers = 1;
	private int maxFilmersLimit = 6;

	private int maxFrameRate = 7;

	VideoModule module = null;

	private boolean mute = false;
	private boolean muteForPreview = false;

	// Used to identify this user in incoming messages.

	private short myAddr = -Short.MAX_VALUE;

	private Thread readerThread = null;

	private ReceiveQueue recvQ = null;

	SerializerThread serialThread = new SerializerThread("Video Access Thread");

	// User setting: whether to show the dialog with additional settings.

	private boolean showMoreDlg = false;
	private JSlider sigChgSlider = null;
	private ImageAcceptAPI snapshotAPI = null;
	private JButton snapshotBtn = new JButton();

	int state = 4;

	// Changes to state take place inside locks on this object.

	Object stateLock = new Object();

	VideoSupport videoSupport = null;
	ViewInf[] viewsInf = new ViewInf[10];

	private int watchdogPeriod = 5000;		// set in propertyChange()
	private LightweightTimer watchdogTimer = null;

	// ================================================================
	// Internal classes

	/**
	 * Class used to record state associated with each filmer.
	 */
	class FilmerInf
	{
		long earliestShowTime;
		byte[] encodingInBuf;
		int encodingInLen;
		boolean encodingStarted;
		short filmerAddr;
		VideoFrame videoFrame = new VideoFrame();

		FilmerInf()
		{
			reset();
		}

		void reset()
		{
			earliestShowTime = 0;
			encodingInBuf = null;
			encodingInLen = 0;
			encodingStarted = false;
			// This marks the slot as unassigned. receiveVideoData ignores data for slots holding
			// this value.
			filmerAddr = -Short.MAX_VALUE;

			videoFrame.clear();
		}
	}


	/**
	 * Class used to represent a viewing panel.
	 */
	class ViewInf
	{
		short filmerAddr = -Short.MAX_VALUE;
		VideoDisplayPanel viewPane = null;
		JPanel viewPanel = null;
	}
}
