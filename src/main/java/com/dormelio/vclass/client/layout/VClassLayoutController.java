package com.dormelio.vclass.client.layout;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CFrame;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.groupware.imps.DockingAPI;
import com.dormelio.groupware.imps.LayoutLockingAPI;
import com.dormelio.groupware.imps.PresentationLayoutAPI;
import com.dormelio.gui.AlphaIcon;
import com.dormelio.gui.BadgedIcon;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.LabeledBorder;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.imps.Imps;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformTheme;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.vclass.VClassFlags;
import com.dormelio.vclass.client.AbstractLayoutController;
import com.dormelio.vclass.client.AbstractModularApp;
import com.dormelio.vclass.client.ModInfo;
import com.dormelio.vclass.client.VClass;
import com.dormelio.vclass.client.VClassToolPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.plaf.InternalFrameUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Layout controller providing the standard set of virtual classroom layouts.
 */
public class VClassLayoutController extends AbstractLayoutController implements LayoutLockingAPI
{
    /** Recommended number of pixels for a module strip icon. */
    public static final int STRIP_ITEM_SIZE = 21;

    /** No layout. */
    protected static final int NONE = 0;
    /** Standard layout. */
    public static final int STD_LAYOUT = 1;
    /** Wide layout. */
    public static final int WIDE_LAYOUT = 2;
    /** Tall layout. */
    public static final int TALL_LAYOUT = 3;
    /** Minimal layout. */
    public static final int MIN_LAYOUT = 4;
    /** Flat layout. */
    public static final int FLAT_LAYOUT = 5;
    /** Docked in dockMode 'L' layout. */
    public static final int DOCK_LEFT_LAYOUT = 6;
    /** Docked in dockMode 'R' layout. */
    public static final int DOCK_RIGHT_LAYOUT = 7;
    /** Whiteboard layout. */
    public static final int WHITEBOARD_LAYOUT = 8;
    /** ID of standard layout. */
    public static final String STD_LAYOUT_ID = "std";
    /** ID of wide layout. */
    public static final String WIDE_LAYOUT_ID = "wide";
    /** ID of tall layout. */
    public static final String TALL_LAYOUT_ID = "tall";
    /** ID of minimal layout. */
    public static final String MIN_LAYOUT_ID = "min";
    /** ID of flat layout. */
    public static final String FLAT_LAYOUT_ID = "flat";
    /** ID of left docked layout. */
    public static final String DOCK_LEFT_LAYOUT_ID = "dockLeft";
    /** ID of right docked layout. */
    public static final String DOCK_RIGHT_LAYOUT_ID = "dockRight";
    /** ID of whiteboard layout. */
    public static final String WHITEBOARD_LAYOUT_ID = "whiteboard";
    /** Minimum width for the main window. */
    private static final int MIN_WIDTH = 200;
    /** Minimum height for the main window. */
    private static final int MIN_HEIGHT = 200;

    /** Alpha level for the presentation opt-out button when not under the pointer. */
    private static final float OPT_OUT_REST_ALPHA = 0.5F;
    /** Alpha level for the presentation opt-out button when the pointer is moving about. */
    private static final float OPT_OUT_MOVE_ALPHA = 0.8F;
    /** Alpha level for the presentation opt-out button when the pointer is resting on the button. */
    private static final float OPT_OUT_OVER_ALPHA = 0.95F;
    /** Delay after motion stops until the presentation opt-out button goes back to a lower alpha level. */
    private static final int OPT_OUT_REST_DELAY = 2500;

    /** Delay between each step of the presented module's icon animation. */
    private static final int PRESENT_ANIME_INTERVAL = 200;

    /** Flag governing use of a fake presentation dialog test. */
    private static final DebugFlag PRESENT_DIALOG_TEST =
            Debug.getDebugFlag("present.testDialogs");

    /** Flag governing use of user space full screen presentation support. */
    private static final DebugFlag PRESENT_FULL_SCREEN =
            Debug.getDebugFlag("present.fullScreen");

    /** Name of a system property that controls use of full screen presentation. */
    private static final String FULL_SCREEN_PROP =
            "com.dormelio.elive.presentFullScreen";

    /** If enabled, use this component in place of any parent dialog for desktop dialogs. */
    static Component testDialogParent = null;

    /** Docking API provider, created only if docking is supported by the platform. */
    private static DockingHandler dockingAPI;

    /**
     * These Class objects are looked up once and cached. A missing class fails with an Error, so
     * the lookup can be used inline in expressions.
     */
    static Class dockingAPIClass;
    static Class presentationLayoutAPIClass;
    static Class layoutLockingAPIClass;
    static Class windowClass;
    static Class internalFrameClass;

