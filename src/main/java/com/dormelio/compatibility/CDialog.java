package com.dormelio.compatibility;

import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * CDialog is a dropin replacement for JDialog, the class for creating dialogs
 * in the Swing toolkit.  It adds a number of enhancements:
 * <ul>
 * <li>Modal dialogs hold a reveal lock from ModalDialog while they are being
 *    shown, released shortly after the dialog has been opened or activated.
 * <li>Showing the dialog restores an iconified parent frame first.
 * <li>A parent remapping can be put in effect so that a dialog owned by one
 *    window is shown as a clone owned by another window.
 * </ul>
 */
public class CDialog extends JDialog
{
	/**
	 * The client property name, set on the root pane, that holds the
	 * modified state of the dialog.
	 */
	private static final String WINDOW_MODIFIED_PROP = "windowModified";


	/**
	 * A listener for window events that we want to intercept.
	 */
	private WindowListener wListener = new WindowAdapter()
		{
			public void windowOpened(WindowEvent we)
			{
				// Only modal dialogs hold a reveal lock. Both opening and activation schedule its
				// release, and the scheduler checks the ID again when it runs.
				if (!isModal())
					return;
				if (revealLockID != 0)
					Debug.swingInvokeLater(revealScheduler);
			}

			public void windowActivated(WindowEvent we)
			{
				if (!isModal())
					return;
				if (revealLockID != 0)
					Debug.swingInvokeLater(revealScheduler);
			}
		};


	/**
	 * A runnable object which schedules the reveal lock to be removed, but
	 * only if it hasn't already been removed when the runnable is run.
	 */
	Runnable revealScheduler = new Runnable()
	{
		public void run()
		{
			// Checked again here because the finally block in show() may have released the lock
			// after this runnable was posted; a lock still held is released 500 ms later.
			if (revealLockID != 0)
				revealTimer.scheduleIn(500);
		}
	};


	/**
	 * A timer that releases the reveal lock for the dialog.
	 */
	private LightweightTimer revealTimer = new LightweightTimer(
		(byte) 2,
		new Runnable()
			{
				public void run()
				{
					// Release the lock only once, even if show() already released it.
					int tmp = revealLockID;
					if (tmp != 0)
					{
						revealLockID = 0;
						ModalDialog.releaseRevealLock(tmp);
					}
				}
			}
	);


	/**
	 * Dual static fields specifying both the parent that we want to remap, and
	 * what we want to remap it to.  If this has not been set explicitly, both
	 * of these values will be null.  When a dialog owned by
	 * <code>remapFrom</code> is shown while <code>remapTo</code> is not null,
	 * a clone of the dialog owned by <code>remapTo</code> is shown instead.
	 */
	private static Window remapFrom = null, remapTo = null;


	/**
	 * <code>true</code> if <code>show()</code> has been called for this
	 * dialog, even if it hasn't been made visible.  If this becomes true, then
	 * we know that this dialog's visible state isn't entirely uninitialized.
	 */
	private boolean hasBeenShown = false;


	/**
	 * The reveal lock ID for this dialog, or zero if there is none.  If and
	 * only if the dialog is modal, we will automatically acquire a
	 * ModalDialog.acquireRevealLock() during show() on this dialog.
	 */
	int revealLockID = 0;


	/**
	 * A clone dialog that represents this dialog.  It will be used if a
	 * remapping for parents was active at the time show() was called.  If the
	 * clone does not yet exist, or if the remap is not active, this will be
	 * <code>null</code>.  If this becomes set, we will delegate hide() and
	 * isVisible() to that clone, and the reference is cleared once the clone
	 * has been hidden.
	 */
	CDialog remappedClone = null;


	/**
	 * <code>true</code> if the running Java version is 1.4 or later, which
	 * supports undecorated dialogs.  Otherwise we always return "not
	 * undecorated".
	 */
	private static final boolean HAS_UNDECORATED = Platform.checkJavaVersion("1.4+");


	/**
	 * Set <code>true</code> if and only if getLocation(), and all other methods
	 * that basically come down to calling getLocation() have to be overridden
	 * to work around a location bug in a range of Mac OS X JREs.
	 */
	private static final boolean MAC_GET_LOC_BUG =
		(Platform.getOS() == 202) &&
		Platform.checkJREVersion("1.4.1_01-40+") &&
		(!Platform.checkJREVersion("1.4.2_05-141.4+"));


