package com.dormelio.gui;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * An {@link javax.swing.JTextField} with a graphical icon, a graphical "clear
 * text" button for when there is text entered, and history functions.
 * <p>
 * In addition to the features just mentioned, the
 * <code>SearchTextField</code> has these key aspects:
 * <ul>
 * <li>it sports a bank of {@link javax.swing.JButton}s, including one for
 * canceling the search and another for displaying a history of last valid
 * entries</li>
 * <li>the actual search can be delayed until a specified interval after typing
 * last occurred, while Enter executes the search immediately</li>
 * </ul>
 * This component essentially places some border and other components in
 * front/behind its {@link javax.swing.JTextField}, so care should be taken in
 * layout and programmatic manipulation.
 * <p>
 * Changes are tracked with <code>Document.addDocumentListener()</code> rather
 * than <code>addActionListener()</code>.
 */
public class SearchTextField extends JTextField
{
	private static final int PADDING = 3;

	private I18n i18n = new I18n(this);
	/**
	 * True from focus gain until a permanent focus loss. While true, the close button shows and
	 * the background text is hidden.
	 */
	private boolean isEditing = false;
	private boolean textMarginsSet = false;
	private Insets origTextMargin = null;
	private Color bkgColor = Color.GRAY;
	private Icon icon = i18n.getIcon("SearchTextField.defaultIcon");
	private String bkgText = i18n.getString("SearchTextField.backgroundText");
	private JLabel label = new CLabel(icon);
	private JButton closeBtn = new JButton(i18n.getIcon("SearchTextField.searchCancelIcon"));
	private JButton historyBtn = new JButton(i18n.getIcon("SearchTextField.searchHistoryIcon"));
	JPopupMenu historyMenu = new CPopupMenu();
	private CompoundBorder uberBorder = null;
	private Border textBorder = null;
	private Border marginBorder = null;
	private long typingDelayInterval = 500L;
	Runnable timerAction;
	private LightweightTimer typingDelayTimer;
	private String prevText = null;
	private ArrayList listeners = null;
	private Object listenerLock = new Object();
	private int maxHistoryLen = 10;
	private int minHistoryStringLen = 3;
	private ArrayList history = new ArrayList(maxHistoryLen);

	/**
	 * Construct an initially empty component.
	 */
	public SearchTextField()
	{
		initialize();
	}

	/**
	 * Construct an initially empty component of specified size (in columns).
	 * 
	 * @param columns the number of columns for layout.
	 */
	public SearchTextField(int columns)
	{
		super(columns);
		initialize();
	}

	/**
	 * Construct a text component with specified initial content.
	 * 
	 * @param text the initial content.
	 */
	public SearchTextField(String text)
	{
		super(text);
		initialize();
	}

	/**
	 * Construct a text component with specified initial content and size (in
	 * columns). <br>
	 * 
	 * @param text the initial content.
	 * @param columns the number of columns for layout.
	 */
	public SearchTextField(String text, int columns)
	{
		super(text, columns);
		initialize();
	}

	/**
	 * Construct a text component with specified initial content, size, and data
	 * model.
	 * 
	 * @param doc the underlying model.
	 * @param text the initial content.
	 * @param columns the number of columns for layout.
	 */
	public SearchTextField(Document doc, String text, int columns)
	{
		super(doc, text, columns);
		initialize();
	}

