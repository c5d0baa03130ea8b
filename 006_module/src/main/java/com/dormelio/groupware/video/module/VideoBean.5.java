package com.dormelio.groupware.video.module;
import com.dormelio.compatibility.CThread;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.gui.CList;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class VideoBean extends ApplicationBean
	implements
		ChannelDataListener,
		ChannelListener,
		ImageAcceptAccessibleListener,
		PropertyChangeListener,
		ReceiveListener
{
	class ViewInf
	{
		/**
		 * -32767 marks an empty view slot.
		 */
		short filmerAddr = -32767;
		JPanel viewPanel = null;
		VideoDisplayPanel viewPane = null;
	}

	private final String DeviceLabel;
	final I18n i18n = new I18n(this);

	private volatile boolean awaitingVideoDataAck = false;
	private volatile int captureRes = 1;
	volatile boolean ignoreTransmitHotkey = false;
	boolean reservingMainView = false;
	private JToggleButton auxSelector = new JToggleButton();
	private Runnable auxTipUpdater = null;
	private Object awaitingVideoDataAckLock = new Object();
	private Box beanBox = Box.createVerticalBox();
	boolean cameraIsConnected = false;
	boolean cameraIsOpen = false;
	private ArrayList changeListeners = new ArrayList();
	String currentCameraHandle = null;
	String currentCameraName = null;
	private byte[] encodingOutBuf = null;
	private int encodingOutLen = 0;
	private FilmerInf filmersInf[] = new FilmerInf[9];
	JCheckBox followMeCheckBox = new JCheckBox();
	ViewInf mainView = null;
	private int mainViewSize = 1;
	private int maxFrameRate = 7;
	VideoModule module = null;
	private short myAddr = -32767;
	private boolean playingRecording = false;
	private Thread readerThread = null;
	private boolean showMoreDlg = false;
	private JSlider sigChgSlider = null;
	Object stateLock = new Object();
	private int videoQuality = -1;
	VideoSupport videoSupport = null;
	ViewInf viewsInf[] = new ViewInf[10];
	private int watchdogPeriod = 5000;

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
		// a double click accepts the selection and closes the dialog
		cameraList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked (MouseEvent me)
			{
				if (me.getClickCount() == 2) {
					Component comp = SwingUtilities.getAncestorOfClass(
						JOptionPane.class,
						cameraList);
					if (comp != null) {
						((JOptionPane)comp).setValue(
							new Integer(JOptionPane.OK_OPTION));
						Container container = ((JOptionPane)comp).getTopLevelAncestor();
						if (container instanceof Dialog && ((Dialog)container)
							.isModal()) {
							((Dialog)container).setVisible(false);
						}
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
}