	/**
	 * The most recent known location.  We only know this if either setLocation
	 * was called already, or getLocationOnScreen() was able to determine it.
	 */
	private Point lastKnownLoc = null;


	/*****************************************************************************
	 * Set the static fields that specify that we want to remap a certain
	 * parent to the specified new window.  If the new window is set to
	 * <code>null</code> (the default), then no remapping will be active.
	 * Otherwise any dialog that is about to be shown as a child of
	 * <code>from</code> will be cloned with <code>to</code> as its parent.
	 * The clone of the original dialog is made visible instead, and when the
	 * clone is hidden, we release our clone.
	 *
	 * @param from the "from" window for any active parent remapping.
	 * @param to   the "to" window for any active parent remapping.
	 */
	public static synchronized void setParentRemapping(Window from, Window to)
	{
		// Both fields are written together under the CDialog and the ModalDialog class locks, so a
		// reader holding either lock sees a matching pair.
		synchronized (ModalDialog.class)
		{
			remapFrom = from;
			remapTo = to;
		}
	}


	/*****************************************************************************
	 * Hook for adjusting the owner of a new dialog.  Currently returns the
	 * owner unchanged.
	 *
	 * @param owner the original owner for the dialog.
	 *
	 * @return the <code>owner</code>, unchanged.
	 **/
	private static Frame remapOwner(Frame owner)
	{
		return owner;
	}


	/*****************************************************************************
	 * Hook for adjusting the owner of a new dialog.  Currently returns the
	 * owner unchanged.
	 *
	 * @param owner the original owner for the dialog.
	 *
	 * @return the <code>owner</code>, unchanged.
	 **/
	private static Dialog remapOwner(Dialog owner)
	{
		return owner;
	}


	/*****************************************************************************
	 * Ctor for a dialog with no owner.
	 */
	public CDialog()
	{
		super();
		addWindowListener(wListener);
	}


	/*****************************************************************************
	 * Ctor for a dialog with the specified owner.
	 *
	 * @param actualOwner the owner of this dialog.
	 */
	public CDialog(Frame actualOwner)
	{
		super(remapOwner(actualOwner));
		addWindowListener(wListener);
	}


	/*****************************************************************************
	 * Ctor for a dialog with the specified owner and modality.
	 *
	 * @param actualOwner the owner of this dialog.
	 */
	public CDialog(Frame actualOwner, boolean modal)
	{
		super(remapOwner(actualOwner), modal);
		addWindowListener(wListener);
	}


	/*****************************************************************************
	 * Ctor for a dialog with the specified owner and title.
	 *
	 * @param actualOwner the owner of this dialog.
	 */
	public CDialog(Frame actualOwner, String title)
	{
		super(remapOwner(actualOwner), title);
		addWindowListener(wListener);
	}


	/*****************************************************************************
	 * Ctor for a dialog with the specified owner, title and modality.
	 *
	 * @param actualOwner the owner of this dialog.
	 */
	public CDialog(Frame actualOwner, String title, boolean modal)
	{
		super(remapOwner(actualOwner), title, modal);
		addWindowListener(wListener);
	}


	/*****************************************************************************
	 * Ctor for a dialog with the specified owner.
	 *
	 * @param actualOwner the owner of this dialog.
	 */
	public CDialog(Dialog actualOwner)
	{
		super(remapOwner(actualOwner));
		addWindowListener(wListener);
	}


	/*****************************************************************************
	 * Ctor for a dialog with the specified owner and modality.
	 *
	 * @param actualOwner the owner of this dialog.
	 */
	public CDialog(Dialog actualOwner, boolean modal)
	{
		super(remapOwner(actualOwner), modal);
		addWindowListener(wListener);
	}


	/*****************************************************************************
	 * Ctor for a dialog with the specified owner and title.
	 *
	 * @param actualOwner the owner of this dialog.
	 */
	public CDialog(Dialog actualOwner, String title)
	{
		super(remapOwner(actualOwner), title);
		addWindowListener(wListener);
	}


	/*****************************************************************************
	 * Ctor for a dialog with the specified owner, title and modality.
	 *
	 * @param actualOwner the owner of this dialog.
	 */
	public CDialog(Dialog actualOwner, String title, boolean modal)
	{
		super(remapOwner(actualOwner), title, modal);
		addWindowListener(wListener);
	}