    static
    {
        // dockingAPI is only instantiated if docking is supported
        if (Platform.isDockingSupported())
        {
            // The docking handler exists and is published only on platforms that support docking.
            // All other code treats a null handler as "never docked".
            dockingAPI = new DockingHandler();
            Imps.provideAPI(dockingAPIClass == null ? (dockingAPIClass = classForName("com.dormelio.groupware.imps.DockingAPI")) : dockingAPIClass, dockingAPI);
        }
        PRESENT_DIALOG_TEST.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                testDialogParent = PRESENT_DIALOG_TEST.show() ? new JLabel("Test Parent Component") : null;
                Debug.message(this, "propertyChange", "Dialog test mode: " + (testDialogParent != null));

                // The new value must be a Boolean. True starts the dialogs on their own thread, so
                // this listener returns at once.
                if (((Boolean) ev.getNewValue()).booleanValue())
                {
                    Thread t = new Thread()
                    {
                        public void run()
                        {
                            // Four dialogs, numbered 1 to 4, are shown one after another. Each call
                            // returns, or times out after 15, before the next dialog appears.
                            for (int i = 1; i < 5; i++)
                            {
                                ModalDialog.showMessageDialogTimeout(15,
                                        VClassLayoutController.testDialogParent, "Test message: " + i);

                                Debug.message(this, "run",
                                        "Return from message dialog " + i);
                            }
                        }
                    };

                    t.start();
                }
            }
        });
    }

    //=========================================================================

    /** Indicates which variant of layout is currently in use. */
    private int variant;

    /** ID of the current layout. */
    private String layoutID;

    /** Current layout of all content and status tray modules. */
    protected VClassLayout layout;

    /** Current dock mode. */
    private char dockMode;

    /** The desktop pane used to contain all the interaction modules. */
    private JDesktopPane desktopPane = new JDesktopPane();

    /** Table of module data indexed by module name. */
    private HashMap modules = new HashMap();

    /** Indicates whether the view mode is initialized or not. */
    private boolean initialized = false;

    /** Indicates if the module windows should start out locked in place or floating free on the desktop. */
    private boolean initViewLocked = true;

    /** Indicates whether module windows are locked in place or floating free on the desktop. */
    private boolean isLocked = false;

    /** Prior bounds of the physical content window before docking was last enabled. */
    private Rectangle undockedBounds;

    /** The layout manager used to handle the content area as well as the table of contents. */
    private VClassLayoutMgr layoutMgr;

    /** Custom component listener used to keep the content area in the proper bounds. */
    private ComponentListener mainComponentListener;

    /** Panel used to contain the playback controls and or status tray. */
    private JPanel bottomPane = new JPanel();
    /** Icon for the presentation opt-out button. */
    private ImageIcon optOutIcon = null;

    /** Button used to opt out of the presentation. */
    private JButton presentationOptOut = null;
    /** The control strip used to contain presentation controls. */
    private ControlStrip presentationControl = null;
    /** True if presentation support is provided with the current layout. */
    private boolean presentationSupport = false;
    /** The presented module data or null if no module is presented. */
    ModInfo presentedMod = null;
    /** The panel used to contain the presented content. */
    private JComponent presentationPane = null;
    /** The unhighlighted border on the presentation pane. */
    private Border presentationBorder = null;
    /** Listener for AWT events used to track the presence of escape keys. */
    private AWTEventListener presAWTEvents = null;

    /** Timer used to generate animation frames for the presented module's icon. */
    private LightweightTimer presentAnimeTimer = null;

    /** Window used for full screen presentation when enabled. */
    private JFrame presentationFrame = null;
    /** True if full screen mode should be used. */
    private boolean presentFullScreen = false;

    //=========================================================================

    /** Parent app for this controller. */
    protected VClass vClass;
    /** Tool bar used with the controlled app. */
    private VClassToolPanel toolBar;
    /** Status bar used with the controlled app. */
    private JPanel statusBar;
    /** Playback control panel used with the controlled app. */
    private JPanel playbackPane;
    /** Indicates if the status bar should be stacked above the playback control. */
    private boolean statusStacked;

    /** I18n helper. */
    private I18n i18n = new I18n(this);

    //=========================================================================

    /**
     * Create a new <i>VClassLayoutController</i>.
     */
    public VClassLayoutController(int variant)
    {
        init(variant);

        // The full screen listener is installed only when the debug flag or the system property is
        // present at construction. Later changes to the property are not watched.
        if (PRESENT_FULL_SCREEN.show() || System.getProperty(FULL_SCREEN_PROP) != null)
        {
            PropertyChangeListener fullScreenListener = new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent ev)
                {
                    setPresentFullScreen(PRESENT_FULL_SCREEN.show());
                    Debug.message(this, "propertyChange", "Full screen mode: " + presentFullScreen);
                }
            };
            PRESENT_FULL_SCREEN.addPropertyChangeListener(fullScreenListener);

            // The property enables full screen only when its value is "true". Any other value
            // leaves full screen off but still installs the flag listener.
            setPresentFullScreen(PRESENT_FULL_SCREEN.show() ||
                    Boolean.getBoolean(FULL_SCREEN_PROP));

            Debug.message(this, "<init>", "Full screen mode: " + presentFullScreen);
        }

        // The desktop pane is not its own focus cycle root, so focus moves through its modules as
        // part of the main window's cycle.
        desktopPane.setFocusCycleRoot(false);

        bottomPane.setBorder(VClass.getSeparatorBorder(BevelBorder.LOWERED));

        presentationPane = new JPanel()
        {
            public boolean isOptimizedDrawingEnabled()
            {
                // The children overlap, because the presented content fills the whole area beneath
                // the control strip. Swing's optimized drawing assumes they do not overlap.
                return false;
            }

            // The control strip keeps its own position so that dragging it survives relayouts.
            // Every other child fills the area inside the pane's insets.
            public void doLayout()
            {
                // the control strip positions itself, everything else fills the pane
                Insets ins = getInsets();
                int w = getWidth() - ins.left - ins.right;
                int h = getHeight() - ins.top - ins.bottom;
                Component[] children = getComponents();
                for (int ix = 0; ix < children.length; ix++)
                {
                    if (children[ix] == presentationControl)
                    {
                        presentationControl.position();

                        // The strip keeps its vertical position but is clamped inside the inner
                        // area. With inner height 300, top inset 0, y=280 and height 50, y becomes
                        // 250.
                        int y = presentationControl.getY();
                        int sh = presentationControl.getHeight();
                        if (y + sh > ins.top + h)
                            y = ins.top + h - sh;
                        if (y < ins.top)
                            y = ins.top;
                        presentationControl.setLocation(presentationControl.getX(), y);
                    }
                    else
                        children[ix].setBounds(ins.left, ins.top, w, h);
                }
            }
        };
        presentationPane.setLayout(null);
        // The 6 pixel padding frames the presentation inside the main window. It is removed in
        // full screen mode.
        presentationBorder = BorderFactory.createEmptyBorder(6, 6, 6, 6);
        presentationPane.setBorder(presentationBorder);

        presAWTEvents = new AWTEventListener()
        {
            public void eventDispatched(AWTEvent ev)
            {
                if (ev instanceof KeyEvent)
                {
                    KeyEvent kev = (KeyEvent) ev;
                    // Only an unmodified, unconsumed Escape press ends the presentation. Escape
                    // with modifiers, key release events and Escape keys that other components
                    // already handled are ignored.
                    if ((kev.getKeyCode() == KeyEvent.VK_ESCAPE) &&
                            (kev.getModifiers() == 0) &&
                            (kev.getID() == KeyEvent.KEY_PRESSED) &&
                            !kev.isConsumed())
                    {
                        Window w1 = null;
                        Component src = (Component) kev.getComponent();
                        if (src instanceof Window)
                            w1 = (Window) src;
                        else
                            w1 = SwingUtilities.windowForComponent(src);
                        Window w2 = SwingUtilities.windowForComponent(presentationPane);
                        // Escape pressed in another window, such as a module dialog, is left
                        // alone. Only keys aimed at the window holding the presentation count.
                        if (w1 == w2)
                        {
                            // Consumed so that no other Escape handler in the same window also
                            // acts on this key.
                            kev.consume();
                            PresentationLayoutAPI pres = (PresentationLayoutAPI)
                                    Imps.findBest(presentationLayoutAPIClass == null ? (presentationLayoutAPIClass = classForName("com.dormelio.groupware.imps.PresentationLayoutAPI")) : presentationLayoutAPIClass);
                            if (pres != null)
                                pres.setPresentationEngaged(false);
                        }
                    }
                }
            }
        };

        // Adding and removing a throwaway button creates the strip's sub panel for the null module
        // now. That sub panel therefore sits first in the control panel, and the opt-out button
        // added later goes into it ahead of any module's buttons.
        presentationControl = new ControlStrip(this);
        optOutIcon = i18n.getIcon("VClassLayoutController.presentOptOutBtnIcon");
        presentationOptOut = new JButton();
        presentationControl.add((Module) null, presentationOptOut);
        presentationControl.remove((Module) null, presentationOptOut);
        presentationOptOut = null;
    }

    public void setPresentFullScreen(boolean fullscreen)
    {
        this.presentFullScreen = fullscreen;
    }

    /**
     * Initialize this controller.
     */
    protected void init(int variant)
    {
        VClassLayout layout = new VClassLayout();

        initLayout(layout, variant);
        setLayout(layout, variant);
    }

    /**
     * Initializes the <i>VClassLayout</i> to match the specified variant.
     *
     * @param layout the layout to initialize
     * @param variant the variant of layout to use
     */
    protected static void initLayout(VClassLayout layout, int variant)
    {
        // NONE leaves the layout empty for a subclass to fill. Docked variants throw on platforms
        // without docking, matching the check in setLayout.
        switch (variant)
        {
            case NONE:
                // do nothing at this time, custom setup later
                break;

            case STD_LAYOUT:
                // two columns, layout is not locked
                layout.setHideContentArea(false);
                layout.setToolBarOrientation(SwingConstants.HORIZONTAL);
                layout.addColumn(0.3F, 1.0F);
                layout.addColumn(0.7F, 1.0F);
                break;

            case WIDE_LAYOUT:
                // three columns, all in flux
                layout.setHideContentArea(false);
                layout.setToolBarOrientation(SwingConstants.HORIZONTAL);
                layout.addColumn(0.25F, 1.0F);
                layout.addColumn(0.25F, 1.0F);
                layout.addColumn(0.50F, 1.0F);
                break;

            case TALL_LAYOUT:
                // two columns, resizable in height
                layout.setHideContentArea(false);
                layout.setToolBarOrientation(SwingConstants.HORIZONTAL);
                layout.addColumn(0.5F, -0.4F);
                layout.addColumn(0.5F, -0.4F);
                break;

            case MIN_LAYOUT:
                // one column, resizeable in height, tool bar on left
                layout.setHideContentArea(true);
                layout.setToolBarOrientation(SwingConstants.VERTICAL);
                layout.addColumn(250, 1.0F);
                break;

            case FLAT_LAYOUT:
                // two columns, floating
                layout.setHideContentArea(true);
                layout.setToolBarOrientation(SwingConstants.HORIZONTAL);
                layout.addColumn(0.5F, 300);
                layout.addColumn(0.5F, 300);
                break;

            case DOCK_LEFT_LAYOUT:
                // one column, resizeable in height at left edge
                if (Platform.isDockingSupported())
                {
                    layout.setHideContentArea(true);
                    layout.setToolBarOrientation(SwingConstants.VERTICAL);
                    layout.addColumn(250, 1.0F);
                    layout.setMoveable(false);
                }
                else
                    throw new IllegalArgumentException("Invalid layout on this platform, docking not supported: " + variant);
                break;

            case DOCK_RIGHT_LAYOUT:
                // one column, resizeable in height at right edge
                if (Platform.isDockingSupported())
                {
                    layout.setHideContentArea(true);
                    layout.setToolBarOrientation(SwingConstants.VERTICAL);
                    layout.addColumn(-250, 1.0F);
                    layout.setMoveable(false);
                }
                else
                    throw new IllegalArgumentException("Invalid layout on this platform, docking not supported: " + variant);
                break;

            case WHITEBOARD_LAYOUT:
                // two columns, the first one collapsed
                layout.setHideContentArea(false);
                layout.setToolBarOrientation(SwingConstants.HORIZONTAL);
                layout.addColumn(0.0F, 0.0F);
                layout.addColumn(1.0F, 1.0F);
                break;

            default:
                throw new IllegalArgumentException("Invalid layout: " + variant);
        }
    }

    /**
     * Initializes variables appropriately for any of the internally controlled layouts.
     *
     * @param layout {@code VClassLayout} definition for the layout to be used by this controller
     * @param variant defined integer constant corresponding to the controlled layout variation
     */
    protected void setLayout(VClassLayout layout, int variant)
    {
        this.layout = layout;
        this.variant = variant;
        statusStacked = false;

        // Only the standard, wide and tall variants support presentation. The minimal and docked
        // variants stack the status bar above the playback controls.
        switch (variant)
        {
            case NONE:
                // do nothing at this time, custom setup later
                break;

            case STD_LAYOUT:
                // two columns, layout is not locked
                dockMode = 'N';
                layoutID = STD_LAYOUT_ID;
                presentationSupport = true;
                break;

            case WIDE_LAYOUT:
                // three columns, all in flux
                dockMode = 'N';
                layoutID = WIDE_LAYOUT_ID;
                presentationSupport = true;
                break;

            case TALL_LAYOUT:
                // two columns, resizable in height
                dockMode = 'N';
                layoutID = TALL_LAYOUT_ID;
                presentationSupport = true;
                break;

            case MIN_LAYOUT:
                // one column, resizeable in height, tool bar on left
                dockMode = 'N';
                layoutID = MIN_LAYOUT_ID;
                statusStacked = true;
                break;

            case FLAT_LAYOUT:
                // two columns, floating
                dockMode = 'N';
                layoutID = FLAT_LAYOUT_ID;
                break;

            case DOCK_LEFT_LAYOUT:
                // one column, resizeable in height at left edge
                if (Platform.isDockingSupported())
                {
                    dockMode = 'L';
                    layoutID = DOCK_LEFT_LAYOUT_ID;
                    statusStacked = true;
                }
                else
                    throw new IllegalArgumentException("Invalid layout on this platform, docking not supported: " + variant);
                break;

            case DOCK_RIGHT_LAYOUT:
                // one column, resizeable in height at right edge
                if (Platform.isDockingSupported())
                {
                    dockMode = 'R';
                    layoutID = DOCK_RIGHT_LAYOUT_ID;
                    statusStacked = true;
                }
                else
                    throw new IllegalArgumentException("Invalid layout on this platform, docking not supported: " + variant);
                break;

            case WHITEBOARD_LAYOUT:
                // two columns, the first one collapsed
                dockMode = 'N';
                layoutID = WHITEBOARD_LAYOUT_ID;
                break;

            default:
                throw new IllegalArgumentException("Invalid layout: " + variant);
        }
    }

    /**
     * Directly initializes variables for a custom layout.
     *
     * @param layout {@code VClassLayout} definition for the layout to be used by this controller
     * @param dock {@code char} indicating current {@code DockMode} for this layout
     * @param id {@code String} unique identifier for the layout
     * @param stack {@code boolean} indicating whether statusbar will be stacked above playback pane
     * @param present {@code boolean} indicating whether presentation mode is supported in this layout
     */
    protected void setLayout(VClassLayout layout, char dock, String id, boolean stack, boolean present)
    {
        this.layout = layout;
        this.dockMode = dock;
        this.layoutID = id;
        this.statusStacked = stack;
        this.presentationSupport = present;
    }

    public String getID()
    {
        return layoutID;
    }

    public String getDisplayName()
    {
        return getDisplayName(layoutID);
    }

    protected String getDisplayName(String layoutID)
    {
        return i18n.getString("VClassLayoutController." + layoutID + "LayoutMenu");
    }

    public String getToolTip()
    {
        return getToolTip(layoutID);
    }

    protected String getToolTip(String layoutID)
    {
        return i18n.getString("VClassLayoutController." + layoutID + "LayoutTip");
    }

    public Icon getIcon(int size)
    {
        return getIcon(layoutID, size);
    }

    protected Icon getIcon(String layoutID, int size)
    {
        // Only sizes 16 and 24 have icons. Any other size returns null.
        switch (size)
        {
            case 16:
                return i18n.getIcon("VClassLayoutController." + layoutID + "SmallLayoutIcon");
            case 24:
                return i18n.getIcon("VClassLayoutController." + layoutID + "LayoutIcon");
        }
        return null;
    }

    /**
     * Indicates if the content is shown in the current layout.
     *
     * @return <i>true</i> if the content area is shown by the current layout mode; <i>false</i> if the content is not
     *         represented in the current layout
     */
    public boolean isContentShown()
    {
        if (layout == null)
            return false;
        return !layout.getHideContentArea();
    }

    public void attach(AbstractModularApp app, Rectangle originalBounds)
    {
        vClass = (VClass) app;
        toolBar = vClass.getToolBar();
        statusBar = vClass.getStatusBar();
        playbackPane = vClass.getPlaybackControllerPane();
        int oldToolBarOrientation = toolBar.getOrientation();
        int toolBarOrientation = layout.getToolBarOrientation();
        toolBar.setOrientation(toolBarOrientation);

        Container main = app.getMainContainer();
        // Desktop dialogs are parented on the main container while this controller is attached.
        testDialogParent = main;
        if (main != null)
        {
            ((RootPaneContainer) main).getRootPane().setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
            Container cont = getEffectiveContainer(main);
            cont.setLayout(new BorderLayout());
            if (toolBarOrientation == SwingConstants.HORIZONTAL)
                cont.add(toolBar, BorderLayout.NORTH);
            else
                cont.add(toolBar, BorderLayout.WEST);
            cont.add(desktopPane, BorderLayout.CENTER);
            layoutBottomPane(playbackPane, statusBar);
            cont.add(bottomPane, BorderLayout.SOUTH);
            // The listener is created once and kept, so detach removes the same instance that
            // attach added.
            if (mainComponentListener == null)
                mainComponentListener = createMainComponentListener();
            main.addComponentListener(mainComponentListener);
            layoutMgr = new VClassLayoutMgr((RootPaneContainer) main, toolBar, statusBar, playbackPane, statusStacked, originalBounds);
        }

        Imps.provideAPI(layoutLockingAPIClass == null ? (layoutLockingAPIClass = classForName("com.dormelio.groupware.imps.LayoutLockingAPI")) : layoutLockingAPIClass, this);

        if (toolBarOrientation != oldToolBarOrientation)
        {
            // Toolbar state codes are 5 for horizontal and 6 for vertical. The change is reported
            // only when the orientation actually changed.
            int oldState = (oldToolBarOrientation == SwingConstants.HORIZONTAL) ? 5 : 6;
            int newState = (toolBarOrientation == SwingConstants.HORIZONTAL) ? 5 : 6;
            vClass.fireModuleUIStatusListener(toolBar, oldState, newState, 6, true);
        }
    }

    public Rectangle detach(AbstractModularApp app)
    {
        Debug.lockEnter(this, "detach", null, this);
        synchronized (this)
        {
            ModInfo[] infos = vClass.getModuleInfos();
            for (int i = 0; i < infos.length; i++)
            {
                ModInfo info = infos[i];
                ModuleData data = (ModuleData) modules.get(info.module.getModuleName());
                String prefix = info.prefix + "." + info.instance;

                if ((data != null) && (data.frame != null))
                {
                    Rectangle b = data.frame.getBounds();
                    vClass.getPreferences().setSetting(prefix + ".bounds", b);
                }
                else if ((data != null) && (data.dialog != null))
                {
                    Container main = vClass.getMainContainer();
                    if (main != null)
                    {
                        Rectangle b = data.dialog.getBounds();
                        Point pos = new Point(b.x, b.y);
                        // Dialog bounds are saved relative to the main container rather than the
                        // screen. The initial layout adds the container's location back to restore
                        // them.
                        SwingUtilities.convertPointFromScreen(pos, main);
                        b.x = pos.x;
                        b.y = pos.y;
                        vClass.getPreferences().setSetting(prefix + ".bounds", b);
                    }
                }
            }
        }
        Debug.lockLeave(this, "detach", null, this);

        Imps.revokeAPI(layoutLockingAPIClass == null ? (layoutLockingAPIClass = classForName("com.dormelio.groupware.imps.LayoutLockingAPI")) : layoutLockingAPIClass, this);

        Rectangle originalBounds = null;
        Container main = app.getMainContainer();
        if (main != null)
        {
            ((RootPaneContainer) main).getRootPane().setMinimumSize(null);
            Container cont = getEffectiveContainer(main);
            cont.remove(toolBar);
            cont.remove(desktopPane);
            cont.remove(bottomPane);
            if (statusBar != null)
                cont.remove(statusBar);
            if (playbackPane != null)
                cont.remove(playbackPane);
            bottomPane.removeAll();
            main.removeComponentListener(mainComponentListener);
            // Only the minimal, flat and docked variants return bounds to restore. The others
            // return null and leave the window as it is.
            switch (variant)
            {
                case MIN_LAYOUT:
                case FLAT_LAYOUT:
                case DOCK_LEFT_LAYOUT:
                case DOCK_RIGHT_LAYOUT:
                    originalBounds = getNormalWindowBounds();
                    break;
            }
        }
        vClass = null;
        toolBar = null;
        statusBar = null;
        playbackPane = null;
        layoutMgr = null;

        // Undocks on detach so the next controller starts from an undocked window.
        if (dockingAPI != null)
            dockingAPI.setDockMode('N');

        return originalBounds;
    }

    /**
     * Layout the bottom pane using the current configuration settings for desired component placement.
     */
    private void layoutBottomPane(Component playback, Component status)
    {
        boolean isMac = ( Platform.getPlatform() == 2 );
        bottomPane.removeAll();
        // Side by side, the playback controls stretch and the status bar keeps its natural width.
        // The status bar stretches only when it is alone. On platform 2 a 20 pixel strut ends the
        // row.
        if (!statusStacked)
        {
            bottomPane.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            if (playback != null)
            {
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.weightx = 1.0;
                bottomPane.add(playback, gbc);
            }
            if (status != null)
            {
                if (playback == null)
                {
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                    gbc.weightx = 1.0;
                }
                else
                {
                    gbc.fill = GridBagConstraints.NONE;
                    gbc.weightx = 0.0;
                }
                bottomPane.add(status, gbc);
            }
            if (Platform.getPlatform() == 2)
            {
                gbc.fill = GridBagConstraints.NONE;
                gbc.weightx = 0;
                bottomPane.add(Box.createHorizontalStrut(20), gbc);
            }
        }
        else
        {
            // since we can have multiple components, we use a new arrangement...
            bottomPane.setLayout(new BorderLayout());
            // Stacked mode puts the status bar above the playback controls. A lone status bar
            // takes the center.
            if (playback != null)
            {
                bottomPane.add(playback, BorderLayout.CENTER);
                if (status != null)
                    bottomPane.add(status, BorderLayout.NORTH);
            }
            else
            {
                if (status != null)
                    bottomPane.add(status, BorderLayout.CENTER);
            }

            if (isMac)
                bottomPane.add(Box.createHorizontalStrut(20), BorderLayout.EAST);
        }
        bottomPane.repaint();
    }

    public void setPresentedModule(final AbstractModularApp app, final ModInfo info, Icon icon)
    {
        if (info == null)
            return;
        if (info.module == null)
            return;

        if (presentationOptOut == null)
        {
            // The opt-out button is created once, on the first presentation, and stays in the
            // strip afterwards.
            presentationOptOut = new JButton(optOutIcon);
            presentationOptOut.setToolTipText(i18n.getString("VClassLayoutController.presentOptOutBtnTip"));
            presentationOptOut.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    PresentationLayoutAPI pres = (PresentationLayoutAPI)
                            Imps.findBest(presentationLayoutAPIClass == null ? (presentationLayoutAPIClass = classForName("com.dormelio.groupware.imps.PresentationLayoutAPI")) : presentationLayoutAPIClass);
                    if (pres != null)
                        pres.setPresentationEngaged(false);
                    RollOverBehavior.update((AbstractButton) ev.getSource());
                    presentationControl.setOpen(false);
                }
            });
            presentationControl.add((Module) null, presentationOptOut);
        }

        final ModuleData data = (ModuleData) modules.get(info.module.getModuleName());
        if (data == null)
            return;

        // The module's own icon starts fully opaque and the new icon fully transparent, and the
        // animation then cross-fades between them.
        AlphaIcon primaryIcon = new AlphaIcon(info.module.getIcon(), 1.0F);
        AlphaIcon secondaryIcon = new AlphaIcon(icon, 0.0F);
        final BadgedIcon faderIcon = new BadgedIcon(primaryIcon, secondaryIcon, SwingConstants.CENTER, SwingConstants.CENTER);

        final Container container = data.getModuleContainer(info.module);
        final String banner = info.makeBanner();

        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                // Only visible containers are retitled. Hidden ones pick up the banner when they
                // are next synced.
                if (container instanceof Frame && container.isVisible())
                    ((Frame) container).setTitle(banner);
                else if (container instanceof Dialog && container.isVisible())
                    ((Dialog) container).setTitle(banner);
                else if (container instanceof JInternalFrame && container.isVisible())
                {
                    JInternalFrame ifrm = (JInternalFrame) container;
                    ifrm.setTitle(banner);
                }
                if (data.border != null)
                {
                    data.border.setHaloShown(true);
                    data.border.setTitle(banner);
                    data.border.setIcon(faderIcon);
                }
                if (container != null && container.isVisible())
                    container.repaint();
            }
        });

        // Each presentation starts a fresh timer. The previous one stops on its own once the field
        // no longer refers to it or the module is no longer presented.
        presentAnimeTimer = new LightweightTimer((byte) 2, new PresentationAnimationUI(info, primaryIcon, secondaryIcon));
        presentAnimeTimer.scheduleIn(VClassLayoutController.PRESENT_ANIME_INTERVAL);
    }

    public void clearPresentedModule(final AbstractModularApp app, final ModInfo info)
    {
        if (info == null)
            return;
        if (info.module == null)
            return;

        final ModuleData data = (ModuleData) modules.get(info.module.getModuleName());
        if (data == null)
            return;

        final Icon icon = info.module.getIcon();

        final Container container = data.getModuleContainer(info.module);
        final String banner = info.makeBanner();

        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                if (container instanceof Frame && container.isVisible())
                    ((Frame) container).setTitle(banner);
                else if (container instanceof Dialog && container.isVisible())
                    ((Dialog) container).setTitle(banner);
                else if (container instanceof JInternalFrame && container.isVisible())
                {
                    JInternalFrame ifrm = (JInternalFrame) container;
                    ifrm.setTitle(banner);
                }
                if (data.border != null)
                {
                    data.border.setHaloShown(false);
                    data.border.setTitle(banner);
                    data.border.setIcon(icon);
                }
                if (container != null && container.isVisible())
                    container.repaint();
            }
        });
        // The field is cleared before the old timer's final run. That run then sees a null timer,
        // paints one last frame and does not reschedule. The half interval ends the animation
        // sooner than a normal step would.
        LightweightTimer timer = presentAnimeTimer;
        presentAnimeTimer = null;
        if (timer != null)
            timer.scheduleIn(PRESENT_ANIME_INTERVAL / 2);
    }

    public void addPresentationItem(Module m, Component c)
    {
        if (c instanceof AbstractButton)
            presentationControl.add(m, c);
    }

    public void removePresentationItem(Module m, Component c)
    {
        if (c instanceof AbstractButton)
            presentationControl.remove(m, c);
    }

    public boolean presentModule(AbstractModularApp app, ModInfo info)
    {
        if (!presentationSupport)
            return false;

        // Presenting the module that is already presented succeeds without doing anything.
        // Presenting a different one first ends the current presentation.
        if (presentedMod == info)
            return true;
        if (presentedMod != null)
            presentationTerminate(app, presentedMod);
        if (info == null)
            return false;
        if (info.module == null)
            return false;
        if (!info.module.isContentVisible())
            return false;
        Component comp = info.component;
        if (comp == null)
            return false;
        Container main = app.getMainContainer();
        if (main == null)
            return false;

        Container content = null;

        if (presentFullScreen && (main instanceof Window))
        {
            Window win = (Window) main;

            // The full screen frame is created once, on the same screen as the main window, and
            // reused for later presentations.
            if (presentationFrame == null)
            {
                // create the frame on the same screen as the main window
                presentationFrame = new CFrame(win.getGraphicsConfiguration());
                presentationFrame.setTitle("Virtual Classroom Full Screen");
                presentationFrame.setUndecorated(true);
                presentationFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            }
            content = presentationFrame.getContentPane();
            presentationPane.setBorder(null);

            // show the full screen frame before remapping the main window's children to it
            presentationFrame.setVisible(true);
            // The full screen frame is shown before dialogs are remapped, so the reparented clones
            // have a visible owner to appear over.
            presentationFrame.toFront();

            remapChildren(win, presentationFrame);
        }
        else
        {
            content = getEffectiveContainer(main);
            presentationPane.setBorder(presentationBorder);
        }
        // The main window's toolbar, desktop and bottom pane are removed here. Ending the
        // presentation puts them back in the same regions.
        content.removeAll();
        // During a presentation the bottom pane carries only the playback controls. The status bar
        // is rebuilt in when the presentation ends.
        layoutBottomPane(playbackPane, null);

        presentationPane.removeAll();
        // The control strip is added before the presented component, so it has the lower child
        // index and is painted on top of the content.
        presentationPane.add(presentationControl);
        presentationPane.add(comp);

        content.add(presentationPane, BorderLayout.CENTER);

        if (playbackPane != null)
            content.add(bottomPane, BorderLayout.SOUTH);
        // The Escape listener is registered only for the length of a presentation and is removed
        // again when it ends.
        Toolkit.getDefaultToolkit().addAWTEventListener(presAWTEvents, AWTEvent.KEY_EVENT_MASK);

        ModuleData data = (ModuleData) modules.get(info.module.getModuleName());
        CDialog dlg = (data != null) ? data.dialog : null;
        // Layout hint 10 must be a Boolean when the module has a visible dialog. When it is set,
        // that dialog is hidden while the module is presented.
        if (info.visible && (dlg != null))
        {
            Object hint = info.module.getLayoutHint(10);
            boolean shouldHide = (Boolean) hint;
            if (shouldHide && dlg.isVisible())
                dlg.setVisible(false);
        }

        // A focus request failure is ignored because presenting should not fail over focus.
        try
        {
            comp.requestFocusInWindow();
        }
        catch (Throwable thr)
        {
            // this is intentional
        }
        if (comp instanceof JComponent)
            ((JComponent) comp).revalidate();
        else
            comp.invalidate();
        content.repaint();
        presentedMod = info;

        // Notify the other visible modules, skipping dialogs whose layout hint 7 is set.
        ModInfo[] infoList = app.getModuleInfos();
        // Every other visible module is notified with state 9 except type-1 modules. Dialog
        // modules of type 6 or 7 are also skipped when their layout hint 7 is set, because those
        // dialogs follow the presentation window instead.
        for (int ix = 0; ix < infoList.length; ix++)
        {
            Module m = infoList[ix].module;
            if ((m != null) && (m != info.module) && m.isVisible() && (m.getModuleType() != 1))
            {
                if ((m.getModuleType() == 7) || (m.getModuleType() == 6))
                {
                    Object hint = m.getLayoutHint(7);
                    if ((hint instanceof Boolean) && ((Boolean) hint).booleanValue())
                        continue;
                }
                infoList[ix].fireContainerStatusEvent(app.getMainContainer(), 9, false);
            }
        }
        // Raise the presented module.
        info.fireContainerStatusEvent(app.getMainContainer(), 13, true);
        // The presented module is recorded only after the swap succeeded, so an early false return
        // leaves no module marked as presented.
        return true;
    }

    public void presentationTerminate(AbstractModularApp app, ModInfo info)
    {
        if (!presentationSupport)
            return;

        if (presentedMod == null)
            return;

        // Removed first so that no Escape key is handled while the layout is being rebuilt.
        Toolkit.getDefaultToolkit().removeAWTEventListener(presAWTEvents);

        Container main = app.getMainContainer();
        Component comp = presentedMod.component;
        Container content = getEffectiveContainer(main);

        if ((main != null) && (content != null))
        {
            // Remapped dialogs are moved back to the main window before the full screen frame is
            // hidden, so they are not left owned by a hidden window.
            if ((presentationFrame != null) && presentationFrame.isVisible())
            {
                if (main instanceof Window)
                    remapChildren(presentationFrame, (Window) main);
                presentationFrame.setVisible(false);
                presentationFrame.getContentPane().removeAll();
            }

            content.remove(presentationPane);
            presentationPane.removeAll();

            if (toolBar != null)
            {
                if (layout.getToolBarOrientation() == SwingConstants.HORIZONTAL)
                    content.add(toolBar, BorderLayout.NORTH);
                else
                    content.add(toolBar, BorderLayout.WEST);
            }

            if (desktopPane != null)
                content.add(desktopPane, BorderLayout.CENTER);

            layoutBottomPane(playbackPane, statusBar);

            content.add(bottomPane, BorderLayout.SOUTH);
            bottomPane.revalidate();
        }

        Container parent = getModuleContainer(presentedMod.module);
        if (parent instanceof RootPaneContainer)
            parent = ((RootPaneContainer) parent).getContentPane();
        // The presented component goes back to where its module type keeps it. Type 3 goes into
        // the status bar. Types 4 and 5 go into their panel or frame, using the center region when
        // a locked, non-transient module sits in its border-laid-out panel. Types 6 and 7 go back
        // into their dialog.
        switch (info.module.getModuleType())
        {
            case 3:
                // Put the module's component back into the status bar.
                if (statusBar != null)
                    statusBar.add(comp);
                break;
            case 4:
            case 5:
                if (isLocked && !info.module.isTransient())
                    parent.add(comp, BorderLayout.CENTER);
                else
                    parent.add(comp);
                break;
            case 6:
            case 7:
                // Hide and reshow the enclosing dialog so it lays out the returned component.
                Container top = parent;
                // Climbs to the enclosing dialog, or to the topmost parent if there is none, so
                // the hide and show below lays out the whole window.
                while (!(top instanceof Dialog) && (top.getParent() != null))
                    top = top.getParent();

                parent.add(comp);
                top.setVisible(false);
                top.setVisible(true);
                break;
        }

        ModuleData data = (ModuleData) modules.get(info.module.getModuleName());
        CDialog dlg = (data != null) ? data.dialog : null;
        // Reshows the dialog hidden at presentation time when layout hint 10 is set.
        if (info.visible && (dlg != null))
        {
            Object hint = info.module.getLayoutHint(10);
            boolean shouldShow = (Boolean) hint;
            if (shouldShow && (!dlg.isVisible()))
                dlg.setVisible(true);
        }
        try
        {
            comp.requestFocusInWindow();
        }
        catch (Throwable thr)
        {
            // this is intentional
        }
        if (comp instanceof JComponent)
            ((JComponent) comp).revalidate();
        else
            comp.invalidate();
        content.repaint();
        presentedMod = null;

        // The layout pass skipped during the presentation is run now, but only in locked view,
        // where module positions come from the layout.
        if (isViewLocked() && (layoutMgr != null))
            layout(); // execute whatever tool layout is appropriate for the current layout style

        /*
         * Restore the state of the other visible modules, skipping dialogs whose layout hint 7 is set.
         */
        ModInfo[] infoList = app.getModuleInfos();
        for (int ix = 0; ix < infoList.length; ix++)
        {
            Module m = infoList[ix].module;
            if ((m != null) && m.isVisible() && (m.getModuleType() != 1))
            {
                if ((m.getModuleType() == 7) || (m.getModuleType() == 6))
                {
                    Object hint = m.getLayoutHint(7);
                    if ((hint instanceof Boolean) && ((Boolean) hint).booleanValue())
                        continue;
                }
                // The status code follows the container type: unlocked for an internal frame,
                // embedded for a panel, detached for any window, and shown otherwise.
                int modState = ModuleUIStatusEvent.STATE_SHOWN;
                Container cont = infoList[ix].getContainer();
                if (cont instanceof JInternalFrame)
                    modState = ModuleUIStatusEvent.STATE_UNLOCKED;
                else if (cont instanceof JPanel)
                    modState = ModuleUIStatusEvent.STATE_EMBEDDED;
                else if (cont instanceof Window)
                    modState = ModuleUIStatusEvent.STATE_DETACHED;
                infoList[ix].fireContainerStatusEvent(app.getMainContainer(), modState, true);
            }
        }
    }

    /**
     * The method is looked up reflectively, and any failure, including the method not existing, is
     * silently ignored.
     */
    private static void setAlwaysOnTopMode(Window w, boolean alwaysOnTop)
    {
        try
        {
            Class[] protoArgs = {boolean.class};
            Object[] callArgs = {alwaysOnTop ? Boolean.TRUE : Boolean.FALSE};
            Method m = ((windowClass == null) ? (windowClass = classForName("java.awt.Window")) : windowClass).getMethod("setAlwaysOnTop", protoArgs);
            m.invoke(w, callArgs);
        }
        catch (Throwable thr)
        {
            // do nothing if this fails, it was just an effort
        }
    }

    /**
     * Moves module dialogs from one owner window to another. Only dialogs whose module sets layout
     * hint 7 and whose current owner is the old parent are cloned onto the new parent. Frames and
     * panels are left alone.
     */
    private void remapChildren(Window oldParent, Window newParent)
    {
        // remap module dialogs owned by the old parent to the new parent; frames
        // and panels are left alone.
        ModInfo[] modList = vClass.getModuleInfos();
        for (int ix = 0; ix < modList.length; ix++)
        {
            CDialog restoreDialog = null;
            if ((modList[ix] != null) && (modList[ix].module != null))
            {
                try
                {
                    Object hint = modList[ix].module.getLayoutHint(7);
                    if ((hint != null) && (hint instanceof Boolean) && ((Boolean) hint).booleanValue())
                    {
                        String name = modList[ix].module.getModuleName();
                        ModuleData data = (ModuleData) modules.get(name);
                        if ((data != null) && (data.dialog != null) && (data.dialog.getParent() == oldParent))
                        {
                            CDialog oldDialog = data.dialog;
                            restoreDialog = oldDialog;
                            // The module's container is cleared while its dialog is being cloned.
                            // If cloning throws, the old dialog is put back. If cloning returns
                            // null, the old dialog is also put back.
                            modList[ix].setContainer(null);
                            CDialog newDialog = oldDialog.createReparentedClone(newParent);
                            if (newDialog != null)
                            {
                                data.dialog = newDialog;
                                modList[ix].setContainer(newDialog);
                                restoreDialog = null;
                                // The old dialog is disposed only after the clone is registered,
                                // so the module is never left pointing at a disposed window.
                                oldDialog.setVisible(false);
                                oldDialog.dispose();
                            }
                            else
                                modList[ix].setContainer(oldDialog);
                        }
                    }
                }
                catch (Throwable thr)
                {
                    if (restoreDialog != null)
                        modList[ix].setContainer(restoreDialog);
                    Debug.message(this, "remapChildren", "Error while remapping module: " + modList[ix].module);
                    Debug.exception(this, "remapChildren", thr, true);
                }
            }
        }

        /*
         * Tell ModalDialog and CDialog to use the new parent wherever the old parent would be used.
         */
        ModalDialog.setParentRemapping(oldParent, newParent);
        // From here on, dialogs opened later with the old parent are placed on the new parent.
        CDialog.setParentRemapping(oldParent, newParent);

        // Other dialogs still owned by the old parent are closed on the event thread. EasyDialogs
        // are cancelled so that their own cancel handling runs.
        Window[] winList = oldParent.getOwnedWindows();
        for (int ix = 0; ix < winList.length; ix++)
        {
            try
            {
                if (winList[ix] instanceof Dialog)
                {
                    final Dialog dlg = (Dialog) winList[ix];
                    Debug.swingInvokeLater(new Runnable()
                    {
                        public void run()
                        {
                            if (dlg instanceof EasyDialog)
                                ((EasyDialog) dlg).programmaticCancel();
                            else
                                dlg.setVisible(false);
                        }
                    });
                }
            }
            catch (Throwable thr)
            {
                Debug.message(this, "remapChildren", "Error while processing child window: " + winList[ix]);
                Debug.exception(this, "remapChildren", thr, true);
            }
        }
    }

    public void requestSize(Module mod, Dimension size, boolean keepInFront, ModularAppSizeNegotiator negotiator)
    {
        Rectangle resize = null;
        JInternalFrame frm = null;
        JDialog dlg = null;
        int layer = JLayeredPane.DEFAULT_LAYER.intValue();
        // Only transient modules can be resized on request. Other modules keep the size the layout
        // gives them.
        if (!mod.isTransient())
            return;

        Debug.lockEnter(this, "requestSize", null, this);
        synchronized (this)
        {
            ModInfo info = vClass.getModInfo(mod);
            if (info == null)
                return;
            ModuleData data = (ModuleData) modules.get(info.module.getModuleName());
            if (data == null)
                return;
            if (info != null)
            {
                // A null size means "restore". The bounds saved at the first request are reapplied
                // and then forgotten, so a later request saves fresh ones.
                if (size == null)
                {
                    if (info.dftBounds != null)
                    {
                        // resize module back to the desired size
                        frm = data.frame;
                        dlg = data.dialog;
                        resize = info.dftBounds;
                        layer = JLayeredPane.DEFAULT_LAYER.intValue();
                        info.dftBounds = null;
                    }
                }
                else
                {
                    // Only the first request saves the original bounds, so a series of requests
                    // still restores to the size before any of them. A module with neither a frame
                    // nor a dialog is ignored.
                    if (info.dftBounds == null)
                    {
                        // store module's default size
                        if (data.frame != null)
                            info.dftBounds = data.frame.getBounds();
                        else if (data.dialog != null)
                            info.dftBounds = data.dialog.getBounds();
                        else
                            return;
                    }

                    info.sizeNegotiator = negotiator;
                    info.reqSize = new Dimension(size);

                    frm = data.frame;
                    dlg = data.dialog;

                    if (frm == null)
                    {
                        Point loc = dlg.getLocation();
                        Rectangle content = new Rectangle(layoutMgr.getContentRect());
                        Point pt = content.getLocation();
                        SwingUtilities.convertPointToScreen(pt, desktopPane);
                        content.setLocation(pt);

                        // limit the size to the display device containing the dialog
                        Rectangle area = Compatibility.getDeviceBounds(loc.x, loc.y, dlg);

                        // if the module allows it and the dialog overlaps the content area,
                        // limit the size to the content area instead
                        boolean asContent = mod.getLayoutHint(15, false);
                        // Under layout hint 15 the content area replaces the display as the limit,
                        // but only when the requested rectangle would overlap it. The content
                        // rectangle is first converted from desktop pane to screen coordinates.
                        if (asContent && content.intersects(loc.x, loc.y, size.width, size.height))
                            area = content;

                        resize = new Rectangle(loc, getTrimmedSize(info, data, dlg, size, area));
                    }
                    else
                    {
                        Point loc = frm.getLocation();
                        resize = new Rectangle(loc, getTrimmedSize(info, data, frm, size, layoutMgr.getContentRect()));
                        // A resized internal frame goes one layer above the default so it is not
                        // hidden behind other modules. Restoring the default size puts it back on
                        // the default layer.
                        layer = JLayeredPane.DEFAULT_LAYER.intValue() + 1;
                    }
                }
            }
        }
        Debug.lockLeave(this, "requestSize", null, this);

        class ResizeUI implements Runnable
        {
            private JInternalFrame frm;

            private JDialog dlg;

            private Rectangle bounds;

            private int layer;

            private boolean singleDisplay = false;

            private boolean reposition = false;

            public ResizeUI(JDialog dlg, Rectangle bounds, boolean singleDisplay, boolean reposition)
            {
                this.dlg = dlg;
                // The dialog variant copies the rectangle because the run step changes its
                // location and size. The frame variant only reads it.
                this.bounds = new Rectangle(bounds);
                this.singleDisplay = singleDisplay;
                this.reposition = reposition;
            }

            public ResizeUI(JInternalFrame frm, Rectangle bounds, int layer)
            {
                this.frm = frm;
                this.bounds = bounds;
                this.layer = layer;
            }

            public void run()
            {
                if (frm != null)
                {
                    frm.setBounds(bounds);
                    frm.setLayer(new Integer(layer));
                }
                else if (dlg != null)
                {
                    Rectangle maxBounds = null;
                    Point loc = dlg.getLocation();
                    Insets insets = new Insets(0, 0, 0, 0);
                    // With layout hint 11 set, the dialog is confined to the display it is on,
                    // otherwise to the whole multi-screen desktop. The returned screen insets are
                    // removed from that area.
                    if (singleDisplay)
                        maxBounds = Compatibility.getDeviceBounds(loc.x, loc.y, dlg, insets);
                    else
                        maxBounds = Compatibility.getDesktopBounds(insets);
                    maxBounds.x += insets.left;
                    maxBounds.y += insets.top;
                    maxBounds.width -= (insets.left + insets.right);
                    maxBounds.height -= (insets.top + insets.bottom);

                    boolean mustMove = false;
                    if (reposition)
                    {
                        Component parent = dlg.getParent();
                        Window w;
                        if (parent == null)
                        {
                            w = null;
                        }
                        else if (parent instanceof Window)
                        {
                            w = (Window) parent;
                        }
                        else
                        {
                            w = SwingUtilities.windowForComponent(parent);
                        }

                        if (w != null)
                        {
                            Point parentLoc = w.getLocation();
                            // When repositioning, the dialog is placed 32 pixels right of and
                            // below its owning window.
                            int x = parentLoc.x + 32;
                            int y = parentLoc.y + 32;
                            bounds.setLocation(x, y);
                            mustMove = true;
                        }
                    }

                    // Bounds hold a wanted content size, and the dialog's outer size grows by the
                    // same amount as its content must. Example: content pane 400 wide, dialog 416
                    // wide and bounds 500 give a delta of 100 and a dialog 516 wide.
                    Dimension sz = dlg.getContentPane().getSize();
                    int dx = bounds.width - sz.width;
                    int dy = bounds.height - sz.height;
                    sz = dlg.getSize();
                    bounds.width = sz.width + dx;
                    bounds.height = sz.height + dy;

                    // Keeps the dialog one pixel inside the usable screen area. A left or top
                    // overflow moves the dialog, while a right or bottom overflow only shrinks it.
                    if (bounds.x < maxBounds.x)
                    {
                        bounds.x = maxBounds.x + 1;
                        mustMove = true;
                    }
                    if (bounds.y < maxBounds.y)
                    {
                        bounds.y = maxBounds.y + 1;
                        mustMove = true;
                    }
                    if ((bounds.x + bounds.width) > (maxBounds.x + maxBounds.width))
                    {
                        bounds.width = (maxBounds.x + maxBounds.width) - bounds.x - 1;
                    }
                    if ((bounds.y + bounds.height) > (maxBounds.y + maxBounds.height))
                    {
                        bounds.height = (maxBounds.y + maxBounds.height) - bounds.y - 1;
                    }
                    dlg.setSize(bounds.width, bounds.height);
                    dlg.invalidate();
                    dlg.validate();
                    // The dialog is moved only when repositioning or clamping changed its origin.
                    // Otherwise it stays where the user put it.
                    if (mustMove)
                    {
                        dlg.setLocation(bounds.x, bounds.y);
                    }
                }
            }
        }
        // The new bounds are worked out under the lock, but the Swing changes are queued for the
        // event thread and applied after the lock is released.
        if ((resize != null) && (frm != null))
        {
            moduleRun(new ResizeUI(frm, resize, layer));
        }
        else if ((resize != null) && (dlg != null))
        {
            boolean singleDisplay = mod.getLayoutHint(11, true);
            boolean reposition = mod.getLayoutHint(14, false);
            moduleRun(new ResizeUI(dlg, resize, singleDisplay, reposition));
        }
    }

    public void invalidate()
    {
        layoutMgr.resized();
    }

    public void layout()
    {
        // Layout passes are skipped during a presentation because the desktop pane is not shown.
        // Ending the presentation runs one.
        if (presentedMod != null)
            return;
        if (!initialized)
            doInitialLayout();
        else
            doLayout();
    }

    public boolean isPositionLocked()
    {
        return !layout.isMoveable();
    }

    /**
     * Retrieves the effective container for the specified container.  If the container is a root-pane container, then
     * the content pane is returned, otherwise the specified container is returned.
     *
     * @param container the container of interest
     *
     * @return the effective object for content management
     */
    private Container getEffectiveContainer(Container container)
    {
        if (container instanceof RootPaneContainer)
            container = ( (RootPaneContainer)container ).getContentPane();
        return container;
    }

    private ComponentListener createMainComponentListener()
    {
        return new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                invalidate();

                // When the window is resized, the layout is redone if the view is locked and
                // nothing is presented.
                if (isViewLocked() && (presentedMod == null))
                    layout();
            }

            public void componentMoved(ComponentEvent e)
            {
                invalidate();
            }
        };
    }

    // static setup ------------------------------------------------------------

    /**
     * Initializes dynamic settings and events for a standard content area that being enabled for the first time.
     *
     * @param info the module's information
     *
     * @see #setupModule(ModInfo)
     */
    protected void setupContentModule(ModInfo info)
    {
        String name = info.module.getModuleName();
        ModuleData data = (ModuleData) modules.get(name);
        if (data == null)
        {
            data = new ModuleData();
            modules.put(name, data);

            int laf = Platform.getLAF();
            Icon icon = info.module.getIcon();
            if (icon == null)
                icon = vClass.getAppIcon();
            LabeledBorder border = new LabeledBorder(icon, info.module.getModuleName());

            if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
            {
                PlatformTheme theme = vClass.getTheme();
                if (theme != null)
                {
                    border.setBorder(new LineBorder(theme.getPrimary1(), 1));
                    border.setTitleColor(theme.getPrimary0());
                }
            }

            // Layout hints 1 to 4 must return Boolean values. They decide which title bar controls
            // the internal frame offers.
            boolean canResize = ((Boolean) info.module.getLayoutHint(2)).booleanValue();
            boolean canClose = ((Boolean) info.module.getLayoutHint(1)).booleanValue();
            boolean canMaximize = ((Boolean) info.module.getLayoutHint(3)).booleanValue();
            boolean canIconify = ((Boolean) info.module.getLayoutHint(4)).booleanValue();
            JInternalFrame frm = new JInternalFrame(info.module.getModuleName(),
                    canResize,
                    canClose,
                    canMaximize,
                    canIconify);
            // Closing is handled elsewhere, so the frame ignores the close button. The frame also
            // starts hidden until the layout shows it.
            frm.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frm.setVisible(false);
            if (laf != 502)
                frm.setFrameIcon(vClass.getSysIcon());
            // Keeps the frame within the desktop bounds the layout manager reports.
            frm.addComponentListener(new DesktopBoundsEnforcer(layoutMgr));
            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(border);

            boolean isInset = ((Boolean) info.module.getLayoutHint(5)).booleanValue();
            Insets fins = null;
            Insets pins = null;

            if (!info.module.isTransient())
            {
                // we need to know the insets for the frame (inner) and the panel (outer
                // mortar), and then we will compensate by adjusting the padding of the
                // border.

                // first, compute how much room the frame insets take up, including the title bar
                fins = frm.getInsets();
                // Works on a copy, so the title bar and side pane sizes added below never change
                // the Insets object the frame returned.
                fins = new Insets(fins.top, fins.left, fins.bottom, fins.right);
                InternalFrameUI ui = frm.getUI();
                if (ui instanceof BasicInternalFrameUI)
                {
                    JComponent p = ((BasicInternalFrameUI) ui).getNorthPane();
                    if (p != null)
                        fins.top += p.getPreferredSize().height;
                    p = ((BasicInternalFrameUI) ui).getWestPane();
                    if (p != null)
                        fins.left += p.getPreferredSize().width;
                    p = ((BasicInternalFrameUI) ui).getSouthPane();
                    if (p != null)
                        fins.bottom += p.getPreferredSize().height;
                    p = ((BasicInternalFrameUI) ui).getEastPane();
                    if (p != null)
                        fins.right += p.getPreferredSize().width;
                }

                // second, compute how much room the panel insets take up.
                pins = panel.getInsets();

                // now, determine the difference in the frame insets and the panel insets,
                // to compensate by applying empty borders to adjust based on the difference.
                int topDelta = fins.top - pins.top;
                int leftDelta = fins.left - pins.left;
                int bottomDelta = fins.bottom - pins.bottom;
                int rightDelta = fins.right - pins.right;

                // The frame content pane gets the amount by which the panel insets are
                // larger than the frame insets, plus the module border inset.
                fins = new Insets(topDelta < 0 ? Math.abs(topDelta) : 0,
                        leftDelta < 0 ? Math.abs(leftDelta) : 0,
                        bottomDelta < 0 ? Math.abs(bottomDelta) : 0,
                        rightDelta < 0 ? Math.abs(rightDelta) : 0);

                // The frame and the panel must show the module at the same offset, so that
                // swapping between locked and floating does not make the content jump. Whichever
                // container has the smaller inset takes up the difference. Example: the frame
                // totals 25 at the top including its title bar, the panel's labeled border gives
                // 18, and the delta is 7. The frame's content pane gets 0 + 6 and the panel gets 7
                // + 6. Both then total 31. The look-and-feel tweaks below are the only places the
                // two sides are allowed to differ.
                fins.top += 6;
                fins.left += 6;
                if (laf != 502)
                    fins.bottom += 6;
                fins.right += 6;

                // The panel gets the amount by which the panel insets are smaller than
                // the frame insets, plus the module border inset.
                pins = new Insets(topDelta < 0 ? 0 : Math.abs(topDelta),
                        leftDelta < 0 ? 0 : Math.abs(leftDelta),
                        bottomDelta < 0 ? 0 : Math.abs(bottomDelta),
                        rightDelta < 0 ? 0 : Math.abs(rightDelta));

                // The panel side of the compensation is the mirror of the frame side. It gets the
                // positive part of each delta plus the same 6 pixel module inset. The top is 4
                // pixels less under look-and-feel 503, and nothing is added at the bottom under
                // 502.
                pins.top += 6;
                if (laf == 503)
                    pins.top -= 4;
                pins.left += 6;
                if (laf != 502)
                    pins.bottom += 6;
                pins.right += 6;
            }
            else if (isInset)
            {
                // Transient inset modules use the standard window insets instead of the
                // compensation above. Under look-and-feel 502 the bottom is 15 pixels less.
                fins = getStandardWindowInsets();
                if (laf == 502)
                    fins.bottom -= 15;
            }

            if (fins != null)
            {
                JPanel c = (JPanel) frm.getContentPane();
                c.setBorder(BorderFactory.createEmptyBorder(
                        fins.top,
                        fins.left,
                        fins.bottom,
                        fins.right));
            }

            if (pins != null)
            {
                // split the panel padding into an outer empty border and an inner one
                // inside the labeled border.
                int top1 = Math.round(pins.top * 0.5F);
                // On a "1.1*" Java version the outer top share is capped at 2, and the remainder
                // moves inside the border.
                if (Platform.checkJavaVersion("1.1*"))
                    top1 = Math.min(top1, 2);
                int top2 = pins.top - top1;
                // The panel padding is split around the labeled border. Half of the top and a
                // quarter of the other sides go outside it, and the rest goes inside. Example: a
                // top of 13 gives 7 outside and 6 inside, and a left of 6 gives round(1.5) = 2
                // outside and 4 inside.
                int left1 = Math.round(pins.left * 0.25F);
                int left2 = pins.left - left1;
                int bottom1 = Math.round(pins.bottom * 0.25F);
                int bottom2 = pins.bottom - bottom1;
                int right1 = Math.round(pins.right * 0.25F);
                int right2 = pins.right - right1;

                Border b1 = BorderFactory.createEmptyBorder(top1, left1, bottom1, right1);
                Border b2 = BorderFactory.createEmptyBorder(top2, left2, bottom2, right2);

                // The panel's current border is still the bare labeled border set when the panel
                // was created, so the final nesting is outer padding, then the labeled border,
                // then inner padding.
                Border b3 = BorderFactory.createCompoundBorder(panel.getBorder(), b2);
                panel.setBorder(BorderFactory.createCompoundBorder(b1, b3));
            }

            sizeContainer(frm, info.module.getComponent());

            data.frame = frm;
            data.panel = panel;
            data.border = border;

            Container cont = data.getModuleContainer(info.module);
            desktopPane.add(cont);
            // Type-4 modules also register their frame as a content pane in the layout.
            if (info.module.getModuleType() == 4)
            {
                addContentPane(frm);
            }
        }
        // The module border is handed over every time, including when the module data already
        // existed.
        info.setModuleBorder(data.border);
    }

    /**
     * Initializes dynamic settings and events for a interactive content area that being enabled for the first time.
     *
     * @param info the module's information
     *
     * @see #setupModule(ModInfo)
     */
    protected void setupInteractionModule(ModInfo info)
    {
        setupContentModule(info);
    }

    /**
     * Initializes dynamic settings and events for a multimedia content area that being enabled for the first time.
     *
     * @param info the module's information
     *
     * @see #setupModule(ModInfo)
     */
    protected void setupMultimediaModule(ModInfo info)
    {
        setupIndependentModule(info);
    }

    /**
     * Initializes dynamic settings and events for an independent content area that being enabled for the first time.
     *
     * @param info the module's information
     *
     * @see #setupModule(ModInfo)
     */
    protected void setupIndependentModule(ModInfo info)
    {
        String name = info.module.getModuleName();
        ModuleData data = (ModuleData) modules.get(name);
        if (data == null)
        {
            data = new ModuleData();
            modules.put(name, data);

            boolean canResize = info.module.getLayoutHint(2, true);
            boolean autoPosition = info.module.getLayoutHint(6, false);
            boolean isInset = info.module.getLayoutHint(5, true);
            boolean isOnTop = info.module.getLayoutHint(9, false);
            boolean isAsContent = info.module.getLayoutHint(15, false);

            // make the dialog and insert the content panel
            Window main = vClass.getMainWindow();
            // Dialogs are owned by the main window when it is a Frame, otherwise by the shared
            // option pane root frame.
            Frame parent = (main instanceof Frame) ? (Frame) main : JOptionPane.getRootFrame();

            MultimediaFrame dlg;

            if (data.dialog instanceof MultimediaFrame)
                dlg = (MultimediaFrame) data.dialog;
            else
                dlg = new MultimediaFrame(parent, info.module.getModuleName());
            dlg.setResizable(canResize);
            dlg.enableAutoPositioning(autoPosition);

            dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

            // Always-on-top follows layout hint 9. It is set reflectively, and any failure leaves
            // the dialog with its default stacking.
            try
            {
                Class[] argTypes = {boolean.class};
                Method setOnTop = ((windowClass == null) ? (windowClass = classForName("java.awt.Window")) : windowClass).getMethod("setAlwaysOnTop", argTypes);
                Object[] args = {isOnTop ? Boolean.TRUE : Boolean.FALSE};
                setOnTop.invoke(dlg, args);
            }
            catch (Throwable thr)
            {
                // this is not important to spend time on if it is missing
            }

            JPanel c = (JPanel) dlg.getContentPane();

            if (isInset)
            {
                Insets ins = getStandardWindowInsets();
                c.setBorder(BorderFactory.createEmptyBorder(
                        ins.top,
                        ins.left,
                        ins.bottom,
                        ins.right));
            }

            sizeContainer(dlg, info.module.getComponent());

            data.dialog = dlg;
            // Under layout hint 15 the dialog also counts as a content pane in the layout.
            if (isAsContent)
            {
                addContentPane(dlg);
            }
        }
    }

    /**
     * Initializes dynamic settings and events for a status tray area that being enabled for the first time.
     *
     * @param info the module's information
     *
     * @see #setupModule(ModInfo)
     */
    protected void setupStatusModule(ModInfo info)
    {
        // Adds the component only if it is not already in the status bar, so repeated setup does
        // not add it twice.
        if ((info.module.getComponent().getParent() != statusBar) && (statusBar != null))
        {
            statusBar.add(info.module.getComponent());
        }
    }

    /**
     * Initializes dynamic settings and events for a playback control area that being enabled for the first time.
     *
     * @param info the module's information
     *
     * @see #setupModule(ModInfo)
     */
    protected void setupPlaybackModule(ModInfo info)
    {
        // this space intentionally left blank
    }

    /**
     * Adds the specified component to the layout manager as an internal content panel.
     *
     * @param component the component to add
     *
     * @see VClassLayout#addContentPane(java.awt.Component)
     */
    protected void addContentPane(Component component)
    {
        layout.addContentPane(component);
    }

    /**
     * Synchronize the container properties associated with the module.  This method ensures that the properties of the
     * module's encapsulating container match that of the module.
     *
     * @param info the module's information
     *
     * @see #syncModuleProperties(ModInfo)
     */
    protected void syncContainerProperties(ModInfo info, Container newContainer)
    {
        ModuleData data = (ModuleData) modules.get(info.module.getModuleName());
        if (data != null)
        {
            String banner = info.makeBanner();
            if (data.frame != null)
                data.frame.setTitle(banner);
            if (data.border != null)
                data.border.setTitle(banner);
            if (data.dialog != null)
                data.dialog.setTitle(banner);
        }

        super.syncContainerProperties(info, newContainer);
    }

    /**
     * Retrieves the user interface container for the specified module.  This container is one of the following: a
     * <i>JInternalFrame</i>, a <i>JDialog</i>, a <i>JPanel</i>, or <i>null</i>.  If the returned value does not
     * represent a familiar container type then it should be considered an unexpected initial state.
     *
     * @param module the module of interest
     *
     * @return the container for the specified module
     *
     * @see #syncContainerProperties(ModInfo, Container)
     */
    protected Container getModuleContainer(Module module)
    {
        ModuleData data = (ModuleData) modules.get(module.getModuleName());
        if (data != null)
            return data.getModuleContainer(module);
        return null;
    }

    /**
     * Returns the window bounds saved before docking, or the current window bounds if none were saved.
     *
     * @return the normal window rectangle
     */
    private Rectangle getNormalWindowBounds()
    {
        // Prefers the bounds saved before docking, because a docked window's current bounds are
        // not its normal size.
        Rectangle b = undockedBounds;
        if (b != null)
            return b;
        else
            return layoutMgr.getWindowBounds();
    }

    // ------------------------------------------------------------------------

    /**
     * Perform the initial layout, which involves setting up the initial size for all windows.
     */
    private void doInitialLayout()
    {
        // The initial layout must run exactly once, and a second call throws. The public layout
        // entry point routes later calls to the normal pass.
        if (initialized)
            throw new RuntimeException("VClassLayoutController already initialized");
        initialized = true;

        setup();    // do core setup processing

        Container main = vClass.getMainContainer();
        if (main != null)
            main.validate();

        // Applies the lock state stored while uninitialized. It passes no relayout because the
        // layout pass follows directly.
        boolean locked = initViewLocked;
        setViewLocked(locked, false);

        doLayout();

        Rectangle desktop = layoutMgr.getDesktopRect();
        LinkedList resize = new LinkedList();
        int dx = 50;
        int dy = 50;

        Debug.lockEnter(this, "doInitialLayout", null, this);
        class ResizeInfo
        {
            JDialog dlg = null;
            JInternalFrame frm = null;
            Rectangle bounds;

            public ResizeInfo(JDialog dlg, Rectangle bounds)
            {
                this.dlg = dlg;
                this.bounds = bounds;
                // Saved dialog bounds are relative to the main container, as detach stores them,
                // so the container's location is added back to get screen coordinates.
                Container main = vClass.getMainContainer();
                if (main != null)
                {
                    Point posn = main.getLocation();
                    bounds.x += posn.x;
                    bounds.y += posn.y;
                }
            }

            public ResizeInfo(JInternalFrame frm, Rectangle bounds)
            {
                this.frm = frm;
                this.bounds = bounds;
            }

            public void exec()
            {
                if (frm != null)
                    frm.setBounds(bounds);
                else if (dlg != null)
                    dlg.setBounds(bounds);
            }
        }

        synchronized (this)
        {
            ModInfo[] modInfos = vClass.getModuleInfos();
            for (int i = 0; i < modInfos.length; i++)
            {
                ModInfo info = modInfos[i];
                ModuleData data = (ModuleData) modules.get(info.module.getModuleName());
                boolean setPosition = ((data != null) && ((data.frame != null) || (data.dialog != null)));

                // In locked view the layout places non-transient modules itself, so only transient
                // modules get starting bounds here.
                if (locked)
                    setPosition &= info.module.isTransient();
                if (setPosition)
                {
                    Rectangle bounds;

                    // Saved initial bounds are used only when layout hint 12 (default true) allows
                    // it and the bounds still overlap the desktop. Otherwise windows cascade from
                    // 50,50 in steps of 20: 50,50, then 70,70, then 90,90.
                    if (info.module.getLayoutHint(12, true))
                        bounds = info.initBounds;
                    else
                        bounds = null;

                    if ((bounds == null) || !isVisible(desktop, bounds))
                    {
                        // get the bounds to put the frame on screen
                        if (data.frame != null)
                            bounds = data.frame.getBounds();
                        else
                            bounds = data.dialog.getBounds();

                        bounds = new Rectangle(dx, dy, bounds.width, bounds.height);
                        dx += 20;
                        dy += 20;
                    }

                    ResizeInfo ri;
                    if (data.frame != null)
                        ri = new ResizeInfo(data.frame, bounds);
                    else
                        ri = new ResizeInfo(data.dialog, bounds);

                    resize.add(ri);
                }
            }
        }
        Debug.lockLeave(this, "doInitialLayout", null, this);

        // The collected bounds are applied after the lock is released, so Swing calls are not made
        // while holding it.
        Iterator i = resize.iterator();
        while (i.hasNext())
        {
            ResizeInfo ri = (ResizeInfo) i.next();
            ri.exec();
        }
    }

    /**
     * Perform layout processing.
     */
    private void doLayout()
    {
        if (!initialized)
            throw new RuntimeException("VClassLayoutController has not done an initial layout");

        /*
         * Set when the dock mode changes, so that a further layout pass is scheduled.
         */
        boolean relayout = false;
        // Docking is checked only when the platform provides the docking handler. Without it the
        // layout is never docked.
        boolean docked = (dockingAPI != null) ? dockingAPI.isDocked() : false;

        // If docked and not in the dock mode we're supposed to be, fix that now.
        if ((dockingAPI != null) && docked && (dockingAPI.getDockMode() != dockMode))
        {
            dockingAPI.setDockMode(dockMode);
            relayout = !isLocked;
        }

        layoutMgr.execute(layout);
        deiconifyFrames();  // handle any eventual maximized frames

        // The undocked window bounds are saved just before the first dock, and detach returns them
        // later to restore the window.
        if ((dockingAPI != null) && !docked && (dockMode != 'N'))
        {
            // save the window bounds before docking so they can be restored later
            undockedBounds = layoutMgr.getWindowBounds();
            dockingAPI.setDockMode(dockMode);
            relayout = !isLocked;
        }

        // After a dock change, invalidation and a new layout pass are deferred to the event thread
        // so they see the window's new size. Otherwise the main container is just revalidated and
        // repainted.
        if (relayout)
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    invalidate();
                    layout();
                }
            });
        }
        else
        {
            Container main = vClass.getMainContainer();
            if (main != null)
            {
                main.invalidate();
                main.validate();
                main.repaint();
            }
        }
    }

    private void deiconifyFrames()
    {
        int x = 20;
        int y = 20;

        // Module frames are kept within the raw desktop rectangle.
        Rectangle desk = layoutMgr.getRawDesktopRect();

        Debug.lockEnter(this, "deiconifyFrames", null, this);
        synchronized (this)
        {
            ModInfo[] modInfos = vClass.getModuleInfos();
            for (int i = 0; i < modInfos.length; i++)
            {
                ModInfo info = modInfos[i];
                ModuleData data = (ModuleData) modules.get(info.module.getModuleName());

                // in all cases, the frame may have been iconified by the user
                if ((data != null) && (data.frame != null))
                {
                    try
                    {
                        // remove possibly troublesome states
                        data.frame.setIcon(false);
                        // A vetoed iconify or maximize change is ignored. The frame is left as it
                        // is, and positioning continues.
                        data.frame.setMaximum(false);
                    }
                    catch (Exception ex)
                    {
                        // NOP
                    }
                }

                // non-content frames need to be ensured in bounds
                if (info.module.isTransient() && (data != null) && (data.frame != null) &&
                        (info.module.getModuleType() != 4))
                {
                    Rectangle bounds = data.frame.getBounds();
                    // Transient, non-type-4 frames that have drifted off the desktop cascade back
                    // from 20,20 in steps of 20, and are raised above the laid-out modules.
                    if (!isVisible(desk, bounds))
                    {
                        bounds.x = x;
                        bounds.y = y;
                        x += 20;
                        y += 20;
                        data.frame.setBounds(bounds);
                    }
                    data.frame.moveToFront();
                }
                // A pending size request is reapplied only after un-maximizing. The frame's
                // current bounds are saved as the new restore size.
                if (info.module.isTransient() && (info.dftBounds != null) && (data.frame != null))
                {
                    // resize only after maximization has been undone
                    info.dftBounds = new Rectangle(data.frame.getBounds());
                    data.frame.setSize(getTrimmedSize(info,
                            data,
                            data.frame,
                            info.reqSize,
                            layoutMgr.getContentRect()));
                }
            }
        }
        Debug.lockLeave(this, "deiconifyFrames", null, this);
    }

    // layout setup ------------------------------------------------------------

    /**
     * Add the modules to the layout in initial positions.
     */
    protected void setup()
    {
        setupLayout(layout, variant);
    }

    /**
     * Add the modules to the layout in initial positions.
     *
     * @param layout the layout to insert modules into
     * @param variant identifies the layout variation
     */
    protected void setupLayout(VClassLayout layout, int variant)
    {
        Module participant = vClass.getModule("Participant Info");
        Module directMessaging = vClass.getModule("Chat");
        Module audio = vClass.getModule("Audio");

        // When the participant module is hidden it gets zero height weight, so it takes no space
        // in its column.
        boolean vis = (participant != null) && participant.isVisible();
        switch (variant)
        {
            case NONE:
                // do nothing at this time, custom setup later
                break;

            case STD_LAYOUT:
                // two columns, layout is not locked
                setupModuleLayout(layout, participant, 0, 0, vis ? 1.0F : 0.0F);
                setupModuleLayout(layout, directMessaging, 0, 0, 1.0F);
                setupModuleLayout(layout, audio, 0, 0);
                break;
            case WIDE_LAYOUT:
                // three columns, all in flux
                setupModuleLayout(layout, participant, 0, 0, vis ? 1.0F : 0.0F);
                setupModuleLayout(layout, directMessaging, 1, 1, 1.0F);
                setupModuleLayout(layout, audio, 0, 0);
                break;
            case TALL_LAYOUT:
                // two columns, resizable in height
                setupModuleLayout(layout, participant, 0, 0, vis ? 0.3F : 0.0F);
                setupModuleLayout(layout, directMessaging, 1, 1, 0.25F);
                setupModuleLayout(layout, audio, 1, 1);
                break;
            case MIN_LAYOUT:
                // one column, resizeable in height, tool bar on left
                setupModuleLayout(layout, participant, 0, 0, vis ? 1.0F : 0.0F);
                setupModuleLayout(layout, directMessaging, 0, 0, 1.0F);
                setupModuleLayout(layout, audio, 0, 0);
                break;
            case FLAT_LAYOUT:
                // two columns, half screen each
                setupModuleLayout(layout, participant, 0, 0, vis ? 0.3F : 0.0F);
                setupModuleLayout(layout, directMessaging, 1, 1, 0.25F);
                setupModuleLayout(layout, audio, 1, 1);
                break;
            case WHITEBOARD_LAYOUT:
                // all interaction modules get zero weight
                setupModuleLayout(layout, participant, 0, 0, 0.0F);
                setupModuleLayout(layout, directMessaging, 0, 0, 0.0F);
                setupModuleLayout(layout, audio, 0, 0, 0.0F);
                break;
            case DOCK_LEFT_LAYOUT:
            case DOCK_RIGHT_LAYOUT:
                // one column, resizeable in height at the docked edge
                setupModuleLayout(layout, participant, 0, 0, vis ? 1.0F : 0.0F);
                setupModuleLayout(layout, directMessaging, 0, 0, 1.0F);
                setupModuleLayout(layout, audio, 0, 0);
                break;
        }
    }

    /**
     * Set the position for an interaction module in the specified layout.
     *
     * @param layout the layout to change
     * @param mod the module to position
     * @param from the interaction column from which the module can be movable
     * @param to the interaction column to which the module can move
     */
    protected void setupModuleLayout(VClassLayout layout, Module mod, int from, int to)
    {
        // A module passed in must already have its data set up, because its internal frame is
        // looked up without a null check.
        if (mod == null)
            return;
        ModuleData info = (ModuleData) modules.get(mod.getModuleName());
        layout.addInteractionPane(info.frame, from, to);
    }

    /**
     * Set the position for an interaction module in the specified layout.
     *
     * @param layout the layout to change
     * @param mod the module to position
     * @param from the interaction column from which the module can be movable
     * @param to the interaction column to which the module can move
     * @param weight the height weighting to use for the module
     */
    protected void setupModuleLayout(VClassLayout layout, Module mod, int from, int to, float weight)
    {
        if (mod == null)
            return;
        ModuleData info = (ModuleData) modules.get(mod.getModuleName());
        layout.addInteractionPane(info.frame, from, to, weight);
    }

    /**
     * Set the position for an interaction module in the specified layout.
     *
     * @param layout the layout to change
     * @param mod the module to position
     * @param from the interaction column from which the module can be movable
     * @param to the interaction column to which the module can move
     * @param height the height in pixels to use for the module
     */
    protected void setupModuleLayout(VClassLayout layout, Module mod, int from, int to, int height)
    {
        if (mod == null)
            return;
        ModuleData info = (ModuleData) modules.get(mod.getModuleName());
        layout.addInteractionPane(info.frame, from, to, height);
    }

    // static --------------------------------------------------------------

    /**
     * Indicates if the specified area intersects the specified window.
     *
     * @param desktop the desktop area
     * @param window the window
     *
     * @return <i>true</i> if the area is around the window; <i>false</i> otherwise
     */
    private static boolean isVisible(Rectangle desktop, Rectangle window)
    {
        // True when the window overlaps the desktop at all. The desktop is taken to start at 0,0,
        // so only its width and height count. Example: on an 800x600 desktop, a 400-wide window at
        // x = -300 still counts as visible, but at x = -400 it does not.
        return (window.x < desktop.width) && (window.y < desktop.height) &&
                (window.x > -window.width) && (window.y > -window.height);
    }

    /**
     * Sizes the specified container as close to the requested size as possible, using the size negotiator to continue
     * to negotiate further optimization, or until the optimization has been determined to result in a net detriment.
     *
     * @param info the module information
     * @param data the module's associated data
     * @param size the requested module size
     *
     * @return the actual size to use
     */
    private Dimension getTrimmedSize(ModInfo info, ModuleData data, Component cmp, Dimension size, Rectangle area)
    {
        Dimension resize = new Dimension(size);

        // ensure that the window generally stays on the desktop
        Point location = cmp.getLocation();
        Dimension full = cmp.getSize();
        Dimension content;

        if (cmp instanceof RootPaneContainer)
            content = ( (RootPaneContainer)cmp ).getContentPane().getSize();
        else
            content = full;

        // The decoration size is the difference between the whole window and its content pane. It
        // is 0 for components that are not root pane containers.
        int dX = full.width - content.width;
        int dY = full.height - content.height;

        // A null area becomes an empty rectangle at the origin, and both dimensions are then
        // trimmed against it.
        if (area == null)
            area = new Rectangle();

        // Runs at most four rounds of trimming and negotiation. The loop stops as soon as nothing
        // needed trimming or there is no negotiator. It also stops when the negotiator's
        // counter-offer is no larger in either dimension than the trimmed size, because that offer
        // is accepted as final.
        for (int i = 0; i < 4; i++)
        {
            boolean negotiate = false;
            // Trims so the decorated window ends exactly at the area's right edge. Example: x =
            // 100, area 0..800 and decoration 10 turn a requested width of 750 into 690. The 10 of
            // decoration is added back before returning, giving 700.
            if ((location.x + resize.width + dX) > (area.x + area.width))
            {
                resize.width = (area.x + area.width) - location.x - dX;
                negotiate = true;
            }
            if ((location.y + resize.height + dY) > (area.y + area.height))
            {
                resize.height = (area.y + area.height) - location.y - dY;
                negotiate = true;
            }

            if (negotiate && (info.sizeNegotiator != null))
            {
                Dimension counter = info.sizeNegotiator.negotiateResize(resize);
                if ((counter.width <= resize.width) && (counter.height <= resize.height))
                {
                    // this is as small as it gets
                    resize = counter;
                    break;
                }
                resize = counter;
            }
            else
                break;
        }

        // The result includes decoration, so callers get a full window size rather than a content
        // size.
        resize.width += dX;
        resize.height += dY;

        return resize;
    }

    /**
     * Queues the action on the event thread. A failure to queue is logged, not thrown.
     */
    private void moduleRun(Runnable action)
    {
        try
        {
            Debug.swingInvokeLater(action);
        }
        catch (Exception ex)
        {
            Debug.exception(this, "moduleRun", ex, true);
        }
    }

    // LayoutLockingAPI implementation -----------------------------------------

    public String getProvider()
    {
        return "VClassLayoutController";
    }

    /**
     * Both providers in this file register at tier 32.
     */
    public byte getTier()
    {
        return 32;
    }

    public boolean isViewLocked()
    {
        return isLocked;
    }

    public void setViewLocked(boolean locked)
    {
        setViewLocked(locked, true);
    }

    private void setViewLocked(boolean locked, boolean relayout)
    {
        // Before the first layout the request is only stored, and the initial layout applies it.
        if (!initialized)
        {
            initViewLocked = locked;
            return;
        }

        if (locked == isLocked)
            return;

        // See if there's an owned window.
        final Window win = SwingUtilities.windowForComponent(desktopPane);

        // See if the current window has a focused component.
        // If the window has no focused component, that's because there has
        // been no request for focus, yet.  If not, check the focus cycle
        // root's default component.
        Component curOwner = (win != null) ? win.getFocusOwner() : null;

        desktopPane.getFocusCycleRootAncestor();

        // Get the focus traversal policy for the desktop pane we would
        // shift focus through if not for the modules.
        FocusTraversalPolicy focusPolicy = desktopPane.getFocusTraversalPolicy();


        // If there has been no focus requests, need to get from somewhere.
        final Component focusOwner;
        if (curOwner != null)
            focusOwner = curOwner;
        else if (focusPolicy != null)
            focusOwner = focusPolicy.getDefaultComponent(desktopPane);
        else
            focusOwner = null;

        // This transient translucent frame will be used to force focus to go
        // somewhere we control.
        final Frame temp = new Frame();
        temp.setUndecorated(true);
        temp.setSize(0, 0);
        temp.setBackground(new Color(0, 0, 0, 0));
        // A zero-size, fully transparent, undecorated frame takes the focus while module
        // containers are swapped below. This keeps focus from settling on a component that is
        // about to be removed.
        temp.show();

        // Wrap this activity up in a runnable so it can be deferred until
        // the container changes below have been processed.
        final Runnable fixFocus = new Runnable()
        {
            public void run()
            {
                // Runs after the container swaps have been processed. The temporary frame is
                // hidden first so focus can go back to the main window.
                temp.hide();
                temp.dispose();
                KeyboardFocusManager fMgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                Window activeWin = fMgr.getActiveWindow();
                Container cycleRoot = fMgr.getCurrentFocusCycleRoot();
                // If there was a focused component recorded earlier, just
                // try re-requesting that focus.
                if (focusOwner != null)
                {
                    focusOwner.requestFocus();
                    // In floating view the internal frame holding the restored focus owner is also
                    // selected, so the desktop's selected frame matches the focus.
                    if (!isLocked && desktopPane.isAncestorOf(focusOwner))
                    {
                        // In addition to requesting focus, clear the desktop pane's
                        // selected frame and select the internal frame holding the
                        // focus owner.
                        JInternalFrame ifrm = (JInternalFrame) SwingUtilities.getAncestorOfClass((internalFrameClass == null) ? (internalFrameClass = classForName("javax.swing.JInternalFrame")) : internalFrameClass, focusOwner);
                        desktopPane.setSelectedFrame(null);
                        if (ifrm != null)
                        {
                            try
                            {
                                ifrm.setSelected(true);
                            }
                            catch (Throwable thr)
                            {
                                // This is intentional
                            }
                        }
                    }
                }
                // Otherwise, if the window is still active and has no focus cycle
                // root, request focus on its default component.
                else if ((activeWin == win) && (cycleRoot == null))
                {
                    FocusTraversalPolicy policy = activeWin.getFocusTraversalPolicy();
                    if (policy != null)
                    {
                        Component c = policy.getDefaultComponent(win);
                        if (c != null)
                            c.requestFocus();
                    }
                }
            }
        };

        // Any running presentation is ended before containers are swapped, because the presented
        // component has been taken out of its container.
        PresentationLayoutAPI presentAPI = (PresentationLayoutAPI) Imps.findBest(presentationLayoutAPIClass == null ? (presentationLayoutAPIClass = classForName("com.dormelio.groupware.imps.PresentationLayoutAPI")) : presentationLayoutAPIClass);
        if ((presentAPI != null) && presentAPI.isPresentationEngaged())
            presentAPI.setPresentationEngaged(false);

        // The flag is set before the loop because getModuleContainer reads it, and the containers
        // must already report the new mode.
        isLocked = locked;
        Debug.lockEnter(this, "setViewLocked", null, this);
        synchronized (this)
        {
            ModInfo[] modInfos = vClass.getModuleInfos();
            for (int i = 0; i < modInfos.length; i++)
            {
                ModInfo info = modInfos[i];
                ModuleData data = (ModuleData) modules.get(info.module.getModuleName());

                // Only non-transient modules with internal frames switch containers. Transient
                // modules and dialog modules stay as they are in both modes.
                if ((data != null) && (data.frame != null) && !info.module.isTransient())
                {
                    boolean wasVisible = info.visible;
                    Container oldContainer = null;
                    Container newContainer = null;
                    String banner = info.makeBanner();

                    if (locked)
                    {
                        oldContainer = data.frame;
                        newContainer = data.panel;
                        try
                        {
                            // put the module into a state that will not result in weirdness
                            // if the module is restored to docked layout later
                            ((JInternalFrame) oldContainer).setIcon(false);
                        }
                        catch (PropertyVetoException ex)
                        {
                            // veto is not a problem
                        }
                        try
                        {
                            // put the module into a state that will not result in weirdness
                            // if the module is restored to docked layout later
                            ((JInternalFrame) oldContainer).setMaximum(false);
                        }
                        catch (PropertyVetoException ex)
                        {
                            // veto is not a problem
                        }

                        // hide the old frame after restoring it, then move the component over
                        oldContainer.hide();
                        oldContainer.remove(info.component);
                        newContainer.add(info.component, BorderLayout.CENTER);
                        data.border.setTitle(banner);
                        info.fireContainerStatusEvent(this, 2, true);
                    }
                    else
                    {
                        oldContainer = data.panel;
                        newContainer = data.frame;
                        oldContainer.setVisible(false);
                        oldContainer.remove(info.component);
                        ((JInternalFrame) newContainer).getContentPane().add(info.component);
                        ((JInternalFrame) newContainer).setTitle(banner);
                    }

                    // change containers
                    desktopPane.remove(oldContainer);
                    // The new container takes the old one's bounds, so the switch does not move
                    // the module on screen.
                    newContainer.setBounds(oldContainer.getBounds());
                    desktopPane.add(newContainer);
                    newContainer.setVisible(wasVisible);
                    // In floating view the reshown frame goes to the back, so the switch does not
                    // reorder frames on top of the others.
                    if (newContainer instanceof JInternalFrame)
                        ((JInternalFrame) newContainer).moveToBack();
                    info.setContainer(newContainer);

                    // update the layout to refer to new container
                    replaceComponent(oldContainer, newContainer);
                }
            }
        }
        Debug.lockLeave(this, "setViewLocked", null, this);
        // A relayout is run only when locking, because floating view keeps whatever positions the
        // frames already have.
        if (locked && relayout)
            layout();

        // restore focus once the container changes have been processed
        Debug.swingInvokeLater(fixFocus);
    }

    // other -------------------------------------------------------------------

    protected void replaceComponent(Component oldComponent, Component newComponent)
    {
        layout.replaceComponent(oldComponent, newComponent);
    }

    /**
     * The checked ClassNotFoundException is turned into an unchecked Error, so cached lookups can
     * appear inside expressions without try blocks.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // ModuleData inner class --------------------------------------------------

    private class ModuleData
    {
        public JInternalFrame frame;

        public CDialog dialog;

        public JPanel panel;

        public LabeledBorder border;

        public Container getModuleContainer(Module module)
        {
            // A dialog always wins. Otherwise locked view uses the panel for non-transient
            // modules, and everything else uses the internal frame.
            if (dialog != null)
                return dialog;

            if (isViewLocked() && !module.isTransient())
                return panel;

            return frame;
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Internal animator UI class used to animate the icon of a presented module.
     */
    private class PresentationAnimationUI implements Runnable
    {
        /**
         * Module info.
         */
        private ModInfo info;
        /**
         * Primary icon.
         */
        private AlphaIcon primus;
        /**
         * Secondary icon.
         */
        private AlphaIcon secundus;
        /**
         * Frame counter; each cycle is one microslice of this iterator.
         */
        private int frameCounter;
        /**
         * An iterator, this represents the alpha values we'll be using...
         */
        private float[] alphaTable;

        /**
         * Creates a new module animation UI object with the specified settings.
         *
         * @param info the presented module's information
         * @param primus the module's own icon
         * @param secundus the icon faded in over the module's icon
         */
        PresentationAnimationUI(ModInfo info, AlphaIcon primus, AlphaIcon secundus)
        {
            this.info = info;
            this.primus = primus;
            this.secundus = secundus;
            this.frameCounter = 0;
            this.alphaTable = new float[20];
            for (int ix = 0; ix < alphaTable.length / 2; ix++)
            {
                // Builds a 20-step triangle of alpha values. The first half rises 0.0, 0.1 ...
                // 0.9, and the second half falls 1.0, 0.9 ... 0.1. At 200 ms per step one full
                // fade cycle takes 4 seconds.
                alphaTable[ix] = ix / (alphaTable.length / 2.0F);
                alphaTable[ix + alphaTable.length / 2] = 1.0F - alphaTable[ix];
            }
        }

        /**
         * The animation UI reaction.
         */
        public void run()
        {
            ModuleData data = (ModuleData) modules.get(info.module.getModuleName());
            Container container = (data == null) ? null : data.getModuleContainer(info.module);
            // The stop condition is taken before the frame is drawn, so the last run still paints
            // one frame and only skips rescheduling.
            boolean terminate = (presentAnimeTimer == null) || !info.isPresented();

            float alpha = alphaTable[frameCounter % alphaTable.length];
            primus.setAlpha(alpha);
            // The two icons are always complementary, so their alphas sum to 1.0 and one fades in
            // as the other fades out.
            secundus.setAlpha(1.0F - alpha);
            // Wraps the counter back into the table so it can run for any length of presentation
            // without growing.
            frameCounter = (frameCounter + 1) % alphaTable.length;

            if (container != null && container.isVisible())
                container.repaint();
            if (!terminate && (presentAnimeTimer != null))
                presentAnimeTimer.scheduleIn(PRESENT_ANIME_INTERVAL);
        }
    }

    //-------------------------------------------------------------------------

    private static class DockingHandler implements DockingAPI
    {
        private char dockMode = 'N';

        public String getProvider()
        {
            return "DockingHandler";
        }

        public byte getTier()
        {
            return 32;
        }

        public boolean isDocked()
        {
            return (getDockMode() != 'N');
        }

        public char getDockMode()
        {
            return dockMode;
        }

        public void setDockMode(char mode)
        {
            if (mode == dockMode)
                return;

            Container cont = VClass.getInstance().getMainContainer();
            // Docking works only when the main container is a Frame. Any other container leaves
            // the mode unchanged.
            if (cont instanceof Frame)
            {
                Frame frame = (Frame) cont;
                if (VClassFlags.DOCK.show())
                    Debug.message(this, "setDockMode", "mode=" + mode + ", prev=" + dockMode);
                try
                {

                    if (mode == 'N')
                    {
                        Platform.undockFrame(frame);
                    }
                    else
                    {
                        // Switching directly from one dock side to the other undocks first, so the
                        // frame is never docked to two sides at once.
                        if (dockMode != 'N')
                            Platform.undockFrame(frame);
                        Platform.dockFrame(frame, mode);
                    }
                    // The mode is recorded only after the platform call succeeded. A failed dock
                    // or undock leaves the old mode in place and is only logged.
                    dockMode = mode;
                }
                catch (Throwable thr)
                {
                    Debug.exception(this, "setDockMode", thr, true);
                }
            }
        }
    }

    //-------------------------------------------------------------------------

    private static class ControlStrip extends JPanel
    {
        private boolean open;
        private ImageIcon openIcon;
        private ImageIcon closeIcon;
        private JLabel tag;
        private HashMap modMap;
        private HashMap buttons;
        private DragListener dragListener;
        private JPanel controlPanel;
        private final VClassLayoutController outer;

        public ControlStrip(VClassLayoutController outer)
        {
            this.outer = outer;
            open = false;
            openIcon = this.outer.i18n.getIcon("ControlStrip.openIcon");
            closeIcon = this.outer.i18n.getIcon("ControlStrip.closeIcon");
            tag = new JLabel(openIcon);
            modMap = new HashMap();
            buttons = new HashMap();
            dragListener = new DragListener();
            controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

            tag.setPreferredSize(new Dimension(10, 23));

            setLayout(new BorderLayout(0, 0));
            setOpaque(false);
            add(tag, BorderLayout.WEST);
            add(controlPanel, BorderLayout.CENTER);

            controlPanel.setVisible(false);
            controlPanel.setBorder(new LineBorder(Color.BLACK, 1));
            addMouseListener(dragListener);
            addMouseMotionListener(dragListener);
        }

        public void add(Module m, Component c)
        {
            // Only buttons are accepted. Anything else throws, and the outer add and remove
            // methods filter non-buttons before calling here.
            if (!(c instanceof AbstractButton))
                throw new IllegalArgumentException("Only buttons may be added to a control strip");
            AbstractButton btn = (AbstractButton) c;

            if (Platform.getLAF() == 502)
            {
                btn.putClientProperty("JButton.buttonType", "toolbar");
            }
            RollOverBehavior.install(btn);

            // Each module, including the null module, gets one sub panel. Its buttons stay grouped
            // together in the order they were added.
            JPanel sub = (JPanel) modMap.get(m);
            if (sub == null)
            {
                modMap.size();
                sub = new JPanel();
                sub.setLayout(new GridLayout(1, 0, 0, 0));
                modMap.put(m, sub);
                controlPanel.add(sub);
                sub.setVisible(true);
            }
            buttons.put(btn, sub);
            btn.setSize(VClassLayoutController.STRIP_ITEM_SIZE, VClassLayoutController.STRIP_ITEM_SIZE);
            btn.setPreferredSize(new Dimension(VClassLayoutController.STRIP_ITEM_SIZE, VClassLayoutController.STRIP_ITEM_SIZE));
            GridLayout l = (GridLayout) sub.getLayout();
            // Grows the one-row grid by a column for each button so the buttons stay side by side.
            // A module's sub panel stays in the strip even after its last button is removed.
            int nc = l.getColumns() + 1;
            l = new GridLayout(1, nc, 0, 0);
            sub.setLayout(l);
            sub.add(btn);
            btn.setVisible(true);
            // The control panel is one pixel wider per button than the buttons themselves and
            // always 23 high. Example: 3 buttons give 3 * 22 = 66 by 23.
            controlPanel.setPreferredSize(new Dimension(buttons.size() * (VClassLayoutController.STRIP_ITEM_SIZE + 1), 23));
            if (open)
                recomputeSize();
            revalidate();
        }

        public void remove(Module m, Component c)
        {
            if (!buttons.containsKey(c))
                return;
            AbstractButton btn = (AbstractButton) c;
            JPanel sub = (JPanel) modMap.get(m);
            // A button may only be removed under the module that added it. Unknown buttons are
            // ignored, and a mismatched module throws.
            if (buttons.get(btn) != sub)
                throw new IllegalArgumentException("Remove control by a different module than added it.");

            buttons.remove(btn);
            sub.remove(btn);
            RollOverBehavior.remove(btn);
            GridLayout l = (GridLayout) sub.getLayout();
            l.setColumns(l.getColumns() - 1);
            if (open)
                recomputeSize();
            revalidate();
        }

        public void setOpen(boolean state)
        {
            open = state;
            controlPanel.setVisible(open);
            recomputeSize();
        }

        public boolean isOpen()
        {
            return open;
        }

        private void recomputeSize()
        {
            if (open)
            {
                Dimension d = controlPanel.getPreferredSize();
                // When open, the strip is the control panel plus the 10 pixel tag, and 23 high.
                // When closed it collapses to the tag alone.
                setPreferredSize(new Dimension(d.width + 10, 23));
                tag.setIcon(closeIcon);
            }
            else
            {
                setPreferredSize(tag.getPreferredSize());
                tag.setIcon(openIcon);
            }
            position();
        }

        public void position()
        {
            Container parent = getParent();
            if (parent == null)
                return;

            Insets insets = parent.getInsets();
            Dimension pref = getPreferredSize();
            // Keeps the strip flush with the parent's inner right edge while leaving its vertical
            // position as it was dragged.
            int x = parent.getWidth() - insets.right;
            int y = getY();

            setBounds(x - pref.width, y, pref.width, pref.height);
        }

        //----------------------------------------------------------------------

        private class DragListener implements MouseListener, MouseMotionListener
        {
            int dragY = -1;
            boolean moving = false;

            public void mouseClicked(MouseEvent e)
            {
                // A click within the tag's 10 pixel width toggles the strip open or closed.
                if (e.getX() <= 10)
                    setOpen(!isOpen());
            }

            public void mouseEntered(MouseEvent e)
            {
            }

            public void mouseExited(MouseEvent e)
            {
            }

            public void mousePressed(MouseEvent e)
            {
                if (e.isConsumed())
                    return;
                if (!isVisible())
                    return;
                Point pt = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), ControlStrip.this);
                // A press in the leftmost 9 pixels starts a vertical drag. The press is consumed
                // so other listeners do not also treat it as a click.
                if (e.getX() < 9)
                {
                    dragY = pt.y;
                    moving = true;
                    e.consume();
                }
            }

            public void mouseReleased(MouseEvent e)
            {
                moving = false;
                dragY = Integer.MIN_VALUE;
            }

            public void mouseDragged(MouseEvent e)
            {
                if (e.isConsumed())
                    return;
                if (!moving)
                    return;
                if (!isVisible())
                    return;
                Point pt = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), ControlStrip.this);
                Point cur = getLocation();
                cur.y += pt.y - dragY;
                Container parent = getParent();
                Rectangle range = parent.getBounds();
                Insets insets = parent.getInsets();
                int minY = insets.top;
                int maxY = range.height - insets.bottom - getHeight();
                // Clamps the strip between the parent's top inset and its bottom inset, less the
                // strip's own height, so it can never be dragged out of view.
                if (cur.y < minY)
                    cur.y = minY;
                else if (cur.y > maxY)
                    cur.y = maxY;
                setLocation(cur);
            }

            public void mouseMoved(MouseEvent e)
            {
            }
        }
    }
}
