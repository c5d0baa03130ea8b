/*
 * Builds the participant list panel: a table of clients and groups whose columns are pluggable
 * ParticipantInfoColumn objects, a strip of status panes beneath it, a hover profile popup, and a
 * sort and filter popup opened from the scroll pane's corner button. Registered columns are kept
 * in a list and pushed into the shared ParticipantTableModel and column model only while
 * connected; connection events show or hide them on the Swing thread. Mouse, selection and model
 * events from the table become column click calls, context menu requests and
 * ParticipantSelectionEvents for registered listeners. setClient binds the model and property
 * listeners to the client list, and start and stop attach or clear the profile data source.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ContextMenuListener;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.ParticipantInfoKeepOnTopFilter;
import com.dormelio.groupware.ParticipantInfoManager;
import com.dormelio.groupware.ParticipantKeepOnTopColumn;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.SortableInfoColumn;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CPopupMenu;
import com.dormelio.gui.CTable;
import com.dormelio.gui.CTableHeader;
import com.dormelio.gui.VariableRenderer;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This class describes the participant information table.  Participant
 * information is defined by a list of individual columns.  These columns may
 * be static or dynamic in nature; individual column classes are responsible for
 * representing themselves.  This class adds a sort button to the upper right
 * corner of the table's scroll pane.
 */