	/*****************************************************************************
	 * Create a clone of this dialog with the specified parent, moving the
	 * listeners and content of this dialog over to the clone.
	 *
	 * @param parent the parent to give the clone.
	 *
	 * @return the new dialog.
	 **/
	public CDialog createReparentedClone(Container parent)
	{
		return createReparentedClone(parent, true);
	}


	/*****************************************************************************
	 * Create a clone of this dialog with the specified parent.
	 *
	 * @param parent              the parent to give the clone.
	 * @param stripOriginalWLists strip the listeners from this object
	 *
	 * @return the new dialog.
	 **/
	private CDialog createReparentedClone(Container parent, boolean stripOriginalWLists)
	{
		CDialog clone = null;
		if (null == parent)
		{
			clone = new CDialog();
			// The no-owner constructor takes no modality, so modality is copied separately.
			clone.setModal(this.isModal());
		}
		else
			if (parent instanceof Frame)
				clone = new CDialog((Frame)parent, this.isModal());
			else
				if (parent instanceof Dialog)
					clone = new CDialog((Dialog)parent, this.isModal());
				else
					throw new IllegalArgumentException(
						"Parent of clone must be Frame or Dialog, not " +
							parent.getClass().getName());

		// Captured before the content pane moves, so focus can return to the same component inside
		// the clone.
		Component focalPoint = this.getFocusOwner();
		WindowListener[] winListeners = this.getWindowListeners();
		WindowFocusListener[] winFocusListeners = this.getWindowFocusListeners();
		WindowStateListener[] winStateListeners = this.getWindowStateListeners();
		ContainerListener[] contListeners = this.getContainerListeners();
		ComponentListener[] compListeners = this.getComponentListeners();
		if (stripOriginalWLists)
		{
			for (int ix = 0; ix < winListeners.length; ix++)
				if (winListeners[ix] != wListener)
					this.removeWindowListener(winListeners[ix]);
			for (int ix = 0; ix < winFocusListeners.length; ix++)
				this.removeWindowFocusListener(winFocusListeners[ix]);
			for (int ix = 0; ix < winStateListeners.length; ix++)
				this.removeWindowStateListener(winStateListeners[ix]);
			for (int ix = 0; ix < contListeners.length; ix++)
				this.removeContainerListener(contListeners[ix]);
			for (int ix = 0; ix < compListeners.length; ix++)
				this.removeComponentListener(compListeners[ix]);
		}

		clone.setDefaultCloseOperation(this.getDefaultCloseOperation());
		clone.setDefaultLookAndFeelDecorated(this.isDefaultLookAndFeelDecorated());
		clone.setResizable(this.isResizable());
		clone.setTitle(this.getTitle());
		clone.setUndecorated(this.isUndecorated());
		clone.setFocusableWindowState(this.getFocusableWindowState());
		clone.setBackground(this.getBackground());
		clone.setBounds(this.getBounds());
		clone.setEnabled(this.isEnabled());
		clone.setFocusable(this.isFocusable());
		clone.setForeground(this.getForeground());
		clone.setName(this.getName());
		// The stripped original gets a title made of its class name and hash code, so it can be
		// told apart from the clone.
		if (stripOriginalWLists)
			this.setTitle(this.getClass().getName() + " # " + this.hashCode());

		// Move our content pane (and default button) into the clone, leaving a
		// dummy panel behind as this dialog's content pane.
		JButton dftBtn = this.getRootPane().getDefaultButton();
		this.getRootPane().setDefaultButton(null);
		Container content = this.getContentPane();
		this.setContentPane(new DummyPanel(this));
		clone.setContentPane(content);
		if (dftBtn != null)
			clone.getRootPane().setDefaultButton(dftBtn);
		clone.setRootPaneCheckingEnabled(this.isRootPaneCheckingEnabled());

		for (int ix = 0; ix < winListeners.length; ix++)
			if (winListeners[ix] != wListener)
			{
				// Removing before adding keeps each listener registered once on the clone, even if
				// it was already there.
				clone.removeWindowListener(winListeners[ix]);
				clone.addWindowListener(winListeners[ix]);
			}
		for (int ix = 0; ix < winFocusListeners.length; ix++)
		{
			clone.removeWindowFocusListener(winFocusListeners[ix]);
			clone.addWindowFocusListener(winFocusListeners[ix]);
		}
		for (int ix = 0; ix < winStateListeners.length; ix++)
		{
			clone.removeWindowStateListener(winStateListeners[ix]);
			clone.addWindowStateListener(winStateListeners[ix]);
		}
		for (int ix = 0; ix < contListeners.length; ix++)
		{
			clone.removeContainerListener(contListeners[ix]);
			clone.addContainerListener(contListeners[ix]);
		}
		for (int ix = 0; ix < compListeners.length; ix++)
		{
			clone.removeComponentListener(compListeners[ix]);
			clone.addComponentListener(compListeners[ix]);
		}

		// Shown only after the content and listeners have moved, since a modal clone's show does
		// not return until it is hidden. The setUndecorated call above must come before this,
		// since decorations cannot change once the clone is displayable.
		if (this.isVisible())
			clone.setVisible(true);
		if (clone.isVisible() && (focalPoint != null))
			focalPoint.requestFocusInWindow();

		return clone;
	}


