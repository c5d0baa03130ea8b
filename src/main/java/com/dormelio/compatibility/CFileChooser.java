package com.dormelio.compatibility;

import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.MacMouseListenerSelectProxy;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Customized file chooser dialog.
 * <p>
 * While the dialog is showing, a reveal lock is held and (outside Aqua) the
 * current directory is rescanned periodically.
 * <p>
 * See {@link #initialize} for the Mac-specific replacement of some of the
 * component's mouse listeners.
 *
 * @see 	JFileChooser
 */
public class CFileChooser extends JFileChooser
{
	/**
	 * Period in milliseconds of the directory rescan timer started by showDialog, so 2000 means
	 * one rescan every two seconds.
	 */
	private static final int REFRESH_PERIOD = 2000;
	private static final boolean isMac = (System.getProperty("os.name").startsWith("Mac OS"));
	private static final boolean isJRE13 = Platform.checkJavaVersion("1.3*");
	private static final boolean isJRE14 = Platform.checkJavaVersion("1.4+");
	private static final String AQUA_14_DOUBLE_CLICK_LISTENER = "apple.laf.AquaFileChooserUI$DoubleClickListener";
	private static final String AQUA_14_MOUSE_LISTENER = "apple.laf.AquaTableUI$MouseInputHandler";
	private static final String AQUA_13_MOUSE_LISTENER = "com.apple.mrj.swing.MacTableUI$MouseInputHandler";
	private static final String METAL_MOUSE_LISTENER = "javax.swing.plaf.basic.BasicListUI$MouseInputHandler";
	private static final String METAL_CLICK_LISTENER = "javax.swing.plaf.metal.MetalFileChooserUI$SingleClickListener";

	////
	//// Mac hacks section
	////
	boolean isAqua = false;

	/** Are we supposed to handle the refreshing? */
	private boolean enableRefresh = true;

	// JFileChooser component responsible for user selection
	Component selector = null;

	// locking of property notifications
	private boolean propertiesLocked = false;
	private File savedSelectedFile = null;
	private File[] savedSelectedList = null;

	// end Mac hacks ////////////////////////////

	/** Listener that watches for our dialog being opened or activated */
	private WindowListener wListener = new WindowAdapter()
		{
			public void windowOpened(WindowEvent we)
			{
				// The reveal lock is released only after the dialog window has opened or been
				// activated. The release is scheduled on the event thread rather than done here.
				if (revealLockID != 0)
					Debug.swingInvokeLater(revealScheduler);
			}

			public void windowActivated(WindowEvent we)
			{
				if (revealLockID != 0)
					Debug.swingInvokeLater(revealScheduler);
			}
		};

	Runnable revealScheduler = new Runnable()
		{
			public void run()
			{
				// Delay of 500 ms after open or activation before the lock is released. Each new
				// open or activation event reschedules the timer.
				if (revealLockID != 0)
					revealTimer.scheduleIn(500L);
			}
		};
	private LightweightTimer revealTimer = new LightweightTimer((byte) 2, new Runnable()
		{
			public void run()
			{
				// The ID is copied and the field zeroed before release, so this timer and the
				// finally block in showDialog never release the same lock twice.
				int tmp = revealLockID;
				if (tmp != 0)
				{
					revealLockID = 0;
					ModalDialog.releaseRevealLock(tmp);
				}
			}
		});

	/** Reveal lock held while the dialog is showing; 0 when none is held */
	int revealLockID = 0;

	public CFileChooser()
	{
		super();
		initialize();
	}

	public CFileChooser(File __currentDirectory)
	{
		super(__currentDirectory);
		initialize();
	}

	public CFileChooser(File __currentDirectory, FileSystemView __fsv)
	{
		super(__currentDirectory, __fsv);
		initialize();
	}

	public CFileChooser(FileSystemView __fsv)
	{
		super(__fsv);
		initialize();
	}

	public CFileChooser(String __currentDirectoryPath)
	{
		super(__currentDirectoryPath);
		initialize();
	}

	public CFileChooser(String __currentDirectoryPath, FileSystemView __fsv)
	{
		super(__currentDirectoryPath, __fsv);
		initialize();
	}

	/**
	 * Installs the given UI delegate; simply delegates to JFileChooser.
	 */
	protected void setUI(ComponentUI newUI)
	{
		super.setUI(newUI);
	}

	/**
	 * Shows the dialog while holding a reveal lock. When refreshing is
	 * enabled, the current directory is rescanned periodically while the
	 * dialog is up.
	 */
	public int showDialog(Component parent, String approveButtonText)
	{
		Timer refreshTimer = null;

		// Taken before the dialog is created. It stays nonzero until the reveal timer or the
		// finally block below releases it.
		revealLockID = ModalDialog.acquireRevealLock();

		try
		{
			int returnVal = JFileChooser.CANCEL_OPTION;

			if (enableRefresh)
			{
				ActionListener refreshAction = new ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent e)
					{
						rescanCurrentDirectory();
					}
				};

				// Swing Timer, so rescanCurrentDirectory runs on the event thread every
				// REFRESH_PERIOD ms while the modal dialog blocks here.
				refreshTimer = new Timer(REFRESH_PERIOD, refreshAction);
				refreshTimer.setRepeats(true);
				refreshTimer.start();
			}

			returnVal = super.showDialog(parent, approveButtonText);

			// refreshTimer is non-null exactly when enableRefresh was true above.
			if (enableRefresh)
				refreshTimer.stop();
			return (returnVal);
		}
		finally
		{
			// Releases the lock only if the reveal timer has not already done so (ID still
			// nonzero).
			int tmp = revealLockID;
			if (tmp != 0)
			{
				revealLockID = 0;
				ModalDialog.releaseRevealLock(tmp);
			}
		}
	}

	protected JDialog createDialog(Component parent)
	{
		JDialog dialog = super.createDialog(parent);

		// This listener drives the timed reveal-lock release. Positioning is applied after super
		// has built the dialog.
		dialog.addWindowListener(wListener);

		ModalDialog.positionWindow(dialog, parent);

		return (dialog);
	}

	// Mac hacks begin /////

	protected void firePropertyChange(String propName, Object oldVal, Object newVal)
	{
		// These string values are those of JFileChooser's SELECTED_FILE(S)_CHANGED_PROPERTY
		// constants. While locked, both are dropped, including the ones fired by sync().
		if ((propName.equals("SelectedFilesChangedProperty") ||
				propName.equals("SelectedFileChangedProperty")) && propertiesLocked)
			return;	// swallow this property until unlockProps() is called

		super.firePropertyChange(propName, oldVal, newVal);
	}

	/**
	 * Puts the JFileChooser into "property lock" in which property notifications are deferred.
	 * (Mac JDK 1.3 only!)
	 * <p>
	 * Not applied under Aqua.
	 */
	void lockProps()
	{
		// Only Mac, JRE 1.3 and non-Aqua ever lock. Elsewhere unlockProps returns at once, so
		// callers may pair the two unconditionally.
		if (!isMac || !isJRE13)
			return;
		if (isAqua)
			return;

		// The lock is not reentrant. A nested lockProps before unlockProps throws.
		if (propertiesLocked)
			throw new IllegalStateException("Recursive properties lock");
		// Saved so that unlockProps can report them as the old values of the single coalesced
		// event.
		savedSelectedFile = super.getSelectedFile();
		savedSelectedList = super.getSelectedFiles();
		propertiesLocked = true;
	}

	/**
	 * Turns off the JFileChooser lock on property change events
	 * and actually fires the SelectedFileChanged and SelectedFilesChanged events.
	 */
	void unlockProps()
	{
		if (!propertiesLocked)
			return;

		try
		{
			// Must run before the finally block clears propertiesLocked, because sync() does
			// nothing when unlocked.
			sync();

			File curSelectedFile = super.getSelectedFile();
			File[] curSelectedList = super.getSelectedFiles();

			// Exactly one event is fired: the files event when more than one file is selected,
			// otherwise the single-file event.
			if (curSelectedList != null && curSelectedList.length > 1)
				super.firePropertyChange(JFileChooser.SELECTED_FILES_CHANGED_PROPERTY, savedSelectedList, curSelectedList);
			else
				super.firePropertyChange(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, savedSelectedFile, curSelectedFile);
		}
		finally
		{
			// Cleared even if sync() throws, so the next lockProps does not fail as recursive.
			propertiesLocked = false;
			savedSelectedFile = null;
			savedSelectedList = null;
		}
	}

	/**
	 * Copies the list selection into the chooser's selected file(s) and
	 * file name field while properties are locked.
	 */
	private void sync()
	{
		if (!propertiesLocked)
			return;

		File curFile = super.getSelectedFile();
		File[] selected = null;

		// Only a JList selector is synced. Locking never happens under Aqua, where the selector is
		// a JTable.
		if (selector instanceof JList)
		{
			Object[] ls = ((JList) selector).getSelectedValues();
			// A null selection is treated as empty, which clears the selected file.
			if (ls == null)
				selected = new File[0];
			else if (ls instanceof File[])
				selected = (File[]) ls;
			else
			{
				// Copy element by element into a File array
				selected = new File[ls.length];
				for (int ix = 0; ix < selected.length; ix++)
					selected[ix] = (File) ls[ix];
			}

			if (selected.length == 0)
			{
				curFile = null;
				super.setSelectedFile(null);
			}
			else if (selected.length == 1)
			{
				curFile = selected[0];
				super.setSelectedFile(selected[0]);
			}
			else
			{
				// Prefer the current file if it is part of the selection
				File f = null;

				if (curFile != null)
				{
					// Stops at the first element equal to the current file.
					for (int ix = 0; f == null && ix < selected.length; ix++)
					{
						if (selected[ix].equals(curFile))
							f = curFile;
					}
				}

				if (f != null)
					curFile = f;
				else
					curFile = selected[0];

				// Set the values for real!
				super.setSelectedFiles(selected);
				super.setSelectedFile(curFile);
			}

			// The file name field is updated only for BasicFileChooserUI-based UIs, which expose
			// setFileName.
			FileChooserUI myPeer = getUI();
			BasicFileChooserUI metalPeer = null;
			if (myPeer instanceof BasicFileChooserUI)
				metalPeer = (BasicFileChooserUI) myPeer;
			if (metalPeer != null)
			{
				// Keep the file name field in step with the selection
				if (curFile == null)
					metalPeer.setFileName("");
				else
					metalPeer.setFileName(curFile.getName());
			}
		}
	}

	/**
	 * Replaces some of the selector's mouse listeners with proxies.
	 * (Mac only)
	 * <p>
	 * Under Aqua on 1.4 the double-click listener is wrapped so that the file
	 * name field survives a double click; the selector's mouse input handler
	 * is wrapped so that property notifications are deferred until mouse
	 * release; outside Aqua the single-click listener is wrapped as well.
	 */
	private void initialize()
	{
		if (!isMac)
			return;

		// Figure out the UI that we're actually using
		String clsNm = getUI().getClass().getName();

		// Aqua and MRJ UI classes
		isAqua = clsNm.startsWith("apple.laf.") || clsNm.startsWith("com.apple.mrj.swing");

		// The Aqua UIs list files in a JTable, the others in a JList. The first match in a
		// depth-first search is used.
		Class c = null;
		if (isAqua)
			c = JTable.class;
		else
			c = JList.class;
		selector = findSelector(this, c);

		if (GUIDebug.MOUSE_PATCH.show())
			Debug.message(this, "initialize", "found selector " +
					((selector == null) ? "NULL" : selector.getClass().getName()));

		if (selector == null)
			return;

		// Snapshot taken before any listener is replaced. All lookups below search this same
		// array.
		Object[] listeners = selector.getListeners(MouseListener.class);

		if (isAqua && isJRE14)
		{
			MouseListener dcl = findMouseListener(listeners, AQUA_14_DOUBLE_CLICK_LISTENER);
			if (GUIDebug.MOUSE_PATCH.show())
				Debug.message(this, "initialize", "found double click listener " + dcl);
			if (dcl != null)
			{
				selector.removeMouseListener(dcl);
				MouseListener proxy = new AquaDoubleClickProxy(dcl);
				selector.addMouseListener(proxy);
				if (GUIDebug.MOUSE_PATCH.show())
					Debug.message(this, "initialize", "Tail-patched " + dcl);
			}
		}

		// The listener class name depends on both look and feel and JRE: MRJ for 1.3 Aqua,
		// apple.laf for later Aqua, BasicListUI otherwise.
		MouseListener ml = findMouseListener(listeners, isAqua ? (isJRE13 ? AQUA_13_MOUSE_LISTENER : AQUA_14_MOUSE_LISTENER) : METAL_MOUSE_LISTENER);
		if (GUIDebug.MOUSE_PATCH.show())
			Debug.message(this, "initialize", "found mouse listener " + ml);

		if (ml != null)
		{
			selector.removeMouseListener(ml);
			MouseListener proxy = new MouseListenerProxy(ml, selector);
			selector.addMouseListener(proxy);
			if (GUIDebug.MOUSE_PATCH.show())
				Debug.message(this, "initialize", "Tail-patched " + ml);
		}

		if (!isAqua)
		{
			// Wrap the Metal single-click listener so that only plain
			// left-button clicks reach it.
			ml = findMouseListener(listeners, METAL_CLICK_LISTENER);
			if (GUIDebug.MOUSE_PATCH.show())
				Debug.message(this, "initialize", "found click listener " + ml);
			// If the click listener is not found, ml is null. ClickListenerProxy tolerates a null
			// peer by ignoring all events.
			selector.removeMouseListener(ml);
			MouseListener proxy = new ClickListenerProxy(ml);
			selector.addMouseListener(proxy);
			if (GUIDebug.MOUSE_PATCH.show())
				Debug.message(this, "initialize", "Tail-patched " + ml);
		}

		// We only handle the refreshing ourselves when not in Aqua
		enableRefresh = !isAqua;
	}

	/**
	 * Depth-first in component order. Returns the first component of the given type, or null if
	 * there is none.
	 */
	private static Component findSelector(Container c, Class type)
	{
		Component[] content = c.getComponents();
		for (int ix = 0; ix < content.length; ix++)
		{
			if (type.isInstance(content[ix]))
				return content[ix];
			else if (content[ix] instanceof Container)
			{
				Component found = findSelector((Container) content[ix], type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Exact class-name match; subclasses of the named listener are not found.
	 */
	private static MouseListener findMouseListener(Object[] listeners, String className)
	{
		for (int ix = 0; ix < listeners.length; ix++)
		{
			if (listeners[ix] instanceof MouseListener)
			{
				if (listeners[ix].getClass().getName().equals(className))
					return (MouseListener) listeners[ix];
			}
		}
		return null;
	}

	private class AquaDoubleClickProxy implements MouseListener
	{
		private MouseListener peer = null;
		private Method getFileNameMethod;
		private Method setFileNameMethod;

		public AquaDoubleClickProxy(MouseListener peer)
		{
			this.peer = peer;

			try
			{
				Class clss = getUI().getClass();
				// Looked up reflectively on the installed UI class. If either method is missing,
				// both stay null and clicks pass straight through.
				getFileNameMethod = clss.getMethod("getFileName", (Class[]) null);
				setFileNameMethod = clss.getMethod("setFileName", String.class);
			}
			catch (Exception ex)
			{
				getFileNameMethod = null;
				setFileNameMethod = null;
			}
		}

		public void mousePressed(MouseEvent e)
		{
			peer.mousePressed(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			peer.mouseReleased(e);
		}

		public void mouseEntered(MouseEvent e)
		{
			peer.mouseEntered(e);
		}

		public void mouseExited(MouseEvent e)
		{
			peer.mouseExited(e);
		}

		public void mouseClicked(MouseEvent e)
		{
			String savedText = null;

			// Only double clicks save the field, and only when the getter was found.
			if (e.getClickCount() == 2 && getFileNameMethod != null)
			{
				// save the contents of the file name field
				try
				{
					savedText = (String) getFileNameMethod.invoke(getUI(), (Object[]) null);
				}
				catch (Exception ex)
				{ /* ignore */ }
			}
			peer.mouseClicked(e);

			// Restores the saved text after the wrapped listener has handled the double click.
			if (savedText != null && setFileNameMethod != null)
			{
				// restore file name field contents after the click handler has run
				try
				{
					setFileNameMethod.invoke(getUI(), new Object[]{savedText});
				}
				catch (Exception ex)
				{ /* ignore */ }
			}
		}
	}

	/**
	 * Passes events through, but forwards clicks only when they carry no
	 * modifiers, are not popup triggers and use the left button.
	 */
	class ClickListenerProxy implements MouseListener
	{
		MouseListener peer = null;

		ClickListenerProxy(MouseListener target)
		{
			super();
			this.peer = target;
		}

		public void mousePressed(MouseEvent e)
		{
			if (peer != null)
				peer.mousePressed(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			if (peer != null)
				peer.mouseReleased(e);
		}

		public void mouseEntered(MouseEvent e)
		{
			if (peer != null)
				peer.mouseEntered(e);
		}

		public void mouseExited(MouseEvent e)
		{
			if (peer != null)
				peer.mouseExited(e);
		}

		public void mouseClicked(MouseEvent e)
		{
			if (peer == null)
				return;
			// Any modifier bit other than the left button drops the click. Press, release,
			// enter and exit are still forwarded.
			if ((e.getModifiers() & ~MouseEvent.BUTTON1_MASK) != 0)
				return;
			if (e.isPopupTrigger())
				return;
			if (!SwingUtilities.isLeftMouseButton(e))
				return;
			peer.mouseClicked(e);
		}
	}

	/**
	 * Patched version of MouseListener for JFileChooser.
	 */
	class MouseListenerProxy extends MacMouseListenerSelectProxy
	{
		ListSelectionModel selectModel = null;

		MouseListenerProxy(MouseListener target, Component selector)
		{
			super(target);
			// Only Mac JRE 1.3 gets a selection model. Elsewhere selectModel stays null and the
			// adjusting fix below is skipped.
			if (isMac && isJRE13)
			{
				if (selector != null)
				{
					if (selector instanceof JTable)
						selectModel = ((JTable) selector).getSelectionModel();
					else if (selector instanceof JList)
						selectModel = ((JList) selector).getSelectionModel();
				}
			}
			if (GUIDebug.MOUSE_PATCH.show())
				if (selectModel != null)
					Debug.message(this, "<init>", "patched JFileChooser selection model: " + selectModel);
		}

		public void mouseReleased(MouseEvent e)
		{
			// lockProps() does nothing if we're not applying Mac patches
			lockProps();
			try
			{
				super.mouseReleased(e);

				// The selection model may be left adjusting after the
				// release; clear this manually.
				if (selectModel != null && selectModel.getValueIsAdjusting())
				{
					if (GUIDebug.MOUSE_PATCH.show())
						Debug.message(this, "mouseReleased", "forcing valueIsAdjusting to false");

					selectModel.setValueIsAdjusting(false);
				}
			}
			finally
			{
				// dispatch the deferred property change events
				unlockProps();
			}
		}

	}
}