public class ParticipantInfoBean extends ApplicationBean
    implements TableModelListener, PropertyChangeListener,
               ListSelectionListener, ParticipantInfoManager,
               ConnectionListener
{

    /**
     * Leaves 6-pixel horizontal and vertical gaps between the description label in the north, the
     * scroller in the center and the status strip in the south.
     */
    BorderLayout beanLayout = new BorderLayout(6, 6);

    /**
     * Shows the text given to setParticipantDescription and stays hidden while that text is null
     * or empty.
     */
    JLabel participantsDescription;

    /** Column headers for participant list */
    CTableHeader tHeader = new CTableHeader();

    /** Participant list JTable */
    JTable tUsers = new CTable();

    /** Table Model for participant table. */
    ParticipantTableModel tModel = new ParticipantTableModel();

    /** Text renderer for the participant name column. */
    ParticipantInfoTextRenderer tRenderer;

    /** Renderer for columns whose value class is Object. */
    VariableRenderer vRenderer = new VariableRenderer();

    /** Scroll pane for participant table */
    JScrollPane participantScroller;

    /** Column info for column 0 */
    NameInfoColumn nameCol = new NameInfoColumn();

    /**
     * The list of registered columns.  We manage this list rather than
     * delegating to the column model in order to manage column availability
     * (connected vs. disconnected).
     */
    ArrayList columns = new ArrayList();

    /**
     * Copy-on-write list of ParticipantSelectionListener: adding and removing replace the whole
     * list under the bean's lock, so fireSelectionChanged can walk whatever list it reads without
     * locking.
     */
    ArrayList selectionListeners = new ArrayList();
    /**
     * The single context menu listener; addContextMenuListener refuses another one while this is
     * set.
     */
    ContextMenuListener contextListener = null;

    /**
     * Set and cleared on the Swing thread by connectionStatusChanged; while true, addColumn and
     * removeColumn also show or hide the column in the table instead of only updating the list.
     */
    boolean connected = false;   // True while we're connected to a session
    /**
     * Shared with tHeader in jbInit, so the table and its header work on the same TableColumn
     * objects.
     */
    TableColumnModel columnModel; // accessor for tUsers columns

    JPanel pStatus = new JPanel(); // Grid of InfoPanes - across bottom
    /**
     * Zero rows with one column stacks the panes vertically; addStatusPane and removeStatusPane
     * adjust the row count as panes come and go.
     */
    GridLayout gridLayout = new GridLayout(0, 1, 0, 0);

    I18n i18n = new I18n(this);
    /**
     * Becomes true only after the constructor has built the table and shown the name column; until
     * then showColumn skips its event-thread check.
     */
    boolean initialized = false;

    // "tooltip" window data
    ProfileDataAPI profileAPI = null;
    /**
     * Pane inside the current profile popup, or null; showUserInfo builds a new pane each time and
     * stores it here only at its end, and hideUserInfo clears it.
     */
    JTextPane profilePane = null;
    /**
     * Table row under the mouse for the profile popup, -1 when none; mouse moves compare against
     * it so staying in one row does not reschedule the popup.
     */
    int profileRow = -1;
    /**
     * Runs showUserInfo when the delay set by tUsers_mouseMoved expires.
     */
    LightweightTimer profileShowTimer = null;
    /**
     * Runs hideUserInfo; scheduled 200 ms after the mouse leaves the table or the popup, and
     * cancelled when the mouse enters either again.
     */
    LightweightTimer profileHideTimer = null;
    /**
     * The popup currently on screen, as returned by PopupFactory, or null when none is shown.
     */
    Popup profilePopup = null;
    /**
     * Dismisses the popup when our window loses focus. A single instance is kept so that it is
     * registered at most once with a window.
     */
    WindowFocusListener profileFocusListener = new WindowAdapter()
    {
        // Any focus loss of the window hides the profile popup, so it does not stay floating over
        // other windows.
        public void windowLostFocus(WindowEvent e)
        {
            hideUserInfo();
        }
    };

    /** sort button icon */
    ImageIcon sortButtonIcon = i18n.getIcon("ParticipantInfoBean.showSortIcon");

    /**
     * This button is added to the right side of the table header and opens
     * the sort popup.  A ghosted row is displayed here when the table is
     * scrollable.
     */
    private JComponent sortButton = new JLabel(sortButtonIcon)
    {
        // Gives the same localized tooltip wherever the mouse is, instead of the per-point lookup
        // of JComponent.
        public String getToolTipText(MouseEvent e)
        {
            return i18n.getString("ParticipantInfoBean.sortToolTip");
        }

        // After normal painting, part of the button is filled with the table background so the
        // corner looks like a continuation of the table's empty rows.
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            if (tUsers != null)
            {
                // The vertical scrollbar is present when tUsers is narrower
                // than the table header.
                Insets insets = getInsets();
                int rowHeight = tUsers.getRowHeight();
                // Filling starts one row height below the top inset; e.g. row height 18 and top
                // inset 1 give topY 19, leaving the header-height strip showing the icon.
                int topY = rowHeight + insets.top;
                // The bottom limit follows the table's position and height less the bottom inset;
                // when it is not below topY nothing is filled.
                int bottomY = tUsers.getY() + tUsers.getHeight() -
                    insets.bottom;
                if ((tUsers.getBounds().width < tHeader.getBounds().width) &&
                    (topY < bottomY))
                {
                    g.setColor(UIManager.getColor("Table.background"));
                    g.fillRect(insets.left, topY,
                               getWidth() - insets.left - insets.right,
                               bottomY - topY);
                }
            }
        }
    };

    /**
     * Keep-me-on-top menu item, created on the first showSortPopup and reused by every later
     * popup.
     */
    private CCheckBoxMenuItem keepMeOnTop = null;

    /**
     * Keep-chairs-on-top menu item, created selected on the first showSortPopup; propertyChange
     * renames it when the moderators label changes.
     */
    private CCheckBoxMenuItem keepChairsOnTop = null;

    /**
     * Attached when the keep-on-top options are not exclusive: each item's state change goes to
     * the model on its own, with true as the second argument.
     */
    ItemListener keepOnTopListener = new ItemListener()
    {
        public void itemStateChanged(ItemEvent e)
        {
            if (e.getSource() == keepMeOnTop)
            {
                tModel.setKeepMeOnTop(keepMeOnTop.isSelected(), true);
            }
            else if (e.getSource() == keepChairsOnTop)
            {
                tModel.setKeepChairsOnTop(keepChairsOnTop.isSelected(), true);
            }
        }
    };

    /**
     * Attached when the options are exclusive: selecting one item clears the other, then both
     * states go to the model with false and it is sorted once. Example: chairs item checked, user
     * checks the me item, so chairs is cleared, setKeepMeOnTop(true, false) and
     * setKeepChairsOnTop(false, false) run, then sort. setSelected fires no ActionEvent, so
     * clearing the other item does not re-enter this listener.
     */
    ActionListener keepOnTopExclusiveActionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            if ((e.getSource() == keepMeOnTop) && keepMeOnTop.isSelected())
            {
                keepChairsOnTop.setSelected(false);
            }
            else if ((e.getSource() == keepChairsOnTop) &&
                     keepChairsOnTop.isSelected())
            {
                keepMeOnTop.setSelected(false);
            }
            tModel.setKeepMeOnTop(keepMeOnTop.isSelected(), false);
            tModel.setKeepChairsOnTop(keepChairsOnTop.isSelected(), false);
            tModel.sort();
        }
    };

    // Cached class lookups
    static Class setClass;
    /**
     * Each of these Class fields is filled on first use by loadClass through an inline null check;
     * if two threads race, both lookups yield the same Class object.
     */
    static Class profileDataApiClass;
    static Class objectClass;
    static Class clientInfoClass;
    static Class clientGroupClass;

    //Constructor
    public ParticipantInfoBean()
    {
        // Steps run in a fixed order: filter descriptions go to the model, jbInit builds the
        // table, the name column is shown, and only then is initialized set, which turns on
        // showColumn's event-thread check.
        try
        {
            setParticipantFiltersDescriptions();
            jbInit();
            showColumn(nameCol, 0);
            initialized = true;

            // The two timers wrap showUserInfo and hideUserInfo; the mouse handlers schedule and
            // cancel them with the delays used below.
            Runnable r = new Runnable()
            {
                public void run()
                {
                    showUserInfo();
                }
            };
            profileShowTimer = new LightweightTimer((byte) 2, r);

            r = new Runnable()
            {
                public void run()
                {
                    hideUserInfo();
                }
            };
            profileHideTimer = new LightweightTimer((byte) 2, r);
        }
        catch (Exception ex)
        {
            // A failure here is logged and the bean is left partly built rather than the
            // constructor throwing.
            Debug.exception(this, "ParticipantInfoBean", ex, true);
        }
    }

    /**
     * Uses the given connection and registers this bean for its connection
     * events as well as for chair and moderator label changes.
     * @param connection The client connection instance that this bean is to
     * utilize for network communication.
     */
    public void setClient(Client connection)
    {
        // The connection listener is added right after changeClient; the model binding and
        // property listeners below use the clients field, and failures among them are logged
        // rather than thrown.
        changeClient(connection);
        connection.addConnectionListener(this);
        try
        {
            tModel.setClientList(clients);
            // "chair" changes refresh the column headers, "Label.Moderator" updates the renderer's
            // moderator text, and "Label.Moderators" renames the keep-chairs-on-top item, all
            // handled in propertyChange.
            clients.addPropertyChangeListener("chair", this);
            clients.addPropertyChangeListener("Label.Moderator", this);
            clients.addPropertyChangeListener("Label.Moderators", this);
        }
        catch (Exception ex)
        {
            Debug.exception(this, "ParticipantInfoBean", ex, true);
        }
    }

    //Component initialization
    private void jbInit() throws Exception
    {
        // The same text is also returned by the overridden getToolTipText, which ignores the mouse
        // position.
        sortButton.setToolTipText(i18n.getString("ParticipantInfoBean.sortToolTip"));
        sortButton.setBackground(UIManager.getColor("TableHeader.background"));
        // The table header cell border is applied for every look-and-feel code except 503.
        if (Platform.getLAF() != 503)
        {
            sortButton.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        }
        // The sort popup opens on mouse press and is rebuilt from the current columns each time.
        sortButton.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent event)
            {
                showSortPopup();
            }
        });

        // The renderer starts with the current moderator label and the localized "me" text;
        // propertyChange keeps the moderator label current afterwards.
        tRenderer = new ParticipantInfoTextRenderer();
        tRenderer.setModeratorDescription(LabelProps.get(clients, "Label.Moderator"));
        tRenderer.setMyDescription(i18n.getString("ParticipantInfoBean.me"));

        participantsDescription = new JLabel();
        participantsDescription.setVisible(false);

        setLayout(beanLayout);

        add(participantsDescription, BorderLayout.NORTH);

        // Setup the accessibility information for the table
        AccessibilityUtils.setAccessibleInfo(tUsers,
                                             i18n.getString("Participants.accessibleTableName"));

        // Width is unbounded; the preferred height set here is replaced in tableChanged by one
        // derived from the row count.
        tUsers.setMaximumSize(new Dimension(Integer.MAX_VALUE, 214783647));
        // Default setting for users table
        tUsers.setPreferredSize(new Dimension(200, 0));
        // Columns are never generated from the model; every visible column is made in showColumn
        // so it can carry its ParticipantInfoColumn as identifier, which the click and header code
        // cast back.
        tUsers.setAutoCreateColumnsFromModel(false);
        tUsers.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        // Default setting for users table
        tUsers.setRowMargin(0);
        tUsers.setShowHorizontalLines(false);
        tUsers.setShowVerticalLines(true);
        tUsers.setGridColor(new Color(231, 231, 231));
        // Runtimes matching 1.1 get no vertical gap between cells; all others get one pixel in
        // both directions.
        if (Platform.checkJavaVersion("1.1*"))
        {
            tUsers.setIntercellSpacing(new Dimension(1, 0));
        }
        else
        {
            tUsers.setIntercellSpacing(new Dimension(1, 1));
        }
        tUsers.setTableHeader(tHeader);
        tUsers.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // Neutralize the menu-shortcut + up/down key bindings
        tUsers.registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        tUsers.registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        tUsers.registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        tUsers.registerKeyboardAction(null, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Clear the table's own focus traversal keys so the inherited ones apply
        if (Platform.checkJavaVersion("1.4+"))
        {
            // setFocusTraversalKeys is called reflectively with a null set for forward (0) and
            // backward (1) keys; any failure is swallowed and the table keeps its current keys.
            try
            {
                Method setFocusTraversalKeysMethod =
                    tUsers.getClass().getMethod("setFocusTraversalKeys", new Class[] {
                                                Integer.TYPE, setClass == null ? setClass = ParticipantInfoBean.loadClass("java.util.Set") : setClass });

                final int FORWARD_TRAVERSAL_KEYS = 0;
                final int BACKWARD_TRAVERSAL_KEYS = 1;

                setFocusTraversalKeysMethod.invoke(tUsers, new Object[] {
                                                                         new Integer(FORWARD_TRAVERSAL_KEYS), null });
                setFocusTraversalKeysMethod.invoke(tUsers, new Object[] {
                                                                         new Integer(BACKWARD_TRAVERSAL_KEYS), null });
            }
            catch (Exception ex)
            {
            }
        }

        // A press focuses the table, clears the selection when the row holds no client or group,
        // and offers a context menu; a release either offers the context menu again or runs the
        // column click handling.
        tUsers.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                tUsers.requestFocus();
                int row = tUsers.rowAtPoint(e.getPoint());
                if (tModel.getClientOrGroup(row) == null)
                {
                    tUsers.clearSelection();
                }

                fireContextMenu(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                // Platforms report the popup trigger on press or on release, so both paths go
                // through fireContextMenu, which checks the trigger itself.
                if (e.isPopupTrigger())
                {
                    fireContextMenu(e);
                }
                else
                {
                    tUsers_mouseClicked(e);
                }
            }

            public void mouseEntered(MouseEvent e)
            {
                tUsers_mouseEntered(e);
            }

            public void mouseExited(MouseEvent e)
            {
                tUsers_mouseExited(e);
            }
        });

        MouseMotionListener mover = new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent e)
            {
                tUsers_mouseMoved(e);
            }
        };

        tUsers.addMouseMotionListener(mover);

        // Each change of the table selection, including intermediate adjusting ones, fires a
        // ParticipantSelectionEvent to the registered listeners.
        tUsers.getSelectionModel().addListSelectionListener(this);

        // Header clicks act on release, where tHeader_mouseClicked maps the x position to a
        // column.
        tHeader.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                tHeader_mouseClicked(e);
            }
        });

        // Default width is 225; minimum height 100 and preferred height 200.
        setMinimumSize(new Dimension(225, 100));
        setPreferredSize(new Dimension(225, 200));
        pStatus.setLayout(gridLayout);
        add(pStatus, BorderLayout.SOUTH);

        // Both the table and this bean listen to the model; the bean's tableChanged recomputes the
        // table's preferred height and fires a selection event.
        tModel.addTableModelListener(tUsers);
        tModel.addTableModelListener(this);
        tModel.setSelectionModel(tUsers.getSelectionModel());
        columnModel = tUsers.getColumnModel();        // get references to
        tHeader.setColumnModel(columnModel);          // table components
        // With reordering off, view positions change only through the moveColumn in showColumn.
        tHeader.setReorderingAllowed(false);
        if (Platform.checkJavaVersion("1.1*"))
        {
            tHeader.setPreferredSize(new Dimension(1, 18));
        }
        columnModel.addColumnModelListener(tHeader);
        tUsers.setModel(tModel);

        // The custom viewport stretches the table to at least the viewport height, so the empty
        // area below the rows still belongs to tUsers.
        FullSizeViewport vp = new FullSizeViewport(this);
        vp.setView(tUsers);

        participantScroller = new JScrollPane();
        participantScroller.setViewport(vp);
        // The vertical scroll bar is always present, which keeps the upper right corner, and so
        // sortButton, visible.
        participantScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        participantScroller.setAutoscrolls(true);
        participantScroller.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER,
                                      sortButton);
        // For look-and-feel code 502 the scroller background is cleared and a 2-pixel empty border
        // is wrapped around its existing border.
        if (Platform.getLAF() == 502)
        {
            participantScroller.setBackground(null);
            participantScroller.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2), participantScroller.getBorder()));
        }

        this.add(participantScroller, BorderLayout.CENTER);
    }

    /**
     * Setup the participant filter descriptions to represent the preset
     * filters 1) Keep Me on Top and 2) Keep Chairs on Top.
     */
    private void setParticipantFiltersDescriptions()
    {
        // Both descriptions use the same keepOnTop message, filled first with the "me" text and
        // then with the moderators label; the model receives the chairs text first.
        String meString = i18n.getString("ParticipantInfoBean.me");
        String keepMeOnTopFilterStr = i18n.getString("ParticipantInfoBean.keepOnTop",
                                                     meString);
        meString = LabelProps.get(getClientList(), "Label.Moderators");
        String keepChairOnTopFilterStr = i18n.getString("ParticipantInfoBean.keepOnTop",
                                                        meString);
        tModel.setParticipantFiltersDescriptions(keepChairOnTopFilterStr,
                                                 keepMeOnTopFilterStr);
    }

    /** Called when this bean has been started */
    public void start()
    {
        // The best ProfileDataAPI is looked up on every start; when none is found the renderer is
        // left unchanged and profile popups fall back to the annotated name.
        profileAPI = (ProfileDataAPI) Imps.findBest(profileDataApiClass == null ? profileDataApiClass = ParticipantInfoBean.loadClass("com.dormelio.groupware.imps.ProfileDataAPI") : profileDataApiClass);
        if (profileAPI != null)
        {
            tRenderer.setProfileDataAPI(profileAPI);
        }
    }

    /** Called when this bean has been stopped */
    public void stop()
    {
        // After stop, showUserInfo can only use the plain-text fallback.
        tRenderer.setProfileDataAPI(null);
        profileAPI = null;
    }

    /** @return The total number of columns known to this info bean */
    public int getColumnCount()
    {
        // Counts registered columns only; the name column shown by the constructor is never in
        // this list.
        return columns.size();
    }

    /**
     * Register a ParticipantInfoColumn with the participant list.  The added
     * column will be inserted at the given position.
     */
    public void addColumn(ParticipantInfoColumn col, int where)
    {
        // Calls from other threads are logged but still carried out.
        if (!SwingUtilities.isEventDispatchThread())
        {
            Debug.error("Adding column from outside of event thread");
        }

        // The position is clamped into 0..size; e.g. 7 with three registered columns inserts at 3,
        // and -2 inserts at 0.
        if (where < 0)
        {
            where = 0;
        }
        if (where > columns.size())
        {
            where = columns.size();
        }

        columns.add(where, col);
        // While disconnected the column is only remembered; the next connection event shows it
        // with the rest.
        if (connected)
        {
            showColumn(col, where);
        }
    }

    /**
     * Retrieve a column that was registered with the participant list.
     * @param where The current index of the requested column
     * @return The column currently assigned the given index
     */
    public ParticipantInfoColumn getColumn(int where)
    {
        // Throws IndexOutOfBoundsException for an index outside the registered list.
        return (ParticipantInfoColumn) columns.get(where);
    }

    /**
     * Remove a ParticipantInfoColumn that was previously registered with the
     * participant list.
     */
    public void removeColumn(ParticipantInfoColumn col)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            Debug.error("Removing column from outside of event thread");
        }

        // Hidden before leaving the list; hideColumn returns quietly when the column is not in the
        // table.
        if (connected)
        {
            hideColumn(col);
        }
        // A column that was never registered leaves the list unchanged.
        columns.remove(col);
    }

    /**
     * Remove a ParticipantInfoColumn that was previously registered with the
     * participant list.
     */
    public void removeColumn(int where)
    {
        // getColumn throws for a bad index, so then nothing is removed.
        ParticipantInfoColumn col = getColumn(where);
        removeColumn(col);
    }

    /**
     * Bring up the sort popup menu.  It is one-time use and updated every time
     * it is shown.
     */
    final void showSortPopup()
    {
        // The exclusive setting is read each time, but listeners are attached only when the items
        // are first created, so its value at the first popup decides the behaviour. new Boolean
        // yields true only for "true" in any letter case.
        boolean keepOnTopExclusive =
            new Boolean(i18n.getString("ParticipantInfoBean.keepOnTopExclusive"));

        // Lazily load the specified options to keep me on top or chairs on
        // top.
        if (keepMeOnTop == null)
        {
            // The me item starts unchecked, and the model is set to match with false as the second
            // argument.
            String meString = i18n.getString("ParticipantInfoBean.me");
            keepMeOnTop =
                new CCheckBoxMenuItem(i18n.getString("ParticipantInfoBean.keepOnTop",
                                                     meString),
                                      false);
            keepMeOnTop.setToolTipText(i18n.getString("ParticipantInfoBean.keepOnTopToolTip",
                                                      meString));
            tModel.setKeepMeOnTop(false, false);

            if (keepOnTopExclusive)
            {
                keepMeOnTop.addActionListener(keepOnTopExclusiveActionListener);
            }
            else
            {
                keepMeOnTop.addItemListener(keepOnTopListener);
            }
        }
        if (keepChairsOnTop == null)
        {
            // At the time of creation the chairs filter is applied by default.
            String chairDesc = LabelProps.get(getClientList(),
                                              "Label.Moderators");
            keepChairsOnTop =
                new CCheckBoxMenuItem(i18n.getString("ParticipantInfoBean.keepOnTop",
                                                     chairDesc),
                                      true);
            keepChairsOnTop.setToolTipText(i18n.getString("ParticipantInfoBean.keepOnTopToolTip",
                                                          chairDesc));
            tModel.setKeepChairsOnTop(true, false);

            if (keepOnTopExclusive)
            {
                keepChairsOnTop.addActionListener(keepOnTopExclusiveActionListener);
            }
            else
            {
                keepChairsOnTop.addItemListener(keepOnTopListener);
            }
        }

        // This variable will be used to keep dynamic columns (determined at
        // runtime) in order to be added as "sort by" menu items to the choices
        // for sorting later on.
        TreeMap sortableColumns;

        // Items are collected keyed by their menu text and ordered by StringComparator; two
        // columns giving the same text keep only the later item in the menu, though both stay in
        // the button group and the lookup map.
        sortableColumns = new TreeMap(new StringComparator());

        ArrayList filterableColumns = new ArrayList();

        // Maps each sort menu item to its SortableInfoColumn for this popup only; the listener
        // below reads it to find the clicked column and the others.
        final HashMap menuSortableInfoColumnMap = new HashMap();

        // Checking an item whose column is not already order 1 sets it to 1, sets every other
        // listed column to -1 and asks the model to update its sort columns; unchecking sets the
        // column to -1 without that update. Example: A at order 1 and B at order 2, checking B
        // leaves B at 1 and A at -1.
        ActionListener sortMenuListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JCheckBoxMenuItem source = null;
                if (e.getSource() instanceof JCheckBoxMenuItem)
                {
                    source = (JCheckBoxMenuItem) e.getSource();
                    // Try to find the sortable info column for the menu item that was clicked on.
                    SortableInfoColumn sourceColumn = (SortableInfoColumn) menuSortableInfoColumnMap.get(source);
                    if (source.isSelected())
                    {
                        if (sourceColumn.getSortOrder() != 1)
                        {
                            sourceColumn.setSortOrder(1);
                            for (Iterator it = menuSortableInfoColumnMap.keySet().iterator(); it.hasNext();)
                            {
                                JCheckBoxMenuItem sortItem = (JCheckBoxMenuItem) it.next();
                                if (sortItem != source)
                                {
                                    // Switch off sorting for all the other columns.
                                    ((SortableInfoColumn) menuSortableInfoColumnMap.get(sortItem)).setSortOrder(-1);
                                }
                            }

                            tModel.updateSortColumns();
                        }
                    }
                    else
                    {
                        // Deselected, so stop sorting by this column.
                        sourceColumn.setSortOrder(-1);
                    }
                }
            }
        };

        // The group keeps at most one sort item checked at a time.
        ButtonGroup columnOrderGroup = new ButtonGroup();
        JCheckBoxMenuItem selection = null;

        // The chosen item ends up being the default column, or any later column whose positive
        // sort order is smaller than the current choice's; 9999 lets the first positive order win
        // when there is no default.
        int mostSignificantSortOrder = 9999;
        /*
         * Walk through the list of columns.  Each enabled SortableInfoColumn
         * gets a "sort by" menu item.  The default sort column, or the column
         * with the most significant sort order, becomes the selected item and
         * sorting is switched off for the previously selected column.
         */
        for (int c = 0; c < tModel.getColumnCount(); c++)
        {
            ParticipantInfoColumn infoCol = tModel.getColumn(c);

            /*
             * If the column is a filtered column, let's add it to a list of
             * filtered columns.  We will add descriptions of menu items for
             * each of the available filter options.
             */
            if (infoCol instanceof ParticipantKeepOnTopColumn)
            {
                filterableColumns.add(infoCol);
            }

            if (infoCol instanceof SortableInfoColumn)
            {
                SortableInfoColumn sortable = (SortableInfoColumn) infoCol;
                if (sortable.isEnabled())
                {
                    String sortByString = i18n.getString("ParticipantInfoBean.sortBy",
                                                         infoCol.getDescription());

                    JCheckBoxMenuItem sortItem = new JCheckBoxMenuItem(sortByString);
                    sortItem.setToolTipText(sortable.getSortDescription());
                    sortItem.addActionListener(sortMenuListener);
                    // Add it to a group, forces XOR
                    columnOrderGroup.add(sortItem);

                    // A default column is taken only when nothing was chosen before it, and its
                    // order becomes the bar later columns must beat.
                    if (sortable.isDefaultSortColumn() && (selection == null))
                    {
                        mostSignificantSortOrder = sortable.getSortOrder();
                        selection = sortItem;
                    }

                    // A later column with a smaller positive order takes over and the previous
                    // choice's column is set to -1. Example: default A with order 3, then B with
                    // order 1: A is picked first, then 1 < 3 sets A to -1 and picks B. The lookup
                    // finds the previous item because items are put into the map at the end of
                    // earlier passes.
                    if ((sortable.getSortOrder() > 0) && (mostSignificantSortOrder > sortable.getSortOrder()))
                    {
                        if (selection != null)
                        {
                            ((SortableInfoColumn) menuSortableInfoColumnMap.get(selection)).setSortOrder(-1);
                        }
                        mostSignificantSortOrder = sortable.getSortOrder();
                        selection = sortItem;
                    }

                    sortableColumns.put(sortByString, sortItem);
                    menuSortableInfoColumnMap.put(sortItem, sortable);
                }
            }
        }
        if (selection != null)
        {
            // Checked after the loop; setSelected fires no ActionEvent, so the sort listener does
            // not run for this.
            selection.setSelected(true);
        }

        // We hold off on adding any partipant info column specific entries to
        // the popup menu until the algorithm above has accumulated a set of
        // options ordered alphabetically by their menu text.  They are now
        // taken from the map in key order and added to the menu.

        JPopupMenu sortPopup = new CPopupMenu();

        Iterator dynamicList = sortableColumns.values().iterator();
        while (dynamicList.hasNext())
        {
            sortPopup.add((JCheckBoxMenuItem) dynamicList.next());
        }

        // Separates column sort items from the fixed keep-on-top items; it is added even when no
        // sortable column exists.
        sortPopup.addSeparator();

        // Add a fixed set of options ("Keep Chair/Me on Top") that will always
        // remain fixed in the set of items on the menu, compared to the
        // dynamic set of items above.

        sortPopup.add(keepMeOnTop);
        sortPopup.add(keepChairsOnTop);

        // Makes sure exactly one separator precedes the first filter item, and none appears when
        // no column supplies a filter.
        boolean hasSeparatorBeenAdded = false;

        /*
         * Now let's add the participant columns whose subset can be controlled
         * in the menu as well.
         */
        Iterator dynamicFilterColumns = filterableColumns.iterator();
        while (dynamicFilterColumns.hasNext())
        {
            final ParticipantKeepOnTopColumn filterColumn =
                (ParticipantKeepOnTopColumn) dynamicFilterColumns.next();

            // A null filter array and null entries are skipped.
            ParticipantInfoKeepOnTopFilter[] filters = filterColumn.getFilters();
            if (filters != null)
            {
                for (int count = 0; count < filters.length; count++)
                {
                    final ParticipantInfoKeepOnTopFilter filter = filters[count];
                    if (filter != null)
                    {
                        // Each item starts with the column's current active state, so the popup
                        // reflects filters set in earlier popups.
                        final CCheckBoxMenuItem filterItem = new CCheckBoxMenuItem(filter.getName(),
                                                                                   filterColumn.isFilterActive(filter));
                        filterItem.setToolTipText(filter.getDescription());
                        if (!hasSeparatorBeenAdded)
                        {
                            hasSeparatorBeenAdded = true;
                            sortPopup.addSeparator();
                        }
                        sortPopup.add(filterItem);

                        filterItem.addItemListener(new ItemListener()
                        {
                            public void itemStateChanged(ItemEvent e)
                            {
                                filterColumn.setFilterActive(filter,
                                                             filterItem.isSelected());

                                /*
                                 * Let's remove all change listeners from the
                                 * model (if any) and add them again.  Otherwise,
                                 * we might end up adding them more than once.
                                 */
                                filterColumn.removeKeepOnTopPropertyChangeListener(clients, tModel);
                                if (filterItem.isSelected())
                                {
                                    filterColumn.addKeepOnTopPropertyChangeListener(clients,
                                                                                    tModel);
                                }

                                // Sorts after every toggle so the filter change shows at once.
                                tModel.sort();
                            }
                        });
                    }
                }
            }
        }

        // display the popup below the sort button
        sortPopup.show(sortButton,
                       participantScroller.getX(),
                       participantScroller.getY() + sortButton.getHeight());
    }

    /** Show the given column */
    private void showColumn(ParticipantInfoColumn col, int where)
    {
        // The check is skipped before initialized, since the constructor shows the name column.
        if (initialized && !SwingUtilities.isEventDispatchThread())
        {
            Debug.error("Show column from outside of event thread");
        }

        // A positive width fixes the column: e.g. 16 gives min and max 16 and no resizing; zero or
        // less lets it range from 0 to 1024.
        int width = col.getColumnWidth();
        col.getHeaderIcon();
        // Selected rows are saved first and added back at the end, since changing the model's
        // columns may clear the table selection.
        int[] sel = tUsers.getSelectedRows();
        // The model always appends, so the new TableColumn points at the last model index; only
        // its view position follows where.
        int idx = tModel.addColumn(col, tModel.getColumnCount());
        TableColumn column = new TableColumn(idx);
        column.setIdentifier(col);
        if (width > 0)
        {
            column.setMinWidth(width);
            column.setMaxWidth(width);
            column.setResizable(false);
        }
        else
        {
            column.setMinWidth(0);
            column.setMaxWidth(1024);
        }

        // Header tooltips depend on whether the local user holds the chair.
        updateHeader(col, column, ChairProtocol.getChair(clients).isMe());

        // Override cell renderer for the name column
        if (col instanceof NameInfoColumn)
        {
            column.setCellRenderer(tRenderer);
        }
        // Columns whose value class is exactly Object use the variable renderer; this runs after
        // the name check, so it wins when both apply.
        if (col.getValueClass() == (objectClass == null ? objectClass = ParticipantInfoBean.loadClass("java.lang.Object") : objectClass))
        {
            column.setCellRenderer(vRenderer);
        }

        columnModel.addColumn(column);
        // Added at the end of the view and then moved; e.g. with three visible columns and where
        // 0, it moves from view position 3 to 0.
        columnModel.moveColumn(columnModel.getColumnCount() - 1, where);
        // Only the last column absorbs the width change, in line with AUTO_RESIZE_LAST_COLUMN.
        tUsers.sizeColumnsToFit(tUsers.getColumnCount() - 1);
        for (int i = 0; i < sel.length; i++)
        {
            tUsers.getSelectionModel().addSelectionInterval(sel[i], sel[i]);
        }
    }

    /** Show all columns */
    private void showAllColumns()
    {
        // Registered column i is moved to view position i, walking the list in order.
        for (int i = 0; i < columns.size(); i++)
        {
            showColumn(getColumn(i), i);
        }
    }

    /** Hide the given column */
    private void hideColumn(ParticipantInfoColumn col)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            Debug.error("Show column from outside of event thread");
        }

        // Selected rows are saved and restored around the removal, as in showColumn.
        int[] sel = tUsers.getSelectedRows();
        TableColumn column;
        try
        {
            // The column model lookup throws when col is not shown, which ends the method with
            // nothing changed.
            int idx = columnModel.getColumnIndex(col);
            column = columnModel.getColumn(idx);
        }
        catch (Exception ex)
        {
            return;     // Nothing to remove, so just return
        }
        columnModel.removeColumn(column);
        tModel.removeColumn(col);
        tUsers.sizeColumnsToFit(tUsers.getColumnCount() - 1);
        // all column model indexes above col.modelIndex need to be decremented
        for (int i = 0; i < columnModel.getColumnCount(); i++)
        {
            TableColumn adjust = columnModel.getColumn(i);
            int mindex = adjust.getModelIndex();
            // Example: model indexes 0, 1 and 2 with index 1 removed, the column at 2 becomes 1,
            // matching the model after its removeColumn shifted the later columns.
            if (mindex > column.getModelIndex())
            {
                adjust.setModelIndex(mindex - 1);
            }
        }
        for (int i = 0; i < sel.length; i++)
        {
            tUsers.getSelectionModel().addSelectionInterval(sel[i], sel[i]);
        }
    }

    /** @see ParticipantInfoManager#addStatusPane(Component,int) */
    public void addStatusPane(Component c, int idx)
    {
        // The index is clamped to 0..count; e.g. two panes and idx 5 insert at 2 and set the grid
        // to three rows.
        int n = pStatus.getComponentCount();
        if (idx < 0)
        {
            idx = 0;
        }
        if (idx > n)
        {
            idx = n;
        }
        gridLayout.setRows(n + 1);
        pStatus.add(c, idx);
    }

    /** @see ParticipantInfoManager#addStatusPane(Component) */
    public void addStatusPane(Component c)
    {
        addStatusPane(c, 0);
    }

    /** @see ParticipantInfoManager#removeStatusPane(Component) */
    public void removeStatusPane(Component c)
    {
        // Rows are set to one less than the count taken before removal.
        int n = pStatus.getComponentCount();
        pStatus.remove(c);
        gridLayout.setRows(n - 1);
    }

    /** @see ParticipantInfoManager#getStatusPaneCount() */
    public int getStatusPaneCount()
    {
        return pStatus.getComponentCount();
    }

    /** @see ParticipantInfoManager#getStatusPane(int) */
    public Component getStatusPane(int idx)
    {
        return pStatus.getComponent(idx);
    }

    /** @see ParticipantInfoManager#getParticipantDescription() */
    public String getParticipantDescription()
    {
        return participantsDescription.getText();
    }

    /** @see ParticipantInfoManager#setParticipantDescription(String) */
    public void setParticipantDescription(String desc)
    {
        participantsDescription.setText(desc);
        participantsDescription.setVisible(desc != null && desc.length() != 0);
    }

    /** @see ParticipantInfoManager#addParticipantSelectionListener */
    public void addParticipantSelectionListener(ParticipantSelectionListener lst)
    {
        boolean notify = false;
        Debug.lockEnter(this, "addPartitipantSelectionListener", null, this);
        synchronized (this)
        {
            // Duplicates are ignored; a new listener gets an event with code 1 at once, sent after
            // the lock is released.
            if (!selectionListeners.contains(lst))
            {
                ArrayList newList = (ArrayList) selectionListeners.clone();
                newList.add(lst);
                selectionListeners = newList;
                notify = true;
            }
        }
        Debug.lockLeave(this, "addPartitipantSelectionListener", null, this);
        if (notify)
        {
            lst.participantSelectionChanged(new ParticipantSelectionEvent(this,
                                                                          1,
                                                                          this));
        }
    }

    /** @see ParticipantInfoManager#removeParticipantSelectionListener */
    public void removeParticipantSelectionListener(ParticipantSelectionListener lst)
    {
        Debug.lockEnter(this, "removePartitipantSelectionListener", null, this);
        synchronized (this)
        {
            // Only a registered listener is removed, and it gets an event with code 2 while the
            // bean's lock is still held.
            if (selectionListeners.contains(lst))
            {
                ArrayList newList =
                    (ArrayList) selectionListeners.clone();
                newList.remove(lst);
                selectionListeners = newList;
                lst.participantSelectionChanged(new ParticipantSelectionEvent(this,
                                                                              2,
                                                                              this));
            }
        }
        Debug.lockLeave(this, "removePartitipantSelectionListener", null, this);
    }

    /**
     * Walks the list reference read at the start; listeners added or removed during the pass do
     * not affect it, and an exception from one listener is logged without stopping the rest.
     */
    private void fireSelectionChanged()
    {
        ParticipantSelectionEvent e =
            new ParticipantSelectionEvent(this,
                                          3,
                                          this);
        Iterator i = selectionListeners.iterator();
        while (i.hasNext())
        {
            ParticipantSelectionListener lst =
                (ParticipantSelectionListener) i.next();
            try
            {
                lst.participantSelectionChanged(e);
            }
            catch (Throwable ex)
            {
                Debug.exception(this, "fireSelectionChanged", ex, true);
            }
        }
    }

    /** valueChanged(ListSelectionEvent) from ListSelectionListener */
    public void valueChanged(ListSelectionEvent e)
    {
        fireSelectionChanged();
    }

    /** @see ParticipantInfoManager#getSelectedParticipantCount */
    public int getSelectedParticipantCount()
    {
        // Counts selected rows whose object is a ClientInfo; group rows and empty rows are not
        // counted.
        return getSelected(clientInfoClass == null ? clientInfoClass = ParticipantInfoBean.loadClass("com.dormelio.jinx.ClientInfo") : clientInfoClass).size();
    }

    /** @see ParticipantInfoManager#getSelectedParticipants */
    public ClientInfo[] getSelectedParticipants()
    {
        ArrayList list = getSelected(clientInfoClass == null ? clientInfoClass = ParticipantInfoBean.loadClass("com.dormelio.jinx.ClientInfo") : clientInfoClass);
        return (ClientInfo[]) list.toArray(new ClientInfo[list.size()]);
    }

    /** @see ParticipantInfoManager#getSelectedGroupCount */
    public int getSelectedGroupCount()
    {
        return getSelected(clientGroupClass == null ? clientGroupClass = ParticipantInfoBean.loadClass("com.dormelio.jinx.ClientGroup") : clientGroupClass).size();
    }

    /** @see ParticipantInfoManager#getSelectedGroups */
    public ClientGroup[] getSelectedGroups()
    {
        ArrayList list = getSelected(clientGroupClass == null ? clientGroupClass = ParticipantInfoBean.loadClass("com.dormelio.jinx.ClientGroup") : clientGroupClass);
        return (ClientGroup[]) list.toArray(new ClientGroup[list.size()]);
    }

    /**
     * Maps each selected row to its client or group and keeps instances of cls, or every object,
     * null included, when cls is null.
     */
    public ArrayList getSelected(Class cls)
    {
        // Retry a few times in case the model changes while the selection
        // is being read.
        for (int n = 1; n < 10; n++)
        {
            // An IndexOutOfBoundsException while reading restarts the whole pass; after nine
            // failed passes an empty list is returned.
            try
            {
                int[] indicies = tUsers.getSelectedRows();
                ArrayList list = new ArrayList(indicies.length);
                for (int i = 0; i < indicies.length; i++)
                {
                    Object obj = tModel.getClientOrGroup(indicies[i]);
                    if (cls == null)
                    {
                        list.add(obj);
                    }
                    else
                    {
                        if (cls.isInstance(obj))
                        {
                            list.add(obj);
                        }
                    }
                }
                return list;
            }
            catch (IndexOutOfBoundsException ex)
            {
            }
        }
        return new ArrayList();
    }

    /** connectionStatusChanged(ConnectionEvent) from ConnnectionListener */
    public void connectionStatusChanged(ConnectionEvent e)
    {
        // Both cases run on the Swing thread; connected becomes true only after columns are shown
        // and false only after they are hidden. Any other action code is ignored.
        switch (e.getAction())
        {
            case 2:
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        showAllColumns();
                        connected = true;
                    }
                });
                break;

            case 3:
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        // Only registered columns are hidden; the name column shown by the
                        // constructor stays.
                        for (int i = 0; i < columns.size(); i++)
                        {
                            hideColumn(getColumn(i));
                        }
                        connected = false;
                    }
                });
                break;
        }
    }

    public void updateLookAndFeel()
    {
        tRenderer.updateColors();
    }

    /**
     * Listen for the chair to change and for changes to the moderator
     * labels.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();

        // The chair branch runs on the caller's thread, while the label branches post their work
        // to the Swing thread.
        if (prop.equals("chair"))
        {
            Chair was = new Chair(clients.getConnection(), e.getOldValue());
            Chair now = new Chair(clients.getConnection(), e.getNewValue());

            // Headers are rebuilt only when the local user gains or loses the chair, not when the
            // chair passes between other participants.
            if (was.isMe() != now.isMe())
            {
                updateAllHeaders(now.isMe());
            }
        }
        else if (prop.equals("Label.Moderator"))
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    String desc = LabelProps.get(getClientList(), "Label.Moderator");
                    tRenderer.setModeratorDescription(desc);
                    tUsers.repaint();
                }
            });
        }
        else if (prop.equals("Label.Moderators"))
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    // Before the first sort popup there is no item to rename; that popup reads the
                    // current label when it creates the item.
                    CCheckBoxMenuItem item = keepChairsOnTop;
                    if (item != null)
                    {
                        String chairDesc = LabelProps.get(getClientList(),
                                                          "Label.Moderators");
                        item.setText(i18n.getString("ParticipantInfoBean.keepOnTop",
                                                    chairDesc));
                        item.setToolTipText(i18n.getString("ParticipantInfoBean.keepOnTopToolTip",
                                                           chairDesc));
                    }
                }
            });
        }
    }

    /**
     * Runs on release of clicks that are not popup triggers; each check below returns early, so
     * handleClick or handleGroupClick runs only for a plain left click on a shown column over a
     * client or group row.
     */
    void tUsers_mouseClicked(MouseEvent e)
    {
        Point pt = e.getPoint();
        int col = columnModel.getColumnIndexAtX(pt.x);
        int row = tUsers.rowAtPoint(pt);
        Object obj = tModel.getClientOrGroup(row);
        Chair chair = ChairProtocol.getChair(client);

        // A click on a row with no client or group clears the selection before any column is
        // looked at.
        if (obj == null)
        {
            tUsers.clearSelection();
            return;
        }

        // if not a valid column, then filler space to right of cols clicked.
        if (col < 0 || col >= columnModel.getColumnCount())
        {
            return;
        }

        // defined column clicked
        TableColumn tcol = columnModel.getColumn(col);
        if (tcol == null)
        {
            return;
        }

        ParticipantInfoColumn column =
            (ParticipantInfoColumn) tcol.getIdentifier();

        // Ignore clicks with the control modifier.
        if (e.isControlDown())
        {
            return;
        }

        // Ignore clicks with the shift modifier.
        if (e.isShiftDown())
        {
            return;
        }

        // Only left mouse button is processed.
        if (!SwingUtilities.isLeftMouseButton(e))
        {
            return;
        }

        if (obj instanceof ClientInfo)
        {
            column.handleClick((ClientInfo) obj, chair.isMe());
        }
        else if (obj instanceof ClientGroup)
        {
            column.handleGroupClick((ClientGroup) obj, chair.isMe());
        }
    }

    /**
     * Clicks right of the last column are ignored; otherwise the column's handleHeaderClick
     * receives whether the local user is the chair.
     */
    void tHeader_mouseClicked(MouseEvent e)
    {
        Point pt = e.getPoint();
        int col = columnModel.getColumnIndexAtX(pt.x);
        Chair chair = ChairProtocol.getChair(client);
        ParticipantInfoColumn column = null;

        // if not a valid column, then filler space to right of cols clicked.
        if (col < 0 || col >= columnModel.getColumnCount())
        {
            return;
        }

        // defined column clicked
        column =
            (ParticipantInfoColumn) columnModel.getColumn(col).getIdentifier();

        column.handleHeaderClick(chair.isMe());
    }

    /**
     * Entering the table cancels a pending hide and is treated like a move to pick the row under
     * the mouse.
     */
    final void tUsers_mouseEntered(MouseEvent e)
    {
        profileHideTimer.cancel();
        tUsers_mouseMoved(e);
    }

    /**
     * Leaving cancels a pending show and hides 200 ms later, unless the mouse enters the table or
     * popup first.
     */
    final void tUsers_mouseExited(MouseEvent e)
    {
        profileShowTimer.cancel();
        profileHideTimer.scheduleIn(200L);
    }

    final void tUsers_mouseMoved(MouseEvent e)
    {
        Point pt = e.getPoint();

        // get the associated row and bail if nothing changed
        int row = tUsers.rowAtPoint(pt);
        // Moves within one row do nothing; moving to another row, including -1 below the last row,
        // reschedules the show timer.
        if (row == profileRow)
        {
            return;
        }

        // flag our new interest; update quickly when a popup is already
        // showing, otherwise wait the longer delay before showing one.
        profileRow = row;
        if (profilePopup == null)
        {
            profileShowTimer.scheduleIn(2000L);
        }
        else
        {
            profileShowTimer.scheduleIn(200L);
        }
    }

    /**
     * State is rechecked when the timer fires, since the mouse, the window or the row contents may
     * have changed during the delay.
     */
    private void showUserInfo()
    {
        // nothing under the mouse
        if (profileRow < 0)
        {
            hideUserInfo();
            return;
        }

        // verify that we're still showing and that our window is not iconified
        if (!isShowing())
        {
            hideUserInfo();
            return;
        }
        Window w = SwingUtilities.windowForComponent(this);
        if (w == null || !w.isVisible())
        {
            hideUserInfo();
            return;
        }
        if (w instanceof Frame)
        {
            if (((Frame) w).getExtendedState() == Frame.ICONIFIED)
            {
                hideUserInfo();
                return;
            }
        }

        // check that the row under the mouse is a single, non-group client
        Object obj = tModel.getClientOrGroup(profileRow);
        // Empty rows and group rows leave any popup already shown in place.
        if (obj == null)
        {
            return;
        }
        if (!(obj instanceof ClientInfo))
        {
            return;
        }
        ClientInfo ci = (ClientInfo) obj;

        // fetch the profile for this client, and setup the display
        int minHeight = 0;
        String profileData = null;
        String contentType = null;
        // Profile HTML and a minimum height come from the profile API when one is set; with no API
        // or no HTML, the renderer's annotated form of the column 0 value is shown as plain text.
        if (profileAPI != null)
        {
            profileData = profileAPI.getProfileHTML(ci.getAddress());
            contentType = "text/html";
            minHeight = profileAPI.getHtmlMinimumHeight(ci.getAddress());
        }
        if (profileData == null)
        {
            String name = (String) tModel.getValueAt(profileRow, 0);
            profileData = tRenderer.getAnnotatedName(name, (ClientInfo) obj);
            contentType = "text/plain";
        }

        // This local pane shadows the field; the field is assigned only at the end, after the
        // popup has been shown.
        JTextPane profilePane = new JTextPane();
        profilePane.setEditable(false);
        profilePane.setOpaque(true);
        profilePane.setBackground(new Color(239, 239, 255));
        profilePane.setContentType(contentType);
        profilePane.setText(profileData);

        profilePane.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        // determine required height and apply to initial size
        Insets insets = profilePane.getInsets();
        // The pane's insets, including the 4-pixel top and bottom of the empty border, are added
        // to the minimum height before it is compared with the preferred height.
        if (insets != null)
        {
            minHeight += insets.top + insets.bottom;
        }
        Dimension dim = profilePane.getPreferredSize();
        if (dim.height < minHeight)
        {
            profilePane.setPreferredSize(new Dimension(dim.width, minHeight));
        }

        // setup a mouse listener to dismiss the popup on mouse clicks
        MouseListener ml =
            new MouseAdapter()
            {
                public void mouseClicked(MouseEvent ev)
                {
                    hideUserInfo();
                }

                public void mouseEntered(MouseEvent ev)
                {
                    profileHideTimer.cancel();
                }

                public void mouseExited(MouseEvent ev)
                {
                    profileHideTimer.scheduleIn(200L);
                }
            };

        // A click dismisses the popup; entering it cancels a pending hide so the user can move the
        // mouse onto it.
        profilePane.addMouseListener(ml);

        // dismiss the popup when our window loses focus
        Container top = getTopLevelAncestor();
        if (top instanceof Window)
        {
            Window win = (Window) top;
            // Removing before adding keeps the shared listener registered at most once on the
            // window.
            win.removeWindowFocusListener(profileFocusListener);
            win.addWindowFocusListener(profileFocusListener);
        }

        // place the popup to the right of the viewport, vertically centred
        // on the row and kept within the scroll pane.
        int h = Math.max(24, Math.min(384, profilePane.getPreferredSize().height));
        Rectangle r = tUsers.getCellRect(profileRow, 0, true);
        r = SwingUtilities.convertRectangle(tUsers, r, participantScroller);
        // Example: row at y 100 with height 20 and a clamped popup height of 60 gives dy 80; a
        // scroller 120 high lowers it to 60. The height is kept within 24..384 and x is the
        // viewport's right edge.
        int dy = r.y + (r.height / 2) - (h / 2);
        if (dy > participantScroller.getHeight() - h)
        {
            dy = participantScroller.getHeight() - h;
        }
        if (dy < 0)
        {
            dy = 0;
        }
        JViewport vPort = participantScroller.getViewport();
        int dx = vPort.getWidth() + vPort.getX();

        // everything is ready, get screen coordinate and force display
        if (profilePopup != null)
        {
            // Hiding the old popup also resets profileRow to -1, so the next mouse move, even
            // within the same row, schedules another show.
            hideUserInfo();
        }

        // getLocationOnScreen throws when the scroll pane is not on screen
        Point loc = null;
        // When the scroller has no screen location nothing is shown and the method returns.
        try
        {
            loc = participantScroller.getLocationOnScreen();
        }
        catch (IllegalComponentStateException icsx)
        {
            return;
        }
        PopupFactory puf = PopupFactory.getSharedInstance();
        profilePopup = puf.getPopup(participantScroller, profilePane,
                                    loc.x + dx,
                                    loc.y + dy);
        if (profilePopup != null)
        {
            profilePopup.show();
            // The repaint is posted to the Swing thread and reads the field, which refers to the
            // new pane once this method has finished.
            Runnable repainter = new Runnable()
            {
                public void run()
                {
                    if (ParticipantInfoBean.this.profilePane != null)
                    {
                        ParticipantInfoBean.this.profilePane.repaint();
                    }
                }
            };
            Debug.swingInvokeLater(repainter);
        }

        this.profilePane = profilePane;
    }

    /**
     * Throws IllegalStateException with the given name followed by " was null" when obj is null.
     */
    private void checkNotNull(Object obj, String string)
    {
        if (obj == null)
        {
            throw new IllegalStateException(string + " was null");
        }
    }

    /**
     * Works whether or not a popup is showing; it also cancels a pending hide and resets the hover
     * row to -1.
     */
    final void hideUserInfo()
    {
        profileHideTimer.cancel();
        if (profilePopup != null)
        {
            profilePopup.hide();
        }
        profilePopup = null;
        profilePane = null;
        profileRow = -1;
    }

    /**
     * @see ParticipantInfoManager#addContextMenuListener(ContextMenuListener)
     */
    public void addContextMenuListener(ContextMenuListener l) throws TooManyListenersException
    {
        // A second listener is refused even when it is the same object as the current one.
        if (contextListener != null)
        {
            throw new TooManyListenersException("Only one context menu listener allowed.");
        }
        contextListener = l;
    }

    /**
     * @see ParticipantInfoManager#removeContextMenuListener(ContextMenuListener)
     */
    public void removeContextMenuListener(ContextMenuListener l)
    {
        // Only the current listener clears the slot; any other argument is ignored.
        if (contextListener == l)
        {
            contextListener = null;
        }
    }

    void fireContextMenu(MouseEvent e)
    {
        // Platform.isPopupTrigger decides whether this event opens the menu; without a listener
        // nothing happens.
        if (Platform.isPopupTrigger(e) && (contextListener != null))
        {
            contextListener.showContextMenu(tUsers, e);
        }
    }

    /** tableChanged(TableModelEvent) from TableModelListener */
    public void tableChanged(TableModelEvent e)
    {
        // Preferred height is row height times row count, e.g. 18 by 5 rows gives 90; the width
        // stays the table's current width.
        tUsers.setPreferredSize(new Dimension(tUsers.getWidth(), tUsers.getRowHeight() * tModel.getRowCount()));
        tUsers.repaint();
        // Model changes also fire selection events, since the objects behind the selected rows may
        // have changed.
        fireSelectionChanged();
    }

    /**
     * An icon, when the column has one, replaces the description as header value; the tooltip
     * depends on isChair.
     */
    private void updateHeader(ParticipantInfoColumn col,
                              TableColumn column,
                              boolean isChair)
    {
        Object value = col.getDescription();
        Icon icon = col.getHeaderIcon();

        if (icon != null)
        {
            value = icon;
        }

        String tooltip = col.getHeaderTooltip(isChair);
        CTableHeader.CTableHeaderValue headerValue = tHeader.new CTableHeaderValue(value,
                                                                                   tooltip);
        column.setHeaderValue(headerValue);
    }

    /**
     * Relies on every shown column's identifier being a ParticipantInfoColumn, as showColumn sets
     * it.
     */
    private void updateAllHeaders(boolean isChair)
    {
        for (int i = 0; i < columnModel.getColumnCount(); i++)
        {
            TableColumn column = columnModel.getColumn(i);
            updateHeader((ParticipantInfoColumn) column.getIdentifier(), column, isChair);
        }
    }

    /**
     * A missing class becomes NoClassDefFoundError, so callers need no checked exception handling.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Viewport that never gives its view less height than its own.
     */
    private static class FullSizeViewport extends JViewport
    {
        private final ParticipantInfoBean bean;

        private FullSizeViewport(ParticipantInfoBean bean)
        {
            this.bean = bean;
        }

        /**
         * Example: viewport 300 high and table asking for 90: the view is sized 300, so presses
         * below the last row still reach tUsers's mouse handlers. A null size passes through
         * unchanged.
         */
        public void setViewSize(Dimension newSize)
        {
            Dimension s = getSize();
            if (newSize != null)
            {
                if (newSize.height < s.height)
                {
                    newSize = new Dimension(newSize.width, s.height);
                }
            }
            super.setViewSize(newSize);
        }
    }
}