	/*****************************************************************************
	 * Position this dialog relative to the given component, using
	 * ModalDialog's positioning rules.
	 *
	 * @param relativeTo the component to position relative to, or
	 *    <code>null</code> to position on screen.
	 **/
	public void setLocationRelativeTo(Component relativeTo)
	{
		ModalDialog.positionWindow(this, relativeTo);
	}


	/*****************************************************************************
	 * Get the nearest frame in the parent chain of this window, or return null
	 * if there is none.
	 **/
	protected Frame getParentFrame()
	{
		// For a window getParent() returns its owner, so this walks the owner chain past any
		// intermediate dialogs.
		Container parent = this.getParent();
		while (parent != null)
		{
			if (parent instanceof Frame)
				return (Frame)parent;
			parent = parent.getParent();
		}
		return null;
	}


	/*****************************************************************************
	 * Returns false if the parent frame of this window is iconified, otherwise
	 * forwards to super.isShowing().
	 */
	public boolean isShowing()
	{
		Frame frame = getParentFrame();
		if (null == frame)
			return super.isShowing();

		// A dialog whose parent frame is iconified reports not showing, whatever super.isShowing()
		// says.
		if (Compatibility.getFrameState(frame) == Frame.ICONIFIED)
			return false;
		return super.isShowing();
	}