	private void initialize()
	{
		closeBtn.setToolTipText(i18n.getString("SearchTextField.searchCancelTip"));
		closeBtn.setBorderPainted(false);
		closeBtn.setContentAreaFilled(false);
		closeBtn.setMargin(new Insets(0, 0, 0, 0));
		closeBtn.setCursor(Cursor.getDefaultCursor());
		closeBtn.setFocusable(false);
		closeBtn.setVisible(false);

		historyBtn.setToolTipText(i18n.getString("SearchTextField.searchHistoryTip"));
		historyBtn.setBorderPainted(false);
		historyBtn.setContentAreaFilled(false);
		historyBtn.setMargin(new Insets(0, 2, 0, 1));
		historyBtn.setCursor(Cursor.getDefaultCursor());
		historyBtn.setFocusable(false);
		historyBtn.setEnabled(false);

		add(label);
		add(historyBtn);
		add(closeBtn);

		// Margin depends on immediate/current icon being correctly sized.
		setupMargin();

		// Setup typing delay support.
		// Must happen before adding document listener, of course
		timerAction = new Runnable()
		{
			public void run()
			{
				String text = getText();
				addToHistory(text);
				fireTextChangeListeners();
			}
		};
		// Runs timerAction when the delay expires; scheduling again while pending moves the
		// deadline.
		typingDelayTimer = new LightweightTimer((byte) 2, timerAction);

		getDocument().addDocumentListener(new DocumentListener()
		{

			// Every document change restarts the delay, so listeners fire only once typing pauses.
			public void changedUpdate(DocumentEvent de)
			{
				typingDelayTimer.scheduleIn(typingDelayInterval);
				closeBtn.setVisible(hasText() || isEditing);
				repaint();
			}

			public void insertUpdate(DocumentEvent de)
			{
				typingDelayTimer.scheduleIn(typingDelayInterval);
				closeBtn.setVisible(hasText() || isEditing);
				repaint();
			}

			public void removeUpdate(DocumentEvent de)
			{
				typingDelayTimer.scheduleIn(typingDelayInterval);
				closeBtn.setVisible(hasText() || isEditing);
				repaint();
			}

		});

		addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent fe)
			{
				// Scheduled timer == non-terminal changes pending
				if (typingDelayTimer.isScheduled())
					typingDelayTimer.scheduleIn(typingDelayInterval);

				isEditing = true;
				closeBtn.setVisible(true);
				repaint();
			}

