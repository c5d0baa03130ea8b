package com.dormelio.groupware.video.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class VideoBean
	extends ApplicationBean
	implements ChannelDataListener, ChannelListener, ImageAcceptAccessibleListener, PropertyChangeListener, ReceiveListener
{
	/**
	 * Messages for i18n.
	 */
	final I18n i18n = new I18n(this);

	/**
	 * When set, the transmit hotkey is ignored by {@link #toggleTransmit()}.
	 */
	volatile boolean ignoreTransmitHotkey = false;

	private volatile int msgNumber = 1;

	/**
	 * The attendee service whose title shows the current filmers.
	 */
	private AttendeeService attendeeServer;

	/**
	 * The listener for mouse events on the auxiliary content panel.
	 */
	private MouseListener auxMouseListener = null;

	/**
	 * The control button used to toggle the auxiliary content display in the
	 * auxiliary content panel.
	 */
	private JToggleButton auxSelector = new JToggleButton();

	/**
	 * The bean's own container; holds {@link #primaryPanel} while the controls
	 * are shown in the bean window.
	 */
	private Box beanBox = Box.createVerticalBox();

	/**
	 * Indicates if the camera is currently open
	 */
	boolean cameraIsOpen = false;

	/**
	 * Contains information about up to 9 remote filmers
	 */
	private FilmerInf[] filmersInf = new FilmerInf[9];

	/**
	 * The front icon buttons panel core.
	 */
	private JPanel iconBtnsCore = new JPanel(iconBtnsLayout);

	/**
	 * The maximum number of remote filmers to display.
	 */
	private int maxFilmers = 1;

	/**
	 * The maximum allowable value for maxFilmers
	 */
	private int maxFilmersLimit = 6;

	/**
	 * Link back to associated module instance.
	 */
	VideoModule module = null;

	/**
	 * The button that opens the "more" dialog.
	 */
	private JButton moreDlgBtn = new JButton();

	/**
	 * Stores local client's user address.
	 */
	private short myAddr = -32767;

	/**
	 * Set when the preview was started through {@link #startPreview()}.
	 */
	private boolean previewForPropsDlg = false;

	/**
	 * Drives the internal visual layout. May be embedded into {@link #beanBox}
	 * or an auxiliary content panel.
	 */
	private Box primaryPanel = Box.createVerticalBox();

	/**
	 * Tracks our current visual setting (Aux/bean).
	 */
	private boolean showingAuxContent = false;

	/**
	 * The button used to toggle transmission on and off.
	 */
	JToggleButton transmitBtn = new JToggleButton();

	/**
	 * True while the controls are shown in the auxiliary content panel.
	 */
	boolean usingAuxCon = false;

	/**
	 * The watchdog timer, scheduled by {@link #startWatchdog(int)}.
	 */
	private LightweightTimer watchdogTimer = null;

	/**
	 * The action for switching to the previous view.
	 */
	ActionListener pageUpAction = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			rotateActiveViews('L');
		}
	};

	/**
	 * The action for switching to the next view.
	 */
	ActionListener pageDownAction = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			rotateActiveViews('R');
		}
	};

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
}