	/*****************************************************************************
	 * We override show() for the dialog in order to make sure that if the
	 * parent frame is iconified we bring up the parent frame, to apply any
	 * active parent remapping, and to hold a reveal lock while a modal dialog
	 * is shown.
	 */
	public void show()
	{
		// Set even when show() returns early below.
		if (!hasBeenShown)
			hasBeenShown = true;

		// isVisible() also reports a live clone. An already visible dialog is only brought to the
		// front.
		if (isVisible())
		{
			toFront();
			return;
		}

		// An iconified parent frame is restored on the event thread, and this call waits for that.
		// If interrupted, the dialog is shown anyway.
		final Frame frame = getParentFrame();
		if ((null != frame) && (Compatibility.getFrameState(frame) == Frame.ICONIFIED))
			try
			{
				Debug.swingInvokeAndWait(new Runnable()
				{
					public void run()
					{
						Compatibility.setFrameState(frame, Frame.NORMAL);
					}
				});
			}
			catch (InterruptedException ignore)
			{
			}

		final Window realOwner = this.getOwner();
		Window from, to;
		synchronized (CDialog.class)
		{
			from = remapFrom;
			to = remapTo;
		}
		if ((realOwner != null) && (realOwner == from) && (to != null))
		{
			// Reached only when an earlier clone is hidden but its cleanup has not yet run.
			// isVisible() delegates to a live clone, and the visible case has already returned
			// above.
			if (null != remappedClone)
				throw new RuntimeException("Already have a remapped clone!");

			// Show a clone owned by the remapping target instead of this dialog.
			remappedClone = this.createReparentedClone(to, false);

			remappedClone.addComponentListener(
				new ComponentAdapter()
				{
					public void componentHidden(ComponentEvent ev)
					{
						final CDialog clone = (CDialog)ev.getComponent();
						Debug.swingInvokeLater(
							new Runnable()
							{
								// Zero until the first run. The runnable then reposts itself on
								// each event-queue pass while the clone is still visible, and
								// forces it hidden once 2000 ms have passed since that first run.
								private long t0;


								public void run()
								{
									// Wait up to two seconds for the clone to become
									// invisible, then force it hidden.
									if (t0 == 0)
										t0 = System.currentTimeMillis();
									if (clone.isVisible())
									{
										if (System.currentTimeMillis() - t0 < 2000)
										{
											Debug.swingInvokeLater(this);
											return;
										}
										else
											clone.setVisible(false);
									}

									// Take the content back out of the clone.
									JButton dftBtn = clone.getRootPane().getDefaultButton();
									clone.getRootPane().setDefaultButton(null);
									Container content = clone.getContentPane();
									clone.setContentPane(new DummyPanel(CDialog.this));

									// Release the hidden clone's window; its copied window
									// listeners are detached first so they get no close event.
									WindowListener[] wls = clone.getWindowListeners();
									for (int ix = 0; ix < wls.length; ix++)
										clone.removeWindowListener(wls[ix]);
									clone.dispose();

									// Cleared only if this is still the current clone, so a late
									// callback cannot drop a newer clone.
									if (remappedClone == clone)
										remappedClone = null;

									// Restore the real content to this dialog if it
									// currently only holds a dummy panel.
									if (getContentPane() instanceof DummyPanel)
										if (!(content instanceof DummyPanel))
										{
											setContentPane(content);
											getRootPane().setDefaultButton(dftBtn);
										}

								}
							}
						);
					}
				}
			);
			// This dialog is never shown itself on this path. If the clone is modal, its own
			// show() takes any reveal lock.
			remappedClone.setVisible(true);
			return;
		}

		// Modal dialogs hold a reveal lock while being shown; it is released
		// here at the latest, or earlier by the reveal timer once the dialog
		// has been opened or activated.
		if (!isModal())
			super.show();
		else
		{
			// For a modal dialog super.show() does not return until the dialog is hidden, so the
			// finally block is only a fallback. Normally the reveal timer releases the lock about
			// 500 ms after the dialog is opened or activated.
			revealLockID = ModalDialog.acquireRevealLock();
			try
			{
				super.show();
			}
			finally
			{
				// This block and the reveal timer both zero the field before releasing the lock,
				// so whichever runs second sees zero and the lock is released exactly once.
				int tmp = revealLockID;
				if (tmp != 0)
				{
					revealLockID = 0;
					ModalDialog.releaseRevealLock(tmp);
				}
			}
		}
	}


	/*****************************************************************************
	 * Delegate to the clone, if there is one, otherwise forward to super.hide().
	 */
	public void hide()
	{
		CDialog clone = remappedClone;
		if (null != clone)
			clone.setVisible(false);
		else
			super.hide();
	}


	/*****************************************************************************
	 * Forward to the clone, if we have a clone, or forward to super.isVisible()
	 * if we do not.
	 */
	public boolean isVisible()
	{
		CDialog clone = remappedClone;
		if (null != clone)
			return clone.isVisible();
		else
			return super.isVisible();
	}


	/*****************************************************************************
	 * Set the default close operation, which must be one of
	 * DO_NOTHING_ON_CLOSE, HIDE_ON_CLOSE or DISPOSE_ON_CLOSE.
	 */
	public void setDefaultCloseOperation(int operation)
	{
		// Any other value, such as an exit-on-close operation, is rejected before it reaches
		// JDialog.
		if ((operation != HIDE_ON_CLOSE) &&
				(operation != DO_NOTHING_ON_CLOSE) &&
				(operation != DISPOSE_ON_CLOSE))
			throw new IllegalArgumentException(
				"defaultCloseOperation must be one of: DO_NOTHING_ON_CLOSE, " +
					"HIDE_ON_CLOSE or DISPOSE_ON_CLOSE");
		super.setDefaultCloseOperation(operation);
	}


	/*****************************************************************************
	 * Returns <code>true</code> if the running Java version supports
	 * undecorated dialogs, <code>false</code> otherwise.
	 *
	 * @see #setUndecorated(boolean)
	 */
	static public boolean isUndecoratedImplemented()
	{
		return HAS_UNDECORATED;
	}