			// A temporary focus loss, such as a popup, keeps the editing state, so the close
			// button stays and the background text stays hidden.
			public void focusLost(FocusEvent fe)
			{
				if (!fe.isTemporary())
				{
					isEditing = false;
					closeBtn.setVisible(hasText());
				}

				// Scheduled timer == non-terminal changes pending
				if (typingDelayTimer.isScheduled())
				{
					typingDelayTimer.cancel();
					timerAction.run();
				}
				repaint();
			}
		});

		closeBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				setText("");
				// The close button is not focusable, so focus would otherwise stay here and the
				// field would keep counting as being edited.
				transferFocus();
			}
		});

		PopupGestureHandler popupHandler = new PopupGestureHandler(historyMenu, 1)
		{
			protected Point determineInitialPosition(MouseEvent me, Component c)
			{
				Point pt = getHistoryPopupLocation();
				// The location is computed in this field's coordinates and converted to those of
				// the component the gesture came from.
				return SwingUtilities.convertPoint(SearchTextField.this, pt, c);
			}

			protected boolean prepareToShow(MouseEvent me)
			{
				return prepareHistoryMenu();
			}
		};

		label.addMouseListener(popupHandler);
		historyBtn.addMouseListener(popupHandler);

		addMouseListener(new PopupGestureHandler(historyMenu)
		{
			protected Point determineInitialPosition(MouseEvent me, Component c)
			{
				Point pt = getHistoryPopupLocation();
				return SwingUtilities.convertPoint(SearchTextField.this, pt, c);
			}

			protected boolean prepareToShow(MouseEvent me)
			{
				return prepareHistoryMenu();
			}
		});

		// Trigger the history menu
		Action showHistory = new AbstractAction("show-search-history")
		{
			public void actionPerformed(ActionEvent ev)
			{
				System.err.println(getValue(NAME));
				// Repeated keystrokes do not rebuild a menu that is already open.
				if (historyMenu.isVisible())
				{
					return;
				}
				if (!prepareHistoryMenu())
				{
					return;
				}
				Point pt = getHistoryPopupLocation();
				historyMenu.show(SearchTextField.this, pt.x, pt.y);
			}
		};

		// Execute search immediately (no waiting for timer)
		Action execSearch = new AbstractAction("execute-search")
		{
			public void actionPerformed(ActionEvent ev)
			{
				timerAction.run();
			}
		};

		// Clear field.
		Action cancelSearch = new AbstractAction("cancel-search")
		{
			public void actionPerformed(ActionEvent ev)
			{
				setText("");
			}
		};

		// Install
		bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), execSearch);
		bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelSearch);
		bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_CANCEL, 0), cancelSearch);
		bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_CLEAR, 0), cancelSearch);
		bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), showHistory);
		bindKeystroke(KeyStroke.getKeyStroke(65488, 0), showHistory);
		bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), showHistory);
		bindKeystroke(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), showHistory);
	}

	private void bindKeystroke(KeyStroke key, Action act)
	{
		String name = (String) act.getValue(Action.NAME);
		// Bound for the field and any focused child. The action name is the shared key, so several
		// keystrokes map to one ActionMap entry.
		InputMap imap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap amap = getActionMap();
		imap.put(key, name);
		amap.put(name, act);
	}

	// ==========================================================================
	// intrafield stuff ---------------------------------------------------------
	/**
	 * Get interval between when the Document completely stops changing and when
	 * any search action takes place. Specifically,
	 * {@link #fireTextChangeListeners()} will be called with this value's delay
	 * after the user stops typing. The value is in milliseconds. Invocation of
	 * listeners can always be immediately forced by simply pressing the Enter
	 * key.
	 * 
	 * @return the interval in milliseconds.
	 */
	public long getTypingDelayInterval()
	{
		return typingDelayInterval;
	}

	/**
	 * Set interval between when the Document completely stops changing and when
	 * any search action takes place. Specifically,
	 * {@link #fireTextChangeListeners()} will be called with this value's delay
	 * after the user stops typing. The value is in milliseconds. Invocation of
	 * listeners can always be immediately forced by simply pressing the Enter
	 * key.
	 * 
	 * @param millis the interval in milliseconds.
	 */
	public void setTypingDelayInterval(long millis)
	{
		// Floor of 100 ms; for example, a request for 20 gives 100.
		typingDelayInterval = Math.max(100, millis);
	}

	/**
	 * Register a TextListener to be fired when the text of this component changes
	 * in a <b>definitive</b> way, such as when the text is set or when the user
	 * presses return after typing a new search pattern.
	 * <p>
	 * This routine will ignore any duplicate addition requests.
	 * 
	 * @param tl the new listener.
	 * @see #removeTextChangeListener(java.awt.event.TextListener)
	 * @see #setTypingDelayInterval(long)
	 */
	public void addTextChangeListener(TextListener tl)
	{
		if (tl == null)
		{
			return;
		}
		// Copy-on-write: a new list replaces the old one, so iterators already handed out in
		// fireTextChangeListeners keep a stable snapshot.
		synchronized (listenerLock)
		{
			ArrayList doppleganger = null;
			if (listeners == null)
			{
				doppleganger = new ArrayList(1);
				doppleganger.add(tl);
				listeners = doppleganger;
			}
			else if (!listeners.contains(tl))
			{
				doppleganger = new ArrayList(listeners.size() + 1);
				doppleganger.addAll(listeners);
				doppleganger.add(tl);
				listeners = doppleganger;
			}
		}
	}

	/**
	 * Remove a listener from being notified when the text changes. <br>
	 * This routine will ignore any non-matching removes.
	 * 
	 * @param tl the doomed listener.
	 * @see #addTextChangeListener(java.awt.event.TextListener)
	 */
	public void removeTextChangeListener(TextListener tl)
	{
		if (tl == null)
		{
			return;
		}
		synchronized (listenerLock)
		{
			if (listeners != null && listeners.contains(tl))
			{
				ArrayList doppleganger = new ArrayList(listeners.size());
				listeners.iterator();
				doppleganger.addAll(listeners);
				doppleganger.remove(tl);
				listeners = doppleganger;
			}
		}
	}

	protected void fireTextChangeListeners()
	{
		String s = getText();
		// Reference equality catches two nulls or the same string. Unchanged text never notifies,
		// so a timer run after setText or Enter is a no-op.
		if (s == prevText)
			return;
		if (s != null && prevText != null && s.equals(prevText))
			return;
		prevText = s;
		Iterator it = null;
		TextEvent ev = null;
		synchronized (listenerLock)
		{
			if (listeners == null)
			{
				return;
			}
			// The list is never changed in place, so iterating this snapshot outside the lock is
			// unaffected by concurrent add or remove calls.
			it = listeners.iterator();
			ev = null;
		}
		while (it.hasNext())
		{
			Object cur = it.next();
			try
			{
				TextListener tl = (TextListener) cur;
				// One event is created lazily and shared by all listeners.
				if (ev == null)
					ev = new TextEvent(this, TextEvent.TEXT_VALUE_CHANGED);
				tl.textValueChanged(ev);
			}
			catch (Throwable t)
			{
				// A failing listener is logged and the rest are still notified.
				Debug.exception(
					this,
					"fireTextChangeListeners",
					t,
					true,
					("Processing " + ev + " with " + cur));
			}
		}
	}

	/**
	 * Get the text to be displayed when the field is empty.
	 * 
	 * @return the background text.
	 */
	public String getBackgroundText()
	{
		return bkgText;
	}

	/**
	 * Set the text to be displayed when the field is empty.
	 * 
	 * @param txt the background text.
	 */
	public void setBackgroundText(String txt)
	{
		bkgText = txt;
		invalidate();
		repaint();
	}

	/**
	 * Get the color for displaying the background text.
	 * 
	 * @return the color.
	 */
	public Color getBackgroundTextColor()
	{
		return bkgColor;
	}

	/**
	 * Set the color for displaying the background text.
	 * 
	 * @param c the color.
	 */
	public void setBackgroundTextColor(Color c)
	{
		bkgColor = c;
		repaint();
	}

	/**
	 * Return the icon for this field or
	 * <code>null</code> if none.
	 * 
	 * @return the current icon.
	 */
	public Icon getIcon()
	{
		return icon;
	}

	/**
	 * Set the icon for this field.
	 * 
	 * @param icon the new icon.
	 */
	public void setIcon(Icon icon)
	{
		this.icon = icon;
		label.setIcon(icon);
		label.setVisible(icon != null);
		invalidate();
		setupMargin();
		repaint();
	}

	// ==========================================================================
	// history ------------------------------------------------------------------
	/**
	 * Get the maximum length of the search history maintained by the search field.
	 * A maximum of zero (0) indicates that no history is to be maintained.
	 * 
	 * @return the maximum history size.
	 * @see #setMaximumHistoryLength(int)
	 * @see #getHistory()
	 */
	public int getMaximumHistoryLength()
	{
		return maxHistoryLen;
	}

	/**
	 * Set the maximum length of the search history maintained by the search field.
	 * A maximum of zero (0) indicates that no history is to be maintained.
	 * <p>
	 * Reducing the maximum length does not immediately remove existing entries.
	 * 
	 * @param len the maximum history size.
	 * @see #getMaximumHistoryLength()
	 * @see #setHistory(java.lang.String[])
	 */
	public void setMaximumHistoryLength(int len)
	{
		final boolean hadHistory = maxHistoryLen > 0;
		// Negative values become 0, which hides the history button.
		maxHistoryLen = Math.max(0, len);
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				historyBtn.setVisible(maxHistoryLen > 0);
			}
		});
	}

	/**
	 * Get the minimum string length for the history list.<br>
	 * Entries less than this length will be ignored.
	 * 
	 * @return the minimum history size.
	 * @see #setMinimumHistoryStringLength(int)
	 * @see #getHistory()
	 */
	public int getMinimumHistoryStringLength()
	{
		return minHistoryStringLen;
	}

	/**
	 * Set the minimum string length for the history list.<br>
	 * Entries less than this length will be ignored.
	 * 
	 * @param len the minimum history size.
	 * @see #getMinimumHistoryStringLength()
	 * @see #addToHistory(java.lang.String)
	 */
	public void setMinimumHistoryStringLength(int len)
	{
		minHistoryStringLen = len;
	}

	/**
	 * Get the current list of history entries for the search field.
	 * 
	 * @return the history list, can be zero length.
	 * @see #addToHistory(java.lang.String)
	 * @see #getMaximumHistoryLength()
	 * @see #setHistory(java.lang.String[])
	 */
	public String[] getHistory()
	{
		String[] ss;
		// The history list serves as its own lock.
		synchronized (history)
		{
			// A copy is returned; changing it does not affect the history.
			ss = (String[]) history.toArray(new String[history.size()]);
		}
		return ss;
	}

	/**
	 * Set a new list of history entries for the search field. Will also ensure
	 * that the maximum history length is adjusted, if necessary.
	 * 
	 * @param h the new history list; must not be null.
	 * @see #addToHistory(java.lang.String)
	 * @see #getMaximumHistoryLength()
	 * @see #getHistory()
	 * @see #setMaximumHistoryLength(int)
	 */
	public void setHistory(String[] h)
	{
		// h must not be null. A longer array raises the maximum so no entry is cut.
		if (h.length > maxHistoryLen)
		{
			setMaximumHistoryLength(h.length);
		}
		synchronized (history)
		{
			history.clear();
			history.ensureCapacity(h.length);
			for (int ix = 0; ix < h.length; ix++)
			{
				// Null elements are skipped, so the history can end up shorter than h.
				if (h[ix] != null)
				{
					history.add(h[ix]);
				}
			}
		}
		// Button state is updated on the Swing event thread.
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				historyBtn.setVisible(maxHistoryLen > 0);
				historyBtn.setEnabled(history.size() > 0);
			}
		});
	}

	/**
	 * Clear the history list for the search field. When cleared the visibility and
	 * enabledness of the history button is adjusted as appropriate.
	 * 
	 * @see #getHistory()
	 */
	public void clearHistory()
	{
		synchronized (history)
		{
			history.clear();
		}
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				historyBtn.setVisible(maxHistoryLen > 0);
				historyBtn.setEnabled(history.size() > 0);
			}
		});
	}

	/**
	 * Add the specified string to the head of the list of history entries for the
	 * search field. If the history length is disabled the string will never be
	 * added. An existing entry that is a prefix of the new string is replaced.
	 * Adding an entry enables the history button.
	 * 
	 * @param toAdd the new entry, can be null to ignore.
	 * @see #setHistory(java.lang.String[])
	 * @see #getMaximumHistoryLength()
	 * @see #getHistory()
	 * @see #setMaximumHistoryLength(int)
	 * @see #setMinimumHistoryStringLength(int)
	 * @see #getMinimumHistoryStringLength()
	 */
	public void addToHistory(String toAdd)
	{
		if (toAdd == null)
		{
			return;
		}
		if (maxHistoryLen <= 0)
		{
			return;
		}
		// With the default of 3, the empty text left by clearing the field never enters the
		// history. A minimum of 0 or less admits the empty string.
		if (toAdd.length() < minHistoryStringLen)
		{
			return;
		}
		synchronized (history)
		{
			// Only the first entry that is a prefix of the new text is removed; an exact duplicate
			// counts as a prefix. For example, ["sea", "foo"] plus "search" gives ["search",
			// "foo"].
			for (int ix = 0; ix < history.size(); ix++)
			{
				String s = (String) history.get(ix);
				if (toAdd.startsWith(s))
				{
					history.remove(ix);
					break;
				}
			}
			// Trims to maxHistoryLen-1 so that, after the insert at the head, the size is at most
			// maxHistoryLen. For example, 10 entries with a maximum of 10 drop index 9, then the
			// new entry makes 10. A lowered maximum is enforced here.
			while (history.size() > (maxHistoryLen - 1))
			{
				history.remove(maxHistoryLen - 1);
			}
			history.add(0, toAdd);
		}
		historyBtn.setEnabled(true);
	}

	// ==========================================================================
	// internals ----------------------------------------------------------------
	protected Point getHistoryPopupLocation()
	{
		// The popup opens at the right edge of the history button, level with the bottom of the
		// text area inside the border.
		int x = historyBtn.getX() + historyBtn.getWidth();
		int y = getHeight() - getInsets().bottom;
		return new Point(x, y);
	}

	protected boolean prepareHistoryMenu()
	{
		// Stale items are cleared even when false is returned, which means no menu is shown.
		historyMenu.removeAll();
		if (maxHistoryLen < 1)
		{
			return false;
		}
		String[] itemList = getHistory();
		if (itemList == null || itemList.length == 0)
		{
			return false;
		}
		ActionListener l = new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				// Choosing an entry goes through setText, so it fires listeners and moves to the
				// head of the history.
				String s = ((JMenuItem) ev.getSource()).getText();
				setText(s);
			}
		};
		for (int ix = 0; ix < itemList.length; ix++)
		{
			JMenuItem item = historyMenu.add(itemList[ix]);
			item.addActionListener(l);
		}
		return true;
	}

	public void setText(String text)
	{
		// Null is stored as the empty string, so history and listeners never see null from here.
		if (text == null)
			text = "";
		super.setText(text);
		// Called by the JTextField constructor before this class's fields are initialized.
		if (closeBtn == null)
			return;
		addToHistory(text);
		closeBtn.setVisible(hasText() || isEditing);
		repaint();

		// Set forces event
		fireTextChangeListeners();
	}

	/**
	 * Test or determine if the field has text: it is non-null and has length.
	 * 
	 * @return <code>true</code> if there is non-null, non-0 length text.
	 */
	public boolean hasText()
	{
		// Reads the document through JTextField directly.
		String text = super.getText();
		return text != null && text.length() > 0;
	}

	public Dimension getPreferredSize()
	{

		Insets insets = getInsets();
		// The base width already includes the border insets, and the margin border is part of
		// them.
		Dimension baseSize = super.getPreferredSize();
		Dimension closeSize = closeBtn.getPreferredSize();
		Dimension histSize = historyBtn.getPreferredSize();
		Dimension labelSize = label.getPreferredSize();

		int h = Math.max(baseSize.height, closeSize.height);
		h = Math.max(h, histSize.height);
		if (label.isVisible())
		{
			// The label's height counts the insets because the label sits inside the border area.
			h = Math.max(h, labelSize.height + insets.top + insets.bottom);
		}

		return new Dimension(baseSize.width, h);
	}

	/** Position the history button, icon label and close button in the margins. */
	public void doLayout()
	{
		super.doLayout();

		Insets insets = getInsets();
		Dimension dim = getSize();
		int width = dim.width - insets.left - insets.right;
		int height = dim.height - insets.top - insets.bottom;
		Dimension closeSize = closeBtn.getPreferredSize();
		Dimension histSize = historyBtn.getPreferredSize();
		int iconWidth = (icon == null) ? 0 : label.getPreferredSize().width;
		int iconHeight = (icon == null) ? 0 : label.getPreferredSize().height;

		int w;
		int h;
		int y;
		int x;

		w = histSize.width;
		h = Math.min(height, histSize.height);
		// The buttons and icon sit in the left margin made by setupMargin, just outside the text
		// area. For example, with a 2-pixel text border, a 20-wide history button and a 16-wide
		// label: insets.left = 2+20+3+16+3 = 44, the history button starts at 44-20-2 = 22, and
		// the label at 22-16-3 = 3.
		x = insets.left - w - 2;
		y = insets.top + Math.max(0, height - h) / 2;
		historyBtn.setBounds(x, y, w, h);

		w = iconWidth;
		h = Math.min(height, iconHeight);
		x = x - w - PADDING;
		y = insets.top + Math.max(0, height - h) / 2;
		label.setBounds(x, y, w, h);

		w = closeSize.width;
		h = Math.min(height, closeSize.height);
		// The close button starts one pixel into the right margin, which setupMargin sized to the
		// button's width plus PADDING.
		x = dim.width - insets.right + 1;
		y = insets.top + Math.max(0, height - h) / 2;
		closeBtn.setBounds(x, y, w, h);
	}

	public void setBorder(Border b)
	{
		if (uberBorder == null)
		{
			textBorder = b;
			super.setBorder(b);
			return;
		}

		// Once the margin exists, every new border is wrapped with it so the buttons keep their
		// space. A null border becomes an empty one so the compound still has an outer part.
		textBorder = (b != null) ? b : BorderFactory.createEmptyBorder();
		uberBorder = BorderFactory.createCompoundBorder(textBorder, marginBorder);
		super.setBorder(uberBorder);
	}

	public Border getBorder()
	{
		// Callers get back the border they set, not the compound that includes the button margin.
		if (textBorder != null)
		{
			return textBorder;
		}
		return super.getBorder();
	}

	private void setupMargin()
	{
		Dimension histSize = historyBtn.getPreferredSize();
		Dimension closeSize = closeBtn.getPreferredSize();

		// Margin widths reserve room for the buttons and icon inside the border. For example, a
		// 20-wide history button and a 16-wide icon give left = 20+3+16+3 = 42.
		int left = histSize.width + PADDING;
		int right = closeSize.width + PADDING;
		if (icon != null)
		{
			left += icon.getIconWidth() + PADDING;
		}

		marginBorder = BorderFactory.createEmptyBorder(0, left, 0, right);
		// Field initializers run after the superclass constructor, so any border stored in
		// textBorder while JTextField was being built has been reset to null by now. The UI border
		// is therefore picked up from super.getBorder().
		if (textBorder == null)
		{
			textBorder = super.getBorder();
		}
		if (textBorder == null)
		{
			textBorder = BorderFactory.createEmptyBorder();
		}
		uberBorder = BorderFactory.createCompoundBorder(textBorder, marginBorder);
		super.setBorder(uberBorder);
	}

	/** Paint over the textfield if the text is empty and not being edited. */
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (!isEditing && !hasText() && bkgText != null)
		{
			Graphics gc = null;

			try
			{
				Insets insets = getInsets();
				Dimension dim = getSize();
				Dimension bsize = historyBtn.getSize();
				int textHeight = dim.height - insets.bottom - insets.top;

				// A copy is used so the font and colour changes do not carry over to other
				// painting.
				gc = g.create();
				gc.setFont(getFont());
				gc.setColor(bkgColor);
				FontMetrics fm = gc.getFontMetrics();
				// Centres the hint vertically in the text area. For example, a height of 20 with
				// ascent 12 and descent 4 gives vPad 2 and a baseline at top+14.
				int vPad = Math.max(0, textHeight - fm.getAscent() - fm.getDescent()) / 2;
				gc.drawString(
					bkgText,
					insets.left,
					insets.top + fm.getAscent() + vPad);
			}
			finally
			{
				if (gc != null)
				{
					gc.dispose();
				}
			}
		}
	}
}