	/*****************************************************************************
	 * <code>true</code> if this dialog is undecorated, <code>false</code> if
	 * it isn't or if undecorated dialogs aren't supported.
	 *
	 * @see #isUndecoratedImplemented()
	 **/
	public boolean isUndecorated()
	{
		// Without support, super.isUndecorated() is never called. Any Throwable from it also reads
		// as decorated.
		if (!HAS_UNDECORATED)
			return false;
		try
		{
			return super.isUndecorated();
		}
		catch (Throwable ignore)
		{
			return false;
		}
	}


	/*****************************************************************************
	 * Enable or disable decorations for the dialog.  If
	 * <code>isUndecoratedImplemented()</code> isn't <code>true</code>, then this
	 * will not do anything at all.
	 *
	 * @see #isUndecoratedImplemented()
	 **/
	public void setUndecorated(boolean undecorated)
	{
		if (!HAS_UNDECORATED)
			return;
		try
		{
			// Any Throwable is ignored, including one from a change attempted after the dialog is
			// displayable.
			super.setUndecorated(undecorated);
		}
		catch (Throwable ignore)
		{
		}
	}


	/*****************************************************************************
	 * Compensate for the Mac location bug iff we think we're affected.
	 */
	public Rectangle getBounds()
	{
		Rectangle bounds = super.getBounds();
		if (MAC_GET_LOC_BUG)
			try
			{
				// Goes through the override, which also refreshes lastKnownLoc.
				Point screenLoc = getLocationOnScreen();
				bounds.setLocation(screenLoc);
			}
			catch (Throwable t)
			{
				// If the on-screen location cannot be read and nothing is cached, super's location
				// is kept.
				if (null != lastKnownLoc)
					bounds.setLocation(lastKnownLoc);
			}
		return bounds;
	}


	/*****************************************************************************
	 * Compensate for the Mac location bug iff we think we're affected.
	 */
	public Point getLocation()
	{
		if (MAC_GET_LOC_BUG)
			try
			{
				// Calls super.getLocationOnScreen() rather than the override, so this path does
				// not update lastKnownLoc.
				return super.getLocationOnScreen();
			}
			catch (Throwable t)
			{
				// getLocationOnScreen() throws when the dialog is not showing. The cached location
				// is used then, or super.getLocation() if no location is known yet.
				if (null != lastKnownLoc)
					return new Point(lastKnownLoc);
			}
		return super.getLocation();
	}


	/*****************************************************************************
	 * Compensate for the Mac location bug iff we think we're affected.
	 */
	public void setLocation(int x, int y)
	{
		super.setLocation(x, y);
		if (MAC_GET_LOC_BUG)
			if (null == lastKnownLoc)
				lastKnownLoc = new Point(x, y);
			else
				lastKnownLoc.setLocation(x, y);
	}


	/*****************************************************************************
	 * Compensate for the Mac location bug iff we think we're affected.
	 */
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		if (MAC_GET_LOC_BUG)
			if (null == lastKnownLoc)
				lastKnownLoc = new Point(x, y);
			else
				lastKnownLoc.setLocation(x, y);
	}


	/*****************************************************************************
	 * Compensate for the Mac location bug iff we think we're affected.
	 */
	public Point getLocationOnScreen()
	{
		Point p = super.getLocationOnScreen();
		if (MAC_GET_LOC_BUG)
			if (null == lastKnownLoc)
				lastKnownLoc = new Point(p);
			else
				lastKnownLoc.setLocation(p);
		return p;
	}


	/*****************************************************************************
	 * Set this dialog as "modified" by storing the state as a client property
	 * on the root pane.
	 **/
	public void setModified(boolean modified)
	{
		getRootPane().putClientProperty(WINDOW_MODIFIED_PROP, modified ? Boolean.TRUE : Boolean.FALSE);
	}

	/*****************************************************************************
	 * Returns <code>true</code> if this dialog was last set as modified,
	 * <code>false</code> otherwise.  See {@link #setModified(boolean)}.
	 **/
	public boolean isModified()
	{
		Object val = getRootPane().getClientProperty(WINDOW_MODIFIED_PROP);
		// A missing or non-Boolean property reads as not modified.
		return (val instanceof Boolean) ? ((Boolean)val).booleanValue() : false;
	}

	// Placeholder content pane left behind when the real content pane has been
	// moved to a clone, so it can be recognized by type.
	private static class DummyPanel extends JPanel
	{
		private final CDialog owner;

		public DummyPanel(CDialog owner)
		{
			super();
			this.owner = owner;
		}
	}
}
