package com.dormelio.vclass.client;

import com.dormelio.browser.BrowserPane;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.MacWindowFix;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.groupware.ContextMenuListener;
import com.dormelio.groupware.EventLogDialog;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.StartupFailedException;
import com.dormelio.groupware.imps.AuxiliaryControllerAPI;
import com.dormelio.groupware.imps.BrandingAPI;
import com.dormelio.groupware.imps.DockingAPI;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.gui.AbstractPreferencesPanel;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.CPopupMenu;
import com.dormelio.gui.CSortedMenu;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.HotKeyMgr;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.MarqueeScroller;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.PreferencesDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformApp;
import com.dormelio.platform.PlatformTheme;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugDialog;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ExTRA;
import com.dormelio.util.GrowlApplicationBridge;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.ThreadDump;
import com.dormelio.util.TimerResolution;
import com.dormelio.util.TuningParam;
import com.dormelio.util.TuningParamReader;
import com.dormelio.util.UnknownTuningParamException;
import com.dormelio.util.VersionManager;
import com.dormelio.vclass.VClassFlags;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Client application and main window.
 */
public class VClass extends AbstractModularApp implements PlatformApp {
	private static final String DEFAULT_PREF_NAME = "Dormelio Live.properties";
	private static final String OLD_DEFAULT_PREF_NAME = ".vclass.props";
	private static final String PREF_DIR_NAME = "Dormelio";

	static final String APP_BOUNDS_PROP = "vclass.bounds";
	private static final String AUX_CORNER_PROP = "vclass.auxControllerCorner";
	public static final String APP_TOOL_ORIENTATION = "vclass.toolbarOrientation";
	private static final String LAST_VERSION_PROP = "vclass.lastVersion";

	private static final String PROXY_PROP = "vclass.proxyOverride";

	private static final String OLD_LAYOUT_PREF = "vclass.layout";
	private static final String LAYOUT_PREF = "vclass.layoutName";

	private static final String USE_GROWL_PREF = "vclass.useGrowl";
	private static final boolean USE_GROWL_DEFAULT = true;

	private static final String PREF_OVERRIDE_PREFIX = "preferences.";
	private static final String PREF_DEFAULT_PREFIX = "defaults.";

	private static VClass instance = null;
	private static PlatformTheme theme = new PlatformTheme();
	private static String titlePrefix = null;
	private static boolean licenseAccepted = false;

	/** List of command line args */
	private ArrayList argList = new ArrayList();

	/** Branding resources */
	private I18n branding = null;

	/** Internationalized resources */
	private I18n i18n = new I18n(this);

	/** Customizeable ExTRA usage logging URL */
	private URL extraURL = null;

	/** Reference to the framework module */
	private FrameworkModule frameworkModule;

	/** Manager for layout controllers and configurations */
	private LayoutControllerManager layoutManager = new LayoutControllerManager(this);

	/** Main application icon */
	private ImageIcon appIcon;

	/** System icon */
	private ImageIcon sysIcon;

	/** Number of items at top of Session menu */
	private int nSessionActionItems = 0;
	/**
	 * These are framework items in the Session menu, placed after the nSessionActionItems action
	 * items.
	 */
	private int nSessionFrameworkItems = 0;

	/** Splash screen panel */
	private VClassSplash splash = null;

	/** Total number of startup actions */
	private int nStartupActions;

	/** Current startup action */
	private int startupAction = 0;

	/** Conferencing engine for processing imported conference message files */
	private ConferencingEngine engine = new ConferencingEngine();

	/** Handler for keyboard hot keys */
	HotKeyMgr hotKeyMgr = new HotKeyMgr();

	/** Hidden debugging data dump hot key */
	private ManagedHotKey dumpHotKey = null;

	/** Version management utility */
	private VersionManager versionMgr =
			VersionManager.getInstance();

	/** "About" box */
	private VClassAbout aboutBox = null;

	/** Preferences dialog */
	private PreferencesDialog preferencesWindow = null;

	/** List of possible notification names */
	private ArrayList notifications = new ArrayList();

	/** List of initially enabled notifications */
	private ArrayList enabledNotifications = new ArrayList();

	/** Quit operation in progress? */
	private volatile boolean quitting = false;

	MainFrame mainFrame;
	private MainMenuBar mainMenuBar;
	private VClassToolPanel toolBar;
	private StatusBar statusBar;
	private JPanel playbackControllerPane;
	private ContextMenu contextMenu = new ContextMenu();

	/**
	 * Specified layout to load -- overrides layout preference and saved
	 * "preferred" layout
	 */
	public String forcedLayoutName = null;

	/** Transient mode -- do not persist changes to properties */
	private boolean nonPersistent = false;

	/**
	 * True if this environment supports raising and lowering of Java windows
	 */
	private static final boolean CAN_RAISE_WINDOWS;
	static {
		// This is false only on platform code 2.
		CAN_RAISE_WINDOWS = Platform.getPlatform() != 2;
	}

	/** Auxiliary content floating window */
	private AuxiliaryController auxcon;

	/** Reference to auxiliary controller API implementation */
	AuxiliaryAPI auxapi;

	/** Auxiliary content area state -- prevents bouncing */
	private int auxconState = 12;

	/** State of main frame prior to switching to aux controller */
	private int mainFrameState = 0;

	/**
	 * This holds the position-locked layout that showAuxiliary set aside when it switched to the
	 * default layout.
	 */
	String savedLayout = null;

	/** Lightweight component focus change logger */
	private PropertyChangeListener focusChangeListener = null;

	/**
	 * Entry point for the main Dormelio Live! application.
	 *
	 * @param args the command line arguments
	 * @param branding branding resources
	 */
	static void launch (String[] args, I18n branding) {
		launch (args, branding, null);
	}

	/**
	 * Entry point for the main Dormelio Live! application.
	 *
	 * @param args the command line arguments
	 * @param branding branding resources
	 * @param options edition or runner specific options
	 */
	static synchronized void launch (String[] args, I18n branding, Map options) {
		// There is one instance per process, and a second call throws rather than replacing it.
		// Because the method is synchronized, two callers cannot both pass this check.
		if (instance != null) {
			throw new IllegalStateException ("VClass singleton already exists");
		}

		VClass vClass = new VClass (args, branding, options);
		vClass.launch ();
	}

	/**
	 * Validates the current JVM version against the required version.
	 */
	private void checkJvm () {
		String requiredVersion = i18n.getString ("VClass.required.java.version");
		// On a JVM that is too old, the process exits with status -1 before any window is created.
		if (!Platform.checkJavaVersion (requiredVersion)) {
			JOptionPane.showMessageDialog (
					null,
					i18n.getString ("VClass.java.version.error", requiredVersion, Platform.getJavaInfo ()),
					i18n.getString ("VClass.java.version.error.title"),
					JOptionPane.ERROR_MESSAGE);
			System.exit (-1);
		}
	}

	/**
	 * Returns the current VClass instance.
	 */
	public static VClass getInstance () {
		return instance;
	}

	/**
	 * Initialize a new VClass instance.
	 *
	 * @param args the command line arguments
	 * @param branding branding resources
	 * @param options edition or runner specific options
	 */
	private VClass (String[] args, I18n branding, Map options) {
		super (options);

		checkJvm ();

		// The instance is set only after checkJvm, which exits on an unsupported JVM.
		instance = this;
		this.branding = branding;

		// Get in line to get version info
		versionMgr.registerComponent (this);

		// Disable the security manager
		try {
			// A failure here is ignored, and startup continues with whatever manager is installed.
			System.setSecurityManager (null);
		} catch (Throwable t) {
		}

		// titlePrefix is static and kept once set, so only the first branding's prefix is ever
		// used.
		if (titlePrefix == null) {
			titlePrefix = branding.getString ("VClass.titlePrefix");
		}
		appIcon = branding.getIcon ("VClass.appIcon");
		sysIcon = branding.getIcon ("VClass.sysIcon");

		TimerResolution.compute ();

		initializeToolTips ();

		// Initialize swing AWT thread exception handler
		System.getProperties ().put ("sun.awt.exception.handler", "com.dormelio.util.DebugSwing");
		Thread.setDefaultUncaughtExceptionHandler (new com.dormelio.util.DebugSwing ());

		// Initialize debug thread mask
		Debug.setShowThreadMask ((byte) 0x1f);

		// Initialize user defined look and feel
		initializeSwingLAF ();

		try {
			extraURL = new URL (branding.getString ("VClass.ExTRA_URL"));
		} catch (Exception ex) {
			Debug.exception (null, "launch", ex, false);
		}

		// The default list must exist before argument parsing edits it, and the edited list is
		// handed over before launch loads modules.
		ArrayList loadList = initializeModuleList ();
		processArgs (args, loadList);
		setModuleLoadList (loadList);

		// This is set up after processArgs so the options that change or clear extraURL take
		// effect.
		ExTRA.init (extraURL, branding.getString ("VClass.name"));
		ExTRA.setMessageResource (branding.getString ("VClass.ExTRAmessage"));
		ExTRA.setIcon (branding.getIcon ("VClass.sysIcon"));
		ExTRA.setPreferencesDir (getPreferencesDir ());

		StringBuffer cmdLine = new StringBuffer ();
		for (int i = 0; i < args.length; i++) {
			cmdLine.append (args[i]);
			cmdLine.append ("\n");
		}
		ExTRA.setField ("args", cmdLine.toString ());

		// Check the system clock
		checkSystemClock ();

		// Register branding service
		BrandingAPI imps = new BrandingIMPS ();
		Imps.provideAPI (BrandingAPI.class, imps);
	}

	/**
	 * Initializes global settings for tool tips.
	 */
	private void initializeToolTips () {
		// Setup tool tip UI
		ToolTipManager ttMgr = ToolTipManager.sharedInstance ();
		if (Platform.getOS () == 201) {
			// Tooltips may be turned off by a system property
			boolean noTips = Boolean.getBoolean ("vclass.disableTips");
			ttMgr.setEnabled (!noTips);

			// Lightweight tips are used only when explicitly allowed
			boolean allowLWTips =
					Boolean.getBoolean ("vclass.allowLightTips");
			if (!allowLWTips) {
				ttMgr.setLightWeightPopupEnabled (false);
			}
		} else if (Platform.getOS () == 202) {
			// On OS code 202 before Java 1.4, tips are off unless vclass.allowTips is true. On 1.4
			// and later the defaults are left alone.
			if (!Platform.checkJavaVersion ("1.4+")) {
				// Tooltips are used only when explicitly allowed
				boolean allowTips = Boolean.getBoolean ("vclass.allowTips");
				ttMgr.setEnabled (allowTips);
				if (allowTips) {
					ttMgr.setReshowDelay (0);
				}

				new MacWindowFix ();
			}
		} else {
			// On other systems, tips need Java 1.3.1 or later.
			boolean enableToolTips = Platform.checkJavaVersion ("1.3.1+");
			ttMgr.setEnabled (enableToolTips);
		}
	}

	/**
	 * Initializes the Swing Look And Feel from the com.dormelio.elive.laf system property.
	 */
	private void initializeSwingLAF () {
		try {
			// Determine default L&F name
			String defaultName =
					System.getProperty ("com.dormelio.elive.laf", "default");
			if (defaultName.equalsIgnoreCase ("default")) {
				switch (Platform.getPlatform ()) {
					case 1:
						defaultName = "native";
						break;
					case 2:
						if (Platform.getOS () == 201) {
							defaultName = "metal";
						} else {
							defaultName = "native";
						}
						break;
					default:
						defaultName = "metal";
				}
			}

			// Translate L&F name
			if (defaultName.equalsIgnoreCase ("system") ||
					defaultName.equalsIgnoreCase ("native")) {
				// Names other than these four are taken as a look-and-feel class name. If one
				// fails to load, the failure is logged and the current look and feel stays.
				defaultName = UIManager.getSystemLookAndFeelClassName ();
			} else if (defaultName.equalsIgnoreCase ("java") ||
					defaultName.equalsIgnoreCase ("metal")) {
				defaultName = UIManager.getCrossPlatformLookAndFeelClassName ();
			}

			// If the resolved L&F isn't "default" then set it
			if (!defaultName.equalsIgnoreCase ("default")) {
				LookAndFeel currentLAF = UIManager.getLookAndFeel ();
				String currentName = "???";
				if (currentLAF != null) {
					currentName = currentLAF.getClass ().getName ();
				}
				// This is skipped when the requested look and feel is already current, so it is
				// not reinstalled.
				if (!currentName.equals (defaultName)) {
					try {
						UIManager.setLookAndFeel (defaultName);
					} catch (Throwable t) {
						Debug.exception (
								VClass.class,
								"initializeSwingLAF", t, true, " Changing L&F to " +
										defaultName + ", was " + currentName);

					}
				}
			}
		} catch (Throwable t) {
			Debug.exception (VClass.class,
					"initializeSwingLAF", t, true, "while processing Look & Feel");
		}

		LookAndFeel laf = UIManager.getLookAndFeel ();
		if (laf instanceof MetalLookAndFeel) {
			MetalLookAndFeel metal = (MetalLookAndFeel) laf;
			// A new Metal theme takes effect only when the look and feel is set again, which is
			// why it is reinstalled below.
			MetalLookAndFeel.setCurrentTheme (theme);

			try {
				UIManager.setLookAndFeel (metal);
			} catch (Throwable t) {
				Debug.exception (VClass.class, "initializeSwingLAF", t, true, " Changing Theme");
			}

			// Apply the Mac key bindings
			if (Platform.getPlatform () == 2) {
				MacCommonBase.setDefaultKeyBindings ();
			}
		}

		// Fall back to the Metal file chooser UI if the current one fails
		try {
			// Constructing a chooser probes the current file chooser UI. A NullPointerException
			// switches all later choosers to the Metal UI.
			new JFileChooser ();
		} catch (NullPointerException npe) {
			UIManager.getDefaults ().put ("FileChooserUI", "javax.swing.plaf.metal.MetalFileChooserUI");
		}
	}

	/**
	 * Fills in load list with default values.
	 */
	private ArrayList initializeModuleList () {
		// Entries 0 and 1 are fixed as tiers 1 and 2; the session option replaces entry 0.
		ArrayList loadList = new ArrayList ();
		loadList.add (new AbstractModularApp.LoadInfo ("Online", false, (byte) 1));
		loadList.add (new AbstractModularApp.LoadInfo ("Participant", false, (byte) 2));

		try {
			String modList = branding.getString ("VClass.defaultModules");
			StringTokenizer parser = new StringTokenizer (modList, ",");
			while (parser.hasMoreTokens ()) {
				String token = parser.nextToken ().trim ();
				boolean isTransient = false;
				// A "+" prefix or no prefix loads the module as non-transient, and "-" loads it as
				// transient. Example: "Audio, -Hand" gives Audio non-transient and Hand transient,
				// both on tier 0.
				if (token.startsWith ("+")) {
					isTransient = false;
					token = token.substring (1);
				} else if (token.startsWith ("-")) {
					isTransient = true;
					token = token.substring (1);
				}
				loadList.add (new AbstractModularApp.LoadInfo (token, isTransient, (byte) 0));
			}
		} catch (Exception ex) {
			loadList.add (new AbstractModularApp.LoadInfo ("Hand", true, (byte) 0));
			loadList.add (new AbstractModularApp.LoadInfo ("Audio", false, (byte) 0));
			loadList.add (new AbstractModularApp.LoadInfo ("DirectMsg", false, (byte) 0));
			loadList.add (new AbstractModularApp.LoadInfo ("Whiteboard", false, (byte) 0));
			loadList.add (new AbstractModularApp.LoadInfo ("Chair", false, (byte) 0));
			loadList.add (new AbstractModularApp.LoadInfo ("Recorder", false, (byte) 0));
			loadList.add (new AbstractModularApp.LoadInfo ("StartTime", false, (byte) 0));
			loadList.add (new AbstractModularApp.LoadInfo ("Polling", false, (byte) 0));
		}

		return loadList;
	}

	/**
	 * Removes the modules listed for culling from the load list upon playback.
	 */
	private void cullModulesForPlayback () {
		// The branding resource wins. The application's own resource is tried only if the branding
		// lookup throws; with neither, nothing is culled.
		String cullList = null;
		try {
			cullList = branding.getString ("VClass.playbackModuleCullList");
		} catch (Throwable t) {
			try {
				cullList = i18n.getString ("VClass.playbackModuleCullList");
			} catch (Throwable t2) {
				Debug.exception (this, "cullModulesForPlayback", t2, true);
			}
		}
		if (cullList == null) {
			return;
		}

		StringTokenizer parser = new StringTokenizer (cullList, ",");
		while (parser.hasMoreTokens ()) {
			String cullName = parser.nextToken ().trim ();
			// Blank entries, as in "A,,B", are skipped.
			if (cullName.length () == 0) {
				continue;
			}

			// Look for the module in the list
			for (int ix = loadList.size () - 1; ix > 0; ix--) {
				AbstractModularApp.LoadInfo info =
						(AbstractModularApp.LoadInfo) loadList.get (ix);
				if (cullName.equals (info.name)) {
					loadList.remove (ix);
					if (VClassFlags.MODULE.show ()) {
						Debug.message (this, "cullModulesForPlayback",
								"Will not load: " + info.name);
					}
				}
			}
		}
	}

	/**
	 * Check the command line arguments for tracing and handling specific options.
	 */
	private void processArgs (String[] args, ArrayList loadList) {
		// This names the argument being parsed so the error dialogs below can say which one
		// failed. Options that set nothing leave the previous value.
		String trying = null;
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals (i18n.getString ("VClass.traceArg"))) {
					// Enable debug flags
					trying = i18n.getString ("VClass.tryingTraceFlag");
					// Option values follow their flag. A flag given as the last argument makes
					// args[i] throw ArrayIndexOutOfBoundsException, which is reported below as a
					// missing argument.
					i++;
					DebugFlag flg = Debug.getDebugFlag (args[i]);
					flg.setEnabled (true);  // Make this flag enabled
				} else if (args[i].equals (i18n.getString ("VClass.logArg"))) {
					// Set log location
					trying = i18n.getString ("VClass.tryingLogFile");
					FileOutputStream logFileStream = new FileOutputStream (args[++i]);
					PrintStream logPrintStream = new PrintStream (logFileStream);
					Debug.setLogStream (logPrintStream);
				} else if (args[i].equals (i18n.getString ("VClass.loadArg"))) {
					// Load modules
					trying = i18n.getString ("VClass.tryingModuleName");
					StringTokenizer parser = new StringTokenizer (args[++i], ",");
					while (parser.hasMoreTokens ()) {
						String mod = parser.nextToken ();

						// Check for duplicates
						boolean dup = false;
						// A module already on the list keeps its existing entry and transient
						// setting.
						for (Iterator m = loadList.iterator (); m.hasNext();) {
							AbstractModularApp.LoadInfo li =
									(AbstractModularApp.LoadInfo) m.next ();
							if (li.name.equals (mod)) {
								dup = true;
								break;
							}
						}

						// Add if not a duplicate
						if (!dup) {
							loadList.add (new AbstractModularApp.LoadInfo (mod, true, (byte) 0));  // All loaded modules are transient
						}
					}
				} else if (args[i].equals (i18n.getString ("VClass.unloadArg"))) {
					// Unload modules
					trying = i18n.getString ("VClass.tryingModuleName");
					StringTokenizer parser = new StringTokenizer (args[++i], ",");
					while (parser.hasMoreTokens ()) {
						String mod = parser.nextToken ();

						// Look for module to unload
						for (Iterator m = loadList.iterator (); m.hasNext();) {
							AbstractModularApp.LoadInfo li =
									(AbstractModularApp.LoadInfo) m.next ();
							// Only the first matching entry is removed for each name.
							if (li.name.equals (mod)) {
								m.remove ();
								break;
							}
						}
					}
				} else if (args[i].equals (i18n.getString ("VClass.sessionArg"))) {
					trying = i18n.getString ("VClass.tryingSessionName");
					// This replaces entry 0, the tier-1 slot that initializeModuleList fills with
					// "Online".
					loadList.set (0, new AbstractModularApp.LoadInfo (args[++i], false, (byte) 1));  // Set session, always non transient
				} else if (args[i].equals (i18n.getString ("VClass.extraOffArg"))) {
					extraURL = null;
				} else if (args[i].equals (i18n.getString ("VClass.extraURLArg"))) {
					trying = i18n.getString ("VClass.tryingExtraURL");
					extraURL = new URL (args[++i]);
				} else if (args[i].equals (i18n.getString ("VClass.statusURLArg"))) {
					trying = i18n.getString ("VClass.tryingStatusURL");
					new VClassStatusNotifier (this, new URL (args[++i])).start ();
				} else if (args[i].equals ("-layout")) {
					// specified layout name to load
					i++;
					forcedLayoutName = args[i];
				} else if (args[i].equals ("-nonPersistent")) {
					// transient mode -- do not save changes between sessions
					nonPersistent = true;
				} else {
					// check attendee service arguments
					int newIndex = AttendeeService.processArguments (args, i);
					// A negative index means the attendee service did not take the argument.
					// Otherwise newIndex is the last index it consumed, and the loop's i++ moves
					// past it.
					if (newIndex < 0) {
						// Save an unrecognized argument
						// to be checked later when modules are loaded
						argList.add (args[i]);
					} else {
						i = newIndex;
						continue;
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			ModalDialog.showMessageDialog (null,
					i18n.getString ("VClass.missingArgument", trying),
					i18n.getString ("VClass.badArgTitle"),
					JOptionPane.ERROR_MESSAGE);
			// Exit code 2 marks bad command-line arguments, here and in processModuleArgs; code 1
			// is used when a module throws while checking one.
			System.exit (2);
		} catch (Exception ex) {
			ModalDialog.showMessageDialog (null,
					i18n.getString ("VClass.invalidArgument", trying),
					i18n.getString ("VClass.badArgTitle"),
					JOptionPane.ERROR_MESSAGE);
			System.exit (2);
		}
	}

	/**
	 * Lets modules process remaining arguments after they get loaded.
	 */
	private void processModuleArgs () {
		for (Iterator i = argList.iterator (); i.hasNext();) {
			String arg = (String) i.next ();
			boolean processed = false;

			try {
				Debug.lockEnter (this, "VClass", "getModuleListLock", getModuleListLock ());
				synchronized (getModuleListLock ()) {
					for (Iterator m = modules.values ().iterator ();
					     !processed && m.hasNext();) {
						ModInfo info = (ModInfo) m.next ();
						// The iterator is handed to the module so it can consume the following
						// arguments by advancing it. The first module that returns true claims the
						// argument.
						processed = info.module.checkArgument (arg, i);
					}
				}
				Debug.lockLeave (this, "VClass", "getModuleListLock", getModuleListLock ());
			} catch (Exception ex) {
				if (VClassFlags.MODULE.show ()) {
					Debug.exception (this, "<init>", ex, true, "during arg check");
				}
				// The splash is hidden first so it does not cover the error dialog.
				if (splash.isShowing ()) {
					splash.setVisible (false);
				}

				String msg = ex.getMessage ();
				if (msg == null) {
					msg = ex.toString ();
				}
				ModalDialog.showMessageDialog (mainFrame, arg + ": " + msg,
						i18n.getString ("VClass.badArgTitle"),
						JOptionPane.ERROR_MESSAGE);
				System.exit (1);
			}

			if (!processed) {
				if (splash.isShowing ()) {
					splash.setVisible (false);
				}
				ModalDialog.showMessageDialog (mainFrame,
						i18n.getString ("VClass.unknownArg", arg),
						i18n.getString ("VClass.badArgTitle"),
						JOptionPane.ERROR_MESSAGE);
				System.exit (2);
			}
		}
	}

	/**
	 * Warn the user if the system clock is invalid.
	 */
	private void checkSystemClock () {
		// A clock at or below 1 ms past the epoch is treated as unset. mainFrame is still null
		// here, so the dialog has no owner.
		if (System.currentTimeMillis () <= 1) {
			Date today = new Date ();
			Debug.message (VClass.class, "launch", "System clock is invalid: " + System.currentTimeMillis () + " " + today);
			String[] options = new String[] {
				i18n.getString ("VClass.badClockExit"),
				i18n.getString ("VClass.badClockContinue")
			};

			int which = ModalDialog.showOptionDialog (
					mainFrame,
					i18n.getString ("VClass.badClockMsg", today),
					i18n.getString ("VClass.badClockTitle"),
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[1]);
			// Option 0 is Exit; Continue is option 1 and the default.
			if (which == 0) {
				System.exit (1);
			}

			Debug.message (VClass.class, "launch", "Running with clock: " + System.currentTimeMillis () + " " + today);
			if (System.currentTimeMillis () <= 1) {
				Debug.message (VClass.class, "launch", "***** Clock setting still invalid *****");
			}
		}
	}

	/**
	 * Creates and shows the main window.
	 */
	public void launch () {
		TuningParam.setRole (1);
		TuningParam.addSearchPrefix ("com.dormelio");
		TuningParam.addSearchPrefix ("com.dormelio.groupware");
		// Tuning parameters are given as system properties, e.g. -Dtuning.jinx.UseAsyncIO=true.
		// Each is read on its own, so an unknown name or a bad value leaves the others applied.
		Iterator tuning = System.getProperties ().stringPropertyNames ().iterator ();
		while (tuning.hasNext ()) {
			String nm = (String) tuning.next ();
			if (nm.startsWith ("tuning.")) {
				Properties one = new Properties ();
				one.setProperty (nm, System.getProperty (nm));
				try {
					TuningParamReader.read (one, "tuning");
				} catch (UnknownTuningParamException ex) {
					Debug.error (this, "launch", ex.toString ());
				} catch (IllegalArgumentException ex) {
					Debug.error (this, "launch", nm + ": " + ex.toString ());
				}
			}
		}

		focusChangeListener =
				new PropertyChangeListener () {
					public void propertyChange (PropertyChangeEvent ev) {
						// The flag is checked on each event, so focus logging can be turned on and
						// off while the application is running.
						if (VClassFlags.FOCUS.show ()) {
							Debug.message (this, "propertyChange",
									ev.getPropertyName () + ": " +
											decodeValue (ev.getOldValue ()) +
											" => " + decodeValue (ev.getNewValue ()));
						}
					}

					private String decodeValue (Object val) {
						if (val == null) {
							return "null";
						}
						if (val instanceof Component) {
							return getComponentInfo ((Component) val);
						}
						return val.toString ();
					}

					private String getComponentInfo (Component cmp) {
						return cmp.getClass ().getName () +
								"#" + cmp.hashCode () + " " +
								GuiUtils.getComponentInfo (cmp);
					}
				};
		KeyboardFocusManager fmgr = KeyboardFocusManager.getCurrentKeyboardFocusManager ();
		fmgr.addPropertyChangeListener (focusChangeListener);

		// Calculate number of startup actions for scrolling progress meter
		nStartupActions = 5;  // Initial tick marks + tick marks for custom modules
		// The total is four fixed progress messages, plus one for the framework module, plus one
		// per list entry. Example: a 10-entry list gives 15 steps.
		ArrayList loadList = getModuleLoadList ();
		if (loadList != null) {
			nStartupActions += loadList.size ();
		}

		showSplash ();

		// Create main window
		progress (i18n.getString ("VClass.statusLoadingPrefs"));
		loadPreferences ();
		prepareHotKeys ();

		// Load images
		progress (i18n.getString ("VClass.statusLoadingImages"));

		// Initialize non-swing compatibility
		Platform.setApplication (this);
		Platform.applicationInit ();

		prepareMainFrame ();
		EventLogDialog.setFrame (mainFrame, "Client");

		// Disable main window until the splash screen goes away
		if (Platform.checkJavaVersion ("1.5.0_01") ||
				Platform.checkJavaVersion ("1.5.0_02")) {
			mainFrame.setEnabled (false);
		}

		prepareMiniController ();
		preferencesWindow = new PreferencesDialog (mainFrame, preferences);

		// Tier 1 loads first so that the client exists for the playback check. Culling must run
		// before tiers 2 and 0 load so that culled modules are never loaded.
		loadModules ((byte) 1, true);
		if ((client != null) && client.isPlayback ()) {
			cullModulesForPlayback ();
		}
		loadModules ((byte) 2, true);

		// Get attendee service enabled again if necessary.
		if (AttendeeService.isCapturingData ()) {
			AttendeeService.setClient (client);
		}

		LayoutController forced =
				(LayoutController) getEditionOption ("layout.force");
		if (forced != null) {
			layoutManager.force (forced);
		}
		setLayoutController (layoutManager.getCurrentController ());

		frameworkModule = new FrameworkModule (branding);
		// The framework module loads on tier 3, after tier 2 and before the tier-0 modules from
		// branding and the command line.
		loadModule (frameworkModule, false, (byte) 3);
		loadModules ((byte) 0, false);
		// This runs after every module is loaded so that each module can claim its own arguments.
		processModuleArgs ();

		// Initialize context menu listeners
		try {
			if (participantList != null) {
				participantList.addContextMenuListener (contextMenu);
			}
		} catch (TooManyListenersException ex) {
			Debug.exception (this, "launch", ex, true);
		}

		// Initialize growl if running on Mac OS X with Growl installed
		if (Platform.getOS () == 202 &&
				preferences.getBooleanSetting (USE_GROWL_PREF, USE_GROWL_DEFAULT) &&
				GrowlApplicationBridge.isGrowlInstalled ()) {
			GrowlApplicationBridge.setApplicationName (
					i18n.getString ("VClass.appNameForGrowl"));
			GrowlApplicationBridge.setApplicationIcon (
					getClass ().getResource (i18n.getString ("VClass.appIconForGrowl")));
			GrowlApplicationBridge.setAllowedNotifications (
					(String[]) notifications.toArray (new String[0]));
			GrowlApplicationBridge.setDefaultNotifications (
					(String[]) enabledNotifications.toArray (new String[0]));
			GrowlApplicationBridge.register ();
		}

		// Display main frame
		validateLayout ();

		// Start up Attendee Service
		if (AttendeeService.isCapturingData ()) {
			AttendeeService.start ();
		}

		// Show main frame
		mainFrame.show ();

		// Iconify frame for echo services
		AttendeeService.iconifyIfNotEchoing (mainFrame);

		// Show license acceptance dialog
		showLicenseDialog ();

		// Trigger status notification for the toolbar
		switch (toolBar.getOrientation ()) {
			case SwingConstants.HORIZONTAL:
				fireModuleUIStatusListener (
						toolBar, 0, 5,
						6, true);
				break;
			case SwingConstants.VERTICAL:
				fireModuleUIStatusListener (
						toolBar, 0, 6,
						6, true);
				break;
		}

		// Start the modules from the event thread
		Debug.swingInvokeLater (new Runnable () {
			public void run () {
				startModules ();
				AttendeeService.iconifyIfNotEchoing (mainFrame);
			}
		});
	}

	/**
	 * Creates and shows the splash window.
	 */
	private void showSplash () {
		splash = new VClassSplash (branding);
		splash.setVisible (true);
	}

	/**
	 * Displays the license acceptance dialog.
	 */
	private void showLicenseDialog () {
		try {
			// This runs on the event thread and blocks until done. licenseAccepted is set once it
			// finishes; until then doQuit exits at once without saving.
			Debug.swingInvokeAndWait (
					new Runnable () {
						public void run () {
							if (splash.isShowing ()) {
								splash.setVisible (false);
							}
							mainFrame.setEnabled (true);

							if (!AttendeeService.isCapturingData ()) {
								// The license is shown only when this version is newer than the
								// one saved by savePreferences. The "0.0" default makes a first
								// run show it.
								if (versionMgr.isNewerThan (preferences.getSetting (LAST_VERSION_PROP, "0.0"))) {
									String title = i18n.getString ("VClass.licenseTitle");
									String path = branding.getString ("VClass.licensePath");
									VClassLicense license = new VClassLicense (mainFrame, title, path);
									license.show ();
								}
							} else {
								AttendeeService.iconifyIfNotEchoing (mainFrame);
							}

							licenseAccepted = true;
						}
					}
			);
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * Setup hot key manager and register debug hot keys.
	 */
	private void prepareHotKeys () {
		hotKeyMgr.setPropertyStore (preferences);
		if (ThreadDump.isAvailable ()) {
			if (VClassFlags.DEBUG.show ()) {
				dumpHotKey =
						hotKeyMgr.register ("vclass.threadDumpKey",
								"Write thread stack traced to the log.",
								new Runnable () {
									public void run () {
										ThreadDump.print ();
									}
								},
								KeyEvent.VK_T,
								InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
			}

			// The key is registered the first time DEBUG turns on and is then enabled or disabled
			// along with the flag, so it is never registered twice.
			VClassFlags.DEBUG.addPropertyChangeListener (
					new PropertyChangeListener () {
						public void propertyChange (PropertyChangeEvent e) {
							if (VClassFlags.DEBUG.show () && (dumpHotKey == null)) {
								dumpHotKey = hotKeyMgr.register ("vclass.threadDumpKey",
										"Write thread stack traced to the log.",
										new Runnable () {
											public void run () {
												ThreadDump.print ();
											}
										},
										KeyEvent.VK_T,
										InputEvent.CTRL_MASK | InputEvent.ALT_MASK);
							}
							if (dumpHotKey != null) {
								dumpHotKey.setEnabled (VClassFlags.DEBUG.show ());
							}
						}
					}
			);
		}
	}

	/**
	 * Creates and shows the main user interface elements.
	 */
	private void prepareMainFrame () {
		mainFrame = new MainFrame ();
		mainFrame.setTitle (titlePrefix);

		playbackControllerPane = new JPanel (new BorderLayout ());
		// The zero-width strut gives the pane a height of 20 even when it is empty.
		playbackControllerPane.add (Box.createVerticalStrut (20), BorderLayout.EAST);

		// Create menus
		progress (i18n.getString ("VClass.statusLoadingMenus"));
		mainMenuBar = new MainMenuBar ();
		mainFrame.setJMenuBar (mainMenuBar);

		// Create toolbar
		progress (i18n.getString ("VClass.statusLoadingToolbar"));
		toolBar = new VClassToolPanel (branding);

		statusBar = new StatusBar (this);
		setMainContainer (mainFrame);
	}

	/**
	 * Performs preparation required for mini controller.
	 */
	private void prepareMiniController () {
		// On OS code 201 there is no mini controller: auxcon and auxapi stay null, and no
		// AuxiliaryControllerAPI is provided.
		if (Platform.getOS () != 201) {
			auxcon = new AuxiliaryController (this);

			JMenuItem popupItem =
					new JMenuItem (i18n.getString ("VClass.auxReturnMenu"));
			// auxapi is assigned at the end of this method; these actions can only run after that.
			popupItem.addActionListener (new ActionListener () {
				public void actionPerformed (ActionEvent ev) {
					auxapi.showPrimary ();
				}
			});
			auxcon.addControllerMenuItem (popupItem);

			popupItem = new JMenuItem (i18n.getString ("VClass.auxHideMenu"));
			popupItem.addActionListener (new ActionListener () {
				public void actionPerformed (ActionEvent ev) {
					auxapi.hideAuxiliary ();
				}
			});
			auxcon.addControllerMenuItem (popupItem);

			mainFrame.addComponentListener (
					new ComponentAdapter () {
						public void componentMoved (ComponentEvent ev) {
							Component comp = ev.getComponent ();
							int dftCorner = 3;
							String cornerStr =
									preferences.getSetting (AUX_CORNER_PROP,
											String.valueOf (dftCorner));

							int val;
							try {
								// A missing or non-numeric saved corner falls back to 3.
								val = Integer.parseInt (cornerStr);
							} catch (Throwable t) {
								val = dftCorner;
							}

							// On platform code 2 the controller follows corner 3 on every move,
							// whatever corner is saved.
							int corner =
									(Platform.getPlatform () == 2 ?
											3 : val);
							auxcon.setLocationRelativeTo (comp, corner);
							if (auxcon.isWindowVisible ()) {
								if (VClassFlags.AUXCON.show ()) {
									Debug.message (auxcon, "componentMoved",
											"re-opacitize");
								}
								auxcon.adjustWindowOpacity (true);
							}
						}
					}
			);

			mainFrame.addWindowListener (
					new WindowAdapter () {
						public void windowOpened (WindowEvent ev) {
							// Try to avoid any opacity settings carrying thru to the mainFrame
							if (Platform.getOS () == Platform.OS_WINDOWS_XP) {
								try {
									if (VClassFlags.AUXCON.show ()) {
										Debug.message (mainFrame, "windowOpened",
												"Trying to adjust mainFrame opacity");
									}
									new MainFrameOpacityAdjuster (mainFrame).start ();
								} catch (Throwable t) {
									Debug.message (this, "windowOpened", t.toString ());
								}
							}
						}
					}
			);

			int dftCorner = 3;
			String cornerStr =
					preferences.getSetting (AUX_CORNER_PROP,
							String.valueOf (dftCorner));
			int val;
			try {
				val = Integer.parseInt (cornerStr);
			} catch (Throwable t) {
				val = dftCorner;
			}
			// The initial corner comes from preferences on every platform, and savePreferences
			// stores it back.
			auxcon.setCorner (val);

			auxapi = new AuxiliaryAPI ();
			Imps.provideAPI (AuxiliaryControllerAPI.class,
					auxapi);

			// Showing or deiconifying the main window hides the mini controller again and
			// restores the layout that showAuxiliary set aside.
			mainFrame.addWindowListener (new VClassDeiconifyListener (this));
			mainFrame.addComponentListener (new VClassShownListener (this));
		}
	}

	/**
	 * Saves preferences and makes a clean exit.
	 */
	protected void processMainContainerClosing () {
		super.processMainContainerClosing ();
		doQuit ();
		AttendeeService.shutdown ();
	}

	/**
	 * Saves preferences and makes a clean exit.
	 */
	public boolean doQuit () {
		// Before the license step completes, quitting exits with code 1 without asking modules or
		// saving preferences.
		if (!licenseAccepted) {
			System.exit (1);
		}

		// Only the first quit proceeds; a repeat call made while quitting returns true at once.
		synchronized (this) {
			if (quitting) {
				return true;
			}
			quitting = true;
		}

		boolean mayQuit = true;
		Debug.lockEnter (this, "doQuit", "getModuleListLock", getModuleListLock ());
		synchronized (getModuleListLock ()) {
			for (Iterator i = modules.values ().iterator (); i.hasNext();) {
				ModInfo mi = (ModInfo) i.next ();
				if (!mi.module.mayQuit ()) {
					mayQuit = false;
					break;
				}
			}
		}
		Debug.lockLeave (this, "doQuit", "getModuleListLock", getModuleListLock ());

		// A veto from any module clears the flag so that a later quit can try again.
		if (!mayQuit) {
			synchronized (this) {
				quitting = false;
			}
			return false;
		}

		// Preferences are saved after module shutdown, so settings that modules write while
		// shutting down are included. ExTRA.exit is the last step.
		hotKeyMgr.cleanup ();
		shutdownModules ();
		savePreferences ();
		BrowserPane.shutdown ();

		DockingAPI api = (DockingAPI) Imps.findBest (DockingAPI.class);
		if (api != null) {
			api.setDockMode ('N');
		}

		ExTRA.exit (1);
		return true;
	}

	/**
	 * Loads a module, adds its partition to the Tools menu and registers
	 * its commands with the conferencing engine.
	 *
	 * @param module      the module
	 * @param isTransient tells if this module is transient or not
	 * @param tier        the module tier number
	 */
	protected Module loadModule (Module module, boolean isTransient, byte tier) {
		progress (i18n.getString ("VClass.statusInstallingModule", module.getModuleName ()));

		// The call may return null; the module is then neither listed in the Tools menu nor
		// registered with the engine. Progress is reported before loading, so a failing module
		// still advances the splash.
		module = super.loadModule (module, isTransient, tier);
		if (module != null) {
			mainMenuBar.menuTools.addPartition (module, module.getModuleName ());
		}
		if (module != null) {
			engine.registerCommands (module);
		}

		return module;
	}

	/**
	 * Starts the specified module. If startup fails, the error is shown
	 * to the user and the application exits.
	 *
	 * @param module the module to start
	 */
	protected void startModule (final Module module)
			throws StartupFailedException {
		try {
			super.startModule (module);
		} catch (StartupFailedException ex) {
			final String msg = ex.getMessage ();
			final String winTitle = ex.getPreferredWindowTitle ();

			Debug.swingInvokeLater (new Runnable () {
				public void run () {
					String title = winTitle;
					if (title == null) {
						title = i18n.getString ("VClass.dftStartupErrorTitle");
					}
					ModalDialog.showMessageDialog (mainFrame, msg, title,
							JOptionPane.ERROR_MESSAGE);
					System.exit (1);
				}
			});
		}
	}

	/**
	 * Sets the module title.
	 *
	 * @param module the module
	 * @param title  the new module title
	 */
	public void setModuleTitle (Module module, String title) {
		super.setModuleTitle (module, title);

		Debug.lockEnter (this, "setModuleTitle", "getModuleListLock", getModuleListLock ());
		synchronized (getModuleListLock ()) {
			ModInfo info = getModInfo (module);
			if (info != null) {
				info.title = title;

				class TitleSetter implements Runnable {
					private Module module;
					private String title;

					public TitleSetter (Module module, String title) {
						this.module = module;
						this.title = title;
					}

					public void run () {
						mainMenuBar.menuTools.changePartition (module, title);
					}
				}

				// The menu change is queued through moduleRun with the title captured now, under
				// the lock.
				moduleRun (new TitleSetter (module, info.title));
			}
		}
		Debug.lockLeave (this, "setModuleTitle", "getModuleListLock", getModuleListLock ());
	}

	/**
	 * Sets the module mnemonic.
	 *
	 * @param module   the module
	 * @param mnemonic the new module mnemonic
	 */
	public void setModuleMnemonic (Module module, char mnemonic) {
		super.setModuleMnemonic (module, mnemonic);

		Debug.lockEnter (this, "setModuleMnemonic", "getModuleListLock", getModuleListLock ());
		synchronized (getModuleListLock ()) {
			ModInfo info = getModInfo (module);
			if (info != null) {
				info.mnemonic = new Character (mnemonic);

				class MnemonicSetter implements Runnable {
					private Module module;
					private Character mnemonic;

					public MnemonicSetter (Module module, Character mnemonic) {
						this.module = module;
						this.mnemonic = mnemonic;
					}

					public void run () {
						mainMenuBar.menuTools.setPartitionMnemonic (module, mnemonic);
					}
				}

				moduleRun (new MnemonicSetter (module, info.mnemonic));
			}
		}
		Debug.lockLeave (this, "setModuleMnemonic", "getModuleListLock", getModuleListLock ());
	}

	/**
	 * Returns a singleton conferencing engine instance.
	 */
	public ConferencingEngine getConferencingEngine () {
		return engine;
	}

	/**
	 * Returns the directory which holds user-specific preferences.
	 *
	 * @return the directory which holds user-specific preferences.
	 */
	public File getPreferencesDir () {
		// Derive the subdirectory we want
		File dir = new File (Platform.getPreferencesDir (),
				Platform.cleanFilename (PREF_DIR_NAME,
						false));
		if (!dir.exists ()) {
			dir.mkdirs ();
		}

		return dir;
	}

	/**
	 * Loads saved preferences and applies edition overrides and defaults.
	 */
	private void loadPreferences () {
		preferences.setComments ("Dormelio Live! Preferences");

		// Get location to store preferences
		File dir = getPreferencesDir ();

		// Get filename to store preferences under
		boolean defaultFileUsed = false;
		String filename;
		try {
			filename = branding.getString ("VClass.settings");
		} catch (Throwable t) {
			filename = DEFAULT_PREF_NAME;
			defaultFileUsed = true;
		}
		filename = Platform.cleanFilename (filename, true);

		// Don't save & restore to prefs file when using attendee service.
		boolean attendeeServer = false;
		// With the attendee service on and not echoing, the preferences have no file and no
		// alternates, so nothing is read from or written to disk.
		if (AttendeeService.AttendeeServiceEnabled &&
				!AttendeeService.isEchoingData ()) {
			attendeeServer = true;
			preferences.setFile (null);
		} else {
			preferences.setFile (new File (dir, filename));
		}

		// If this pref file was not the default, then add the default as an alternate
		if (!defaultFileUsed && !attendeeServer) {
			preferences.addAlternateFile (new File (dir, Platform.cleanFilename (DEFAULT_PREF_NAME, true)));
		}

		// Try to load the old properties file if the new file wasn't found
		String home = System.getProperty ("user.home");
		if (home != null && !attendeeServer) {
			try {
				String oldPropName = branding.getString ("VClass.oldSettings");
				preferences.addAlternateFile (new File (home, oldPropName));
			} catch (Throwable t) {
			}

			// Very old filename -- used to use hidden file
			preferences.addAlternateFile (new File (home, OLD_DEFAULT_PREF_NAME));
		}
		// A failed load is ignored, and startup continues with whatever settings are present.
		try {
			preferences.load ();
		} catch (Exception ex) {
		}

		// Apply any overrides
		Map overrides = getEditionOptions (PREF_OVERRIDE_PREFIX);
		for (Iterator i = overrides.entrySet ().iterator ();
		     i.hasNext();) {
			Map.Entry ent = (Map.Entry) i.next ();
			String key = (String) ent.getKey ();
			String val = (String) ent.getValue ();
			key = key.substring (PREF_OVERRIDE_PREFIX.length ());
			preferences.setSetting (key, val);
		}

		// Apply any new defaults
		Map defaults = getEditionOptions (PREF_DEFAULT_PREFIX);
		for (Iterator defaultIt = defaults.entrySet ().iterator ();
		     defaultIt.hasNext();) {
			Map.Entry ent = (Map.Entry) defaultIt.next ();
			String key = (String) ent.getKey ();
			String val = (String) ent.getValue ();
			key = key.substring (PREF_DEFAULT_PREFIX.length ());
			if (preferences.getSetting (key) == null) {
				preferences.setSetting (key, val);
			}
		}

		// Try to load a saved layout preference
		try {
			// Precedence is the layout option first, then the current preference name, then the
			// old one.
			String layout = forcedLayoutName;
			if (layout == null) {
				// load layout from saved preferences -- migrate if
				// necessary from old preference.
				layout = preferences.getSetting (LAYOUT_PREF);
			}
			if (layout == null) {
				layout = preferences.getSetting (OLD_LAYOUT_PREF);
			}
			if (layout != null) {
				layoutManager.setCurrentLayout (layout);
			}
		} catch (Throwable t) {
			Debug.exception (this, "loadPreferences", t, true);
		}
	}

	/**
	 * Stores user-specific preferences.
	 */
	private void savePreferences () {
		// showLicenseDialog reads this back on the next run.
		preferences.setSetting (LAST_VERSION_PROP, versionMgr.getVersionString (null));
		// Any other orientation leaves the saved setting unchanged.
		switch (toolBar.getOrientation ()) {
			case SwingConstants.HORIZONTAL:
				preferences.setSetting (APP_TOOL_ORIENTATION, "horizontal");
				break;
			case SwingConstants.VERTICAL:
				preferences.setSetting (APP_TOOL_ORIENTATION, "vertical");
				break;
		}

		// Save window bounds if known
		if (mainContainerBounds != null) {
			preferences.setSetting (APP_BOUNDS_PROP, mainContainerBounds);
		}

		// Save corner of mini controller
		if (auxcon != null) {
			preferences.setSetting (AUX_CORNER_PROP, auxcon.getCorner () + "");
		}

		preferences.setSetting (LAYOUT_PREF,
				layoutManager.getCurrentLayout ());

		// Store in persistent location
		if (!nonPersistent) {
			try {
				preferences.save ();
			} catch (Exception ex) {
				ModalDialog.showMessageDialog (mainFrame,
						i18n.getString ("VClass.cantSavePrefs", ex.getMessage ()),
						i18n.getString ("VClass.cantSavePrefsTitle"),
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/**
	 * @return Returns the theme.
	 */
	public PlatformTheme getTheme () {
		return theme;
	}

	/**
	 * Sets the Metal theme for the main window.
	 */
	public void setTheme (PlatformTheme newTheme) {
		MetalLookAndFeel laf;
		// If the current look and feel is not Metal, the cast fails and the method returns without
		// changing the theme.
		try {
			laf = (MetalLookAndFeel) UIManager.getLookAndFeel ();
		} catch (Throwable t) {
			return;
		}
		theme = newTheme;
		MetalLookAndFeel.setCurrentTheme (theme);
		try {
			UIManager.setLookAndFeel (laf);
		} catch (Throwable t) {
		}

		SwingUtilities.updateComponentTreeUI (mainFrame);
		SwingUtilities.updateComponentTreeUI (contextMenu);
		SwingUtilities.updateComponentTreeUI (frameworkModule.getLayoutMenu ());
		SwingUtilities.updateComponentTreeUI (splash);

		Debug.lockEnter (this, "setTheme", "getModuleListLock", getModuleListLock ());
		synchronized (getModuleListLock ()) {
			Container cont;

			for (Iterator i = modules.values ().iterator (); i.hasNext();) {
				ModInfo info = (ModInfo) i.next ();
				cont = info.getContainer ();
				if (cont != null) {
					SwingUtilities.updateComponentTreeUI (cont);
				}
				// Module borders are recolored only when the reinstalled look and feel is Metal.
				if ((info.getModuleBorder () != null) && (UIManager.getLookAndFeel () instanceof MetalLookAndFeel)) {
					info.getModuleBorder ().setTitleColor (theme.getPrimary0 ());
					info.getModuleBorder ().setBorder (new LineBorder (theme.getPrimary1 (), 1));
				}
				if (info.component != null) {
					SwingUtilities.updateComponentTreeUI (info.component);
				}

				// Notify modules that they need to update their laf
				info.module.updateLookAndFeel ();
			}
		}
		Debug.lockLeave (this, "setTheme", "getModuleListLock", getModuleListLock ());
	}

	/**
	 * Returns a reference to the toolpanel.
	 *
	 * @return a reference to the toolpanel
	 */
	public VClassToolPanel getToolBar () {
		return toolBar;
	}

	/**
	 * Returns a reference to the statusbar.
	 *
	 * @return a reference to the statusbar
	 */
	public JPanel getStatusBar () {
		return statusBar;
	}

	/**
	 * Returns a reference to the menubar.
	 *
	 * @return a reference to the menubar
	 */
	public JMenuBar getMenuBar () {
		return mainMenuBar;
	}

	/**
	 * Returns a reference to the content pane for the playback controller.
	 *
	 * @return pane where playback controller widgets can be added
	 */
	public JPanel getPlaybackControllerPane () {
		// Modules get null outside playback and must check for it.
		if ((client != null) && client.isPlayback ()) {
			return playbackControllerPane;
		}

		return null;
	}

	/**
	 * Returns a reference to the Client instance.
	 *
	 * @return the Client
	 */
	public Client getClient () {
		return client;
	}

	/**
	 * Adds a message to the bottom of the splash screen and
	 * rolls the marquee.
	 */
	private void progress (String msg) {
		// This does nothing before the splash exists. Each message counts one step toward
		// nStartupActions.
		if (splash != null) {
			splash.setProgress (startupAction, nStartupActions, msg);
			startupAction++;
		}
	}

	/**
	 * Launches a detached help browser page.
	 */
	public void gotoChairHelp () {
		try {
			BrowserUtil.gotoURL (branding.getString ("VClass.chairHelpURL"));
		} catch (IOException ex) {
			Debug.exception (this, "gotoChairHelp", ex, true);
		}
	}

	/**
	 * Launches a detached help browser page.
	 */
	public void gotoParticipantHelp () {
		try {
			BrowserUtil.gotoURL (branding.getString ("VClass.participantHelpURL"));
		} catch (IOException ex) {
			Debug.exception (this, "gotoParticipantHelp", ex, true);
		}
	}

	/**
	 * Launches a detached browser page to the Support page.
	 */
	public void gotoSupport () {
		try {
			BrowserUtil.gotoURL (branding.getString ("VClass.supportURL"));
		} catch (IOException ex) {
			Debug.exception (this, "helpSupport_actionPerformed", ex, true);
		}
	}

	/**
	 * Display the Dormelio Live! "About Box".
	 */
	public void doAbout () {
		if (aboutBox == null) {
			aboutBox = new VClassAbout (mainFrame, branding);
		}

		aboutBox.show ();
	}

	/**
	 * Display the preferences dialog.
	 */
	public void doPreferences () {
		preferencesWindow.show ();
	}

	/**
	 * Displays the debugging dialog.
	 */
	public void doDebugDialog () {
		DebugDialog debugDialog = new DebugDialog (mainFrame, i18n.getString ("VClass.debugDialogTitle"));
		debugDialog.show ();
	}

	/**
	 * Gets a descriptive name for an interface item add request.
	 */
	private static String getLocationName (int loc, int type) {
		// These are names for logging. Type matters only for menu locations, and unknown values
		// come back as "Menu#n" or "Loc#n".
		switch (loc) {
			case 0:
				return "None";
			case 1:
				switch (type) {
					case 2:
					case 9:
						return "ToolsMenu";
					case 4:
						return "NewMenu";
					case 5:
						return "OpenMenu";
					case 6:
						return "SaveMenu";
					case 8:
						return "PrintMenu";
					case 12:
						return "ViewMenu";
					case 13:
						return "HelpMenu";
					default:
						return "Menu#" + type;
				}
			case 2:
				return "Toolbar";
			case 3:
				return "ParticipantMenu";
			case 4:
				return "StatusBar";
			case 5:
				return "MiniController";
			case 6:
				return "Preferences";
			case 7:
				return "PlaybackController";
			default:
				return "Loc#" + loc;
		}
	}

	/**
	 * Adds a GUI component to the interface.
	 *
	 * @param module   the module
	 * @param loc      the location
	 * @param type     the item type
	 * @param item     the component to add
	 */
	public void addInterfaceItem (final Module module,
	                              int loc,
	                              final int type,
	                              final Component item) {
		// Let the component examine itself to see if it needs any action
		if (item instanceof JComponent) {
			// Accessibility setup runs on the event thread, outside the module list lock.
			Debug.swingInvokeOnEventThread (
					new Runnable () {
						public void run () {
							AccessibilityUtils.initComponent ((JComponent) item);
						}
					}
			);
		}

		Debug.lockEnter (this, "addInterfaceItem", "getModuleListLock", getModuleListLock ());
		try {
			synchronized (getModuleListLock ()) {
				final ModInfo info = getModInfo (module);
				if (info == null) {
					return;  // Module no longer in map
				}
				// Adding the same item twice is ignored. uiItems is also what removeInterfaceItem
				// checks, so only items that were added can be removed.
				if (info.uiItems.contains (item)) {
					return;  // Already added
				}

				// Add item to list of items for this module
				info.uiItems.add (item);

				class AddItemUI implements Runnable {
					private LayoutController controller;
					private Container container;
					private Component item;
					private int where;

					public AddItemUI (JComponent container, Component item) {
						init (container, item, -1);
					}

					public AddItemUI (JComponent container, Component item, int where) {
						init (container, item, where);
					}

					public AddItemUI (AuxiliaryController container, Component item) {
						init (container, item, -1);
					}

					public AddItemUI (PreferencesDialog container, Component item) {
						init (container, item, -1);
					}

					/**
					 * This form has no container, so run hands the item to the layout controller
					 * and returns before any container update.
					 */
					public AddItemUI (LayoutController controller, Component item) {
						container = null;
						this.controller = controller;
						this.item = item;
						where = -1;
					}

					private void init (Container container, Component item, int where) {
						this.container = container;
						this.item = item;
						this.where = where;

						// The change is counted when the runnable is built, on the calling thread,
						// and released at the end of run. A context menu request that arrives
						// while edits are queued therefore waits for them.
						if ((container == contextMenu)) {
							contextMenu.incrementChanges ();
						}
					}

					public void run () {
						if (this.item != null) {
							SwingUtilities.updateComponentTreeUI (this.item);

							if (controller != null) {
								controller.addPresentationItem (module, this.item);
								return;
							}

							if (this.container instanceof CSortedMenu) {
								CSortedMenu menu = (CSortedMenu) this.container;
								JMenuItem mItem = (JMenuItem) this.item;
								menu.add (mItem);
								menu.setVisible (true);
							} else if (this.container instanceof JMenu) {
								JMenu menu = (JMenu) this.container;
								int count = menu.getItemCount ();
								if (this.item instanceof JSeparator) {
									// An index outside 0..count-1 appends instead, so -1 and an
									// index equal to the item count both add at the end.
									if (where >= 0 && where < count) {
										menu.insertSeparator (where);
									} else {
										menu.add (this.item);
									}
								} else if (this.item instanceof JMenuItem) {
									if (where >= 0 && where < count) {
										JMenuItem menuItem = (JMenuItem) this.item;
										menu.insert (menuItem, where);
									} else {
										menu.add (this.item);
									}
								} else {
									menu.add (this.item);
								}
								menu.setVisible (true);
							} else if (this.container instanceof AuxiliaryController) {
								if (type == 3) {
									((AuxiliaryController) this.container).addConfigurationItem (module, this.item);
								} else if (type == 2) {
									((AuxiliaryController) this.container).addActionItem (module, this.item);
								}
							} else if (this.container instanceof PreferencesDialog) {
								getModInfo (module);
								((PreferencesDialog) this.container).addPanel ((AbstractPreferencesPanel) this.item);
							} else if (this.container == playbackControllerPane) {
								this.container.add (this.item, BorderLayout.CENTER);
							} else if (where >= 0 && where < this.container.getComponentCount ()) {
								this.container.add (this.item, where);
							} else {
								this.container.add (this.item);
							}
						}

						if (this.container instanceof JComponent) {
							((JComponent) this.container).revalidate ();
						} else {
							this.container.invalidate ();
						}
						this.container.repaint ();
						if ((container == contextMenu)) {
							contextMenu.decrementChanges ();
						}
					}
				}

				// Switch based on the item location
				switch (loc) {
					case 1:

						class ModMenuAdd implements Runnable {
							private Object owner;
							private ModuleMenu menu;
							private Component item;

							public ModMenuAdd (Object owner, ModuleMenu menu, Component item) {
								this.owner = owner;
								this.menu = menu;
								this.item = item;
							}

							public void run () {
								menu.add (owner, this.item);
							}
						}

						// Switch based on the menu location
						switch (type) {
							case 1:
								moduleRun (new AddItemUI (mainMenuBar.menuWindow, item));
								break;

							case 3:
								moduleRun (new ModMenuAdd (module, mainMenuBar.menuTools, item));
								break;

							case 4:
								moduleRun (new AddItemUI (mainMenuBar.menuNew, item));
								break;

							case 5:
								moduleRun (new AddItemUI (mainMenuBar.menuOpen, item));
								break;

							case 6:
								moduleRun (new AddItemUI (mainMenuBar.menuSave, item));
								break;

							case 8:
								moduleRun (new AddItemUI (mainMenuBar.menuPrint, item));
								break;

							case 9:
								// Action items are inserted at the top of the Session menu in the
								// order they were added. The counter is bumped here on the calling
								// thread, not when the queued insert runs, so back-to-back adds
								// get consecutive indexes.
								moduleRun (new AddItemUI (mainMenuBar.menuSession, item, nSessionActionItems));
								nSessionActionItems++;
								break;

							case 10:
								moduleRun (new AddItemUI (mainMenuBar.menuSession, item));
								break;

							case 12:
								moduleRun (new AddItemUI (mainMenuBar.menuView, item));
								break;

							case 13:
								moduleRun (new AddItemUI (mainMenuBar.menuHelp, item));
								break;

							case 1001:
								moduleRun (new AddItemUI (mainMenuBar.menuFile, item));
								break;

							case 1002:
								// Framework items go directly after all action items. Example:
								// with 2 action items and 1 framework item, the next framework
								// item is inserted at index 3.
								moduleRun (new AddItemUI (mainMenuBar.menuSession, item, nSessionActionItems + nSessionFrameworkItems));
								nSessionFrameworkItems++;
								break;

							case 1003:
								moduleRun (new ModMenuAdd (null, mainMenuBar.menuTools, item));
								break;

							case 1004:
								moduleRun (new ModMenuAdd (null, mainMenuBar.menuTools, item));
								break;

							default:
								moduleRun (new ModMenuAdd (module, mainMenuBar.menuTools, item));
								break;
						}
						break;
					case 2:

						// Switch based on the toolbar item type
						switch (type) {
							case 9:
							case 10:
								// Toolbar items are added directly rather than through moduleRun.
								// Types 9 and 10 pass true to toolBar.add.
								toolBar.add (item, info, true);
								break;

							default:
								toolBar.add (item, info, false);
								break;
						}
						break;
					case 3: {
						int idx = getModulePopupIndex (info);

						// Add separator before module items if this is its first item
						if (info.nPopupItems == 0) {
							moduleRun (new AddItemUI (contextMenu, info.popupSeparator, idx++));
						} else {
							// A module's later items go after its separator and its existing
							// items. Example: B's block starts at 3 with one item at 4, so B's
							// second item lands at 3 + 1 + 1 = 5.
							idx += info.nPopupItems + 1;  // Add item in module block
						}

						// Add the module menu item
						moduleRun (new AddItemUI (contextMenu, item, idx));
						info.nPopupItems++;
					}
					break;
					case 4:
						// The strut added in StatusBar keeps itemPane non-empty, so index 0 is
						// always in range and each new status item goes first.
						moduleRun (new AddItemUI (statusBar.itemPane, item, 0));
						break;
					case 5:
						if (auxcon != null) {
							moduleRun (new AddItemUI (auxcon, item));
						}
						break;
					case 6:
						if (item instanceof AbstractPreferencesPanel) {
							moduleRun (new AddItemUI (preferencesWindow, item));
						}
						break;
					case 7:
						moduleRun (new AddItemUI (playbackControllerPane, item));
						break;
					case 8:
						if (getLayoutController () != null) {
							moduleRun (new AddItemUI (getLayoutController (), item));
						}
						break;
				}
			}
		} finally {
			Debug.lockLeave (this, "addInterfaceItem", "getModuleListLock", getModuleListLock ());
		}
	}

	/**
	 * Removes a GUI component from the interface.
	 *
	 * @param module   the module
	 * @param loc      the location
	 * @param type     the item type
	 * @param item     the component to remove
	 */
	public void removeInterfaceItem (final Module module, int loc, int type, final Component item) {
		Debug.lockEnter (this, "removeInterfaceItem", "getModuleListLock", getModuleListLock ());
		try {
			synchronized (getModuleListLock ()) {
				final ModInfo info = getModInfo (module);
				if (info == null) {
					return;  // Module no longer in map
				}

				// Remove item from list of items for this module (make sure it was added previously)
				if (!info.uiItems.remove (item)) {
					return;  // Never added
				}

				class RemoveItemUI implements Runnable {
					private LayoutController controller;
					private Container container;
					private Component item;
					private int where;
					private boolean hideIfEmpty;

					public RemoveItemUI (JComponent container, Component item) {
						init (container, item, -1, false);
					}

					public RemoveItemUI (JComponent container, int where) {
						init (container, null, where, false);
					}

					public RemoveItemUI (JMenu container, Component item, boolean hideEmpty) {
						init (container, item, -1, hideEmpty);
					}

					public RemoveItemUI (AuxiliaryController container, Component item) {
						init (container, item, -1, false);
					}

					public RemoveItemUI (PreferencesDialog container, Component item) {
						init (container, item, -1, false);
					}

					public RemoveItemUI (LayoutController controller, Component item) {
						this.controller = controller;
						container = null;
						this.item = item;
						where = -1;
						hideIfEmpty = false;
					}

					private void init (Container container, Component item, int where, boolean hideIfEmpty) {
						this.controller = null;
						this.container = container;
						this.item = item;
						this.where = where;
						this.hideIfEmpty = hideIfEmpty;

						// This uses the same deferral as AddItemUI: counted at construction,
						// released at the end of run.
						if ((container == contextMenu)) {
							contextMenu.incrementChanges ();
						}
					}

					public void run () {
						if (controller != null) {
							controller.removePresentationItem (module, item);
							return;
						}
						if (this.item != null) {
							if (this.container instanceof AuxiliaryController) {
								((AuxiliaryController) this.container).removeItem (module, item);
							} else if (this.container instanceof PreferencesDialog) {
								preferencesWindow.removePanel ((AbstractPreferencesPanel) item);
							} else if (this.container instanceof CSortedMenu) {
								CSortedMenu menu = (CSortedMenu) this.container;
								JMenuItem mItem = (JMenuItem) this.item;
								menu.remove (mItem);
								if (hideIfEmpty && (menu.getItemCount () == 0)) {
									menu.setVisible (false);
								}
							} else {
								this.container.remove (this.item);
								if (hideIfEmpty) {
									JMenu m = (JMenu) this.container;
									if (m.getItemCount () == 0) {
										m.setVisible (false);
									}
								}
							}
						} else {
							// The item-less form removes by index; it is used only for the context
							// menu separator.
							this.container.remove (where);
						}

						if (this.container instanceof JComponent) {
							((JComponent) this.container).revalidate ();
						} else {
							this.container.invalidate ();
						}
						container.repaint ();
						if ((container == contextMenu)) {
							contextMenu.decrementChanges ();
						}
					}
				}

				// Switch based on the item location
				switch (loc) {
					case 1:

						class ModMenuRemove implements Runnable {
							Object owner;
							ModuleMenu menu;
							Component item;

							public ModMenuRemove (Object owner, ModuleMenu menu, Component item) {
								this.owner = owner;
								this.menu = menu;
								this.item = item;
							}

							public void run () {
								menu.remove (owner, this.item);
							}
						}

						// Switch based on the menu location
						switch (type) {
							case 1:
								moduleRun (new RemoveItemUI (mainMenuBar.menuWindow, item));
								break;

							case 3:
								moduleRun (new ModMenuRemove (module, mainMenuBar.menuTools, item));
								break;

							case 4:
								// Only the New, Open, Save and Print menus hide themselves once
								// their last item is removed.
								moduleRun (new RemoveItemUI (mainMenuBar.menuNew, item, true));
								break;

							case 5:
								moduleRun (new RemoveItemUI (mainMenuBar.menuOpen, item, true));
								break;

							case 6:
								moduleRun (new RemoveItemUI (mainMenuBar.menuSave, item, true));
								break;

							case 8:
								moduleRun (new RemoveItemUI (mainMenuBar.menuPrint, item, true));
								break;

							case 9:
								moduleRun (new RemoveItemUI (mainMenuBar.menuSession, item));
								// This is kept in step with case 9 of addInterfaceItem so that
								// later action and framework inserts land at the right index.
								nSessionActionItems--;
								break;

							case 10:
								moduleRun (new RemoveItemUI (mainMenuBar.menuSession, item));
								break;

							case 12:
								moduleRun (new RemoveItemUI (mainMenuBar.menuView, item));
								break;

							case 13:
								moduleRun (new RemoveItemUI (mainMenuBar.menuHelp, item));
								break;

							case 1001:
								moduleRun (new RemoveItemUI (mainMenuBar.menuFile, item));
								break;

							case 1002:
								moduleRun (new RemoveItemUI (mainMenuBar.menuSession, item));
								nSessionFrameworkItems--;
								break;

							case 1003:
								moduleRun (new ModMenuRemove (null, mainMenuBar.menuTools, item));
								break;

							case 1004:
								moduleRun (new ModMenuRemove (null, mainMenuBar.menuTools, item));
								break;

							default:
								moduleRun (new ModMenuRemove (module, mainMenuBar.menuTools, item));
								break;
						}
						break;
					case 2:

						// Switch based on the toolbar item type
						switch (type) {
							case 9:
							case 10:
								toolBar.remove (item, info, true);
								break;
							default:
								toolBar.remove (item, info, false);
								break;
						}
						break;
					case 3:
						moduleRun (new RemoveItemUI (contextMenu, item));
						// The count is decremented before the check so that the separator goes
						// with the last item. The separator's index counts only modules loaded
						// earlier, so this module's own count does not shift it.
						info.nPopupItems--;

						// Remove separator before module items if this is the last item
						if (info.nPopupItems == 0) {
							int idx = getModulePopupIndex (info);
							// This is queued after the item removal, so the separator is removed
							// by index once the module's last item is gone.
							moduleRun (new RemoveItemUI (contextMenu, idx));
						}
						break;
					case 4:
						moduleRun (new RemoveItemUI (statusBar.itemPane, item));
						break;
					case 5:
						if (auxcon != null) {
							moduleRun (new RemoveItemUI (auxcon, item));
						}
						break;
					case 6:
						if (item instanceof AbstractPreferencesPanel) {
							moduleRun (new RemoveItemUI (preferencesWindow, item));
						}
						break;
					case 7:
						moduleRun (new RemoveItemUI (playbackControllerPane, item));
						break;
					case 8:
						if (getLayoutController () != null) {
							moduleRun (new RemoveItemUI (getLayoutController (), item));
						}
						break;
				}
			}
		} finally {
			Debug.lockLeave (this, "removeInterfaceItem", "getModuleListLock", getModuleListLock ());
		}
	}

	/**
	 * Registers a hot key on behalf of a module. The key is bound
	 * to the full name derived from the module prefix and registered
	 * name.
	 *
	 * @param module  the module
	 * @param name    the suffix name
	 * @param desc    the key description
	 * @param run     the run object to handle the event
	 * @param key     the key code
	 * @param mod     the key modifier
	 */
	public ManagedHotKey registerHotKey (Module module, String name, String desc, Runnable run, int key, int mod) {
		String full;
		Debug.lockEnter (this, "registerHotKey", "getModuleListLock", getModuleListLock ());
		synchronized (getModuleListLock ()) {
			ModInfo info = getModInfo (module);
			// The full name is the module prefix, a dot and the name; for example, prefix "chat"
			// with name "send" gives "chat.send".
			full = info.prefix + "." + name;
		}
		Debug.lockLeave (this, "registerHotKey", "getModuleListLock", getModuleListLock ());

		return registerHotKey (full, desc, run, key, mod);
	}

	/**
	 * Registers a notification.
	 *
	 * @param displayName the displayed name (not for application logic)
	 * @param enabledByDefault is enabled by default?
	 */
	public void registerNotification (String displayName,
	                                  boolean enabledByDefault) {

		notifications.add (displayName);
		if (enabledByDefault) {
			enabledNotifications.add (displayName);
		}
	}

	/**
	 * Posts a notification.
	 *
	 * @param displayName the notification name that matches one registered
	 * during startup
	 * @param title a short notification title
	 * @param message a longer message
	 * @param timeout time to show notification, 0 or less keeps it showing
	 */
	public void postNotification (String displayName, String title, String message, int timeout) {
		if (Platform.getOS () == 202 && preferences.getBooleanSetting (VClass.USE_GROWL_PREF, VClass.USE_GROWL_DEFAULT) && GrowlApplicationBridge.isGrowlRunning ()) {
			// Growl notifications stay up when no timeout is given or when the message is over 70
			// characters.
			GrowlApplicationBridge.notify (displayName, title, message, (timeout <= 0 || message.length () > 70));
		} else {
			// Split multi-line messages into a bold header and a body
			int pos = message.indexOf ('\n');
			String hdr;
			String body;
			// The first line becomes a bold header, and a message with no newline is all body.
			// Example: "Saved\nFile written" gives the header "Saved" and the body "File written".
			if (pos != -1) {
				hdr = message.substring (0, pos);
				body = message.substring (pos + 1);
			} else {
				hdr = null;
				body = message;
			}

			JPanel p = new JPanel (new BorderLayout (0, 6));
			p.setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));
			if (hdr != null) {
				JLabel l = new JLabel (hdr);
				Font f = l.getFont ();
				l.setFont (new Font (f.getName (), Font.BOLD, f.getSize ()));
				p.add (l, BorderLayout.NORTH);
			}

			MultilineLabel ml = new MultilineLabel (body);
			// The label is sized to a fixed 375-pixel width with unbounded height first, so its
			// preferred height reflects the wrapped text. This always applies on OS code 202, and
			// elsewhere only for bodies of 60 or more characters.
			if ((Platform.getOS () == 202) || (body.length () >= 60)) {
				ml.setSize (375, Integer.MAX_VALUE);
				ml.setPreferredSize (new Dimension (375, ml.getPreferredSize ().height));
			}
			p.add (ml, BorderLayout.CENTER);

			ModalDialog.showMessageDialogAsync (timeout, getMainContainer (), p, title, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Shows or hides the specified item.
	 */
	public void setInterfaceItemVisible (Module module, int loc, int type, Component item, boolean visible) {
		// For preferences panels only showing is handled, by selecting the panel and opening the
		// dialog; a hide request does nothing.
		if (loc == 6) {
			if ((item instanceof AbstractPreferencesPanel) && visible) {
				preferencesWindow.showPanel ((AbstractPreferencesPanel) item);
				preferencesWindow.show ();
			}
		} else {
			super.setInterfaceItemVisible (module, loc, type, item, visible);
		}
	}

	/**
	 * Registers a hot key.
	 *
	 * @param fullName the full name
	 * @param desc     the key description
	 * @param run      the run object to handle the event
	 * @param key      the key code
	 * @param mod      the key modifier
	 */
	public ManagedHotKey registerHotKey (String fullName, String desc, Runnable run, int key, int mod) {
		// This returns null on platforms without hot keys, so callers must allow for having no
		// key.
		return Platform.hasHotKeys () ? hotKeyMgr.register (fullName, desc, run, key, mod) : null;
	}

	/**
	 * Returns the index of the first context menu entry (the separator)
	 * for the specified module.
	 *
	 * @param info the module information for the desired module
	 *
	 * @return the index of the first context menu entry for the
	 *         specified module
	 */
	private int getModulePopupIndex (ModInfo info) {
		// Precondition: the caller holds the module list lock, as both callers here do, since this
		// walks the module map. Each module's block is its separator followed by its items, so
		// every earlier module with items adds nPopupItems + 1. Example: module A (loadOrder 0)
		// with 2 items fills indexes 0 to 2, so module B's separator goes at index 3.
		int idx = 0;

		// Sum up the number of context menu items of modules loaded before this one
		// (plus 1 for each separator)
		for (Iterator i = modules.values ().iterator (); i.hasNext();) {
			ModInfo mi = (ModInfo) i.next ();
			if ((mi.loadOrder < info.loadOrder) && (mi.nPopupItems > 0)) {
				idx += mi.nPopupItems + 1;
			}
		}

		return idx;
	}

	/**
	 * Returns the application name as defined in the branding
	 * resources. This is the name displayed at the start of the
	 * main window title bar.
	 *
	 * @return the application name as defined in the branding
	 * resources
	 *
	 * @see #setAppTitle
	 */
	public String getAppName () {
		return titlePrefix;
	}

	/**
	 * Returns the main application icon.
	 *
	 * @return the main application icon
	 */
	public Icon getAppIcon () {
		return appIcon;
	}

	/**
	 * Returns the default application window system icon.
	 *
	 * @return the default application window system icon
	 */
	public Icon getSysIcon () {
		return sysIcon;
	}

	/**
	 * Returns the image of the default application window system icon.
	 *
	 * @return the image of the default application window system icon
	 */
	public Image getAppIconImage () {
		return sysIcon.getImage ();
	}

	/**
	 * Allows the user interface to be updated with a new edition-dependent title
	 * for the application. The change is applied to the main window.
	 *
	 * @param title the new application name
	 *
	 * @see #getAppName
	 */
	public void setAppTitle (String title) {
		// A null title resets the window to the bare prefix; otherwise the title is "prefix -
		// title". The attendee service receives the raw title, null included.
		if (title == null) {
			mainFrame.setTitle (titlePrefix);
		} else {
			mainFrame.setTitle (titlePrefix + " - " + title);
		}

		// talk to the attendee service
		AttendeeService.setSessionName (title);
	}

	public static Border getSeparatorBorder (int edge) {
		Border result = null;
		// LAF code 502 gets a one-pixel gray line on the given edge only.
		if (Platform.getLAF () == 502) {
			int right = 0;
			int bottom = 0;
			int left = 0;
			int top = 0;

			switch (edge) {
				case SwingConstants.TOP:
					top = 1;
					break;
				case SwingConstants.BOTTOM:
					bottom = 1;
					break;
				case SwingConstants.RIGHT:
					right = 1;
					break;
				case SwingConstants.LEFT:
					left = 1;
					break;
			}

			result = BorderFactory.createMatteBorder (
					top, left, bottom, right, new Color (159, 159, 159));
		} else {
			// The -2 empty insets cancel the 2-pixel etched border on the other three sides, so
			// only the requested edge takes space. Example: TOP gives insets (0, -2, -2, -2). An
			// unknown edge leaves all four at -2.
			int right = -2;
			int bottom = -2;
			int left = -2;
			int top = -2;

			switch (edge) {
				case SwingConstants.TOP:
					top = 0;
					break;
				case SwingConstants.BOTTOM:
					bottom = 0;
					break;
				case SwingConstants.RIGHT:
					right = 0;
					break;
				case SwingConstants.LEFT:
					left = 0;
					break;
			}

			result = BorderFactory.createCompoundBorder (
					BorderFactory.createEmptyBorder (top, left, bottom, right),
					BorderFactory.createEtchedBorder ());
		}

		return result;
	}

	/**
	 * Auxiliary controller service backed by the mini controller window.
	 */
	class AuxiliaryAPI implements AuxiliaryControllerAPI {
		private AuxiliaryAPI () {
		}

		public String getProvider () {
			return "VClass";
		}

		public byte getTier () {
			return 32;
		}

		public void setAuxiliaryContent (Module module, Component item) {
			if (auxcon == null) {
				return;
			}
			auxcon.setAuxContent (module, item);
		}

		public void updateAuxiliaryContent (Module module, Component item) {
			if (auxcon == null) {
				return;
			}
			auxcon.updateAuxContent (module, item);
		}

		public void removeAuxiliaryContent (Module module, Component item) {
			if (auxcon == null) {
				return;
			}
			auxcon.removeAuxContent (module, item);
		}

		public boolean isAuxiliaryShowing () {
			if (auxcon == null) {
				return false;
			}
			return auxcon.isWindowVisible ();
		}

		public boolean isAuxiliaryContentInUse () {
			if (auxcon == null) {
				return false;
			}
			return auxcon.isAuxContentInUse ();
		}

		public void showAuxiliary () {
			if (auxcon == null) {
				return;
			}
			if (VClassFlags.AUXCON.show ()) {
				int frmState = Compatibility.getFrameState (mainFrame);
				Debug.message (this, "showAuxiliary",
						"frameState=" + Integer.toHexString (frmState) +
								"auxConState=" + Integer.toHexString (auxconState));
			}

			long delay = 0;
			if (Platform.checkJavaVersion ("1.2+")) {
				int prevState = Compatibility.getFrameState (mainFrame);
				// State 1 is the state the iconify action below sets. A frame already in it is
				// left alone, and the previously saved state is kept.
				if (prevState != 1) {
					// Switch away from a position-locked layout before iconifying
					LayoutAPI api = (LayoutAPI) Imps.findBest (LayoutAPI.class);
					if (api != null) {
						String curLayout = api.getCurrentLayout ();
						String dftLayout = api.getDefaultLayout ();
						if (api.isPositionLocked (curLayout) && !curLayout.equals (dftLayout)) {
							savedLayout = curLayout;
							api.applyLayout (api.getDefaultLayout ());
							// The extra 200 ms lets the default layout apply before the frame is
							// iconified.
							delay += 200;
						}
					}

					Runnable iconifyAction = new Runnable () {
						public void run () {
							int state = 1;
							Compatibility.setFrameState (mainFrame, state);
						}
					};
					// With no layout switch, the iconify runs on the event thread now; otherwise
					// it runs after the delay.
					if (delay < 10) {
						Debug.swingInvokeOnEventThread (iconifyAction);
					} else {
						LightweightTimer timer = new LightweightTimer ((byte) 2, iconifyAction);
						timer.scheduleIn (delay);
					}
					// This is saved so that showPrimary can restore the frame to this state.
					mainFrameState = prevState;
				}
			} else if (mainFrame.isVisible ()) {
				mainFrame.hide ();
			}

			// The mini controller appears 100 ms after the iconify, or 300 ms after it when a
			// layout switch was needed.
			delay += 100;
			Runnable showAuxAction = new Runnable () {
				public void run () {
					if (!auxcon.isWindowVisible ()) {
						auxcon.packWindow ();
						auxcon.showWindow ();
					}
					int state = auxcon.getDrawerState ();
					// Listeners hear only real drawer state changes; auxconState holds 12 while
					// the controller is hidden.
					if (auxconState != state) {
						fireModuleUIStatusListener (auxcon.getWindow (), auxconState,
								state, 8, true);
						auxconState = state;
					}
				}
			};
			LightweightTimer showAuxTimer = new LightweightTimer ((byte) 2, showAuxAction);
			showAuxTimer.scheduleIn (delay);
		}

		public void showPrimary () {
			long delay = 0;
			if (isAuxiliaryShowing ()) {
				// This waits 500 ms after hiding the mini controller before restoring the main
				// frame.
				delay += 500;
				hideAuxiliary ();
			}

			Runnable showPrimeAction = new Runnable () {
				public void run () {
					if (!mainFrame.isVisible ()) {
						mainFrame.show ();
					} else if (Platform.checkJavaVersion ("1.2+")) {
						int prevState = Compatibility.getFrameState (mainFrame);
						// Only a frame in state 1 is restored, to the state saved in
						// showAuxiliary.
						if (prevState == 1) {
							Compatibility.setFrameState (mainFrame, mainFrameState);
						}
					} else {
						Debug.message (this, "showPrimary", "Cannot show or deiconify main frame.");
					}
				}
			};
			if (delay < 10) {
				Debug.swingInvokeOnEventThread (showPrimeAction);
			} else {
				LightweightTimer showPrimeTimer = new LightweightTimer ((byte) 2, showPrimeAction);
				showPrimeTimer.scheduleIn (delay);
			}
		}

		public void toggleAuxiliary () {
			// With no mini controller this always shows the main frame. A visible controller that
			// is not on top is raised, except where CAN_RAISE_WINDOWS is false; there the main
			// frame is shown instead.
			if (auxcon == null) {
				showPrimary ();
			} else if (!auxcon.isWindowVisible ()) {
				showAuxiliary ();
			} else if (!auxcon.isWindowOnTop () && CAN_RAISE_WINDOWS) {
				auxcon.raiseWindow ();
			} else {
				showPrimary ();
			}
		}

		final void hideAuxiliary () {
			if (auxcon == null) {
				return;
			}

			Runnable hideAuxAction = new Runnable () {
				public void run () {
					if (VClassFlags.AUXCON.show ()) {
						int frmState = Compatibility.getFrameState (mainFrame);
						Debug.message (this, "hideAuxiliary",
								"frameState=" + Integer.toHexString (frmState) +
										",auxConState=" + Integer.toHexString (auxconState));
					}
					// If the window is already hidden, the last known state is reported as the old
					// state.
					int prevState = auxconState;
					if (auxcon.isWindowVisible ()) {
						prevState = auxcon.getDrawerState ();
						auxcon.hideWindow ();
					}
					if (auxconState != 12) {
						fireModuleUIStatusListener (auxcon.getWindow (), prevState, 12, 8, false);
						auxconState = 12;
					}
				}
			};
			// Hiding is queued on the event thread, so the state change fires after this method
			// returns.
			Debug.swingInvokeLater (hideAuxAction);
		}
	}

	/**
	 * Branding service backed by the branding resources.
	 */
	private class BrandingIMPS implements BrandingAPI {
		BrandingIMPS () {
		}

		public String getBrandingString (String key) {
			return branding.getString (key);
		}

		public String getProvider () {
			return "VClass";
		}

		public byte getTier () {
			return 32;
		}
	}

	/**
	 * The right-click context menu.
	 */
	private static class ContextMenu extends CPopupMenu
			implements ContextMenuListener {
		private int changeCount = 0;

		private Component cachedParent;
		private Point cachedLocation;

		public ContextMenu () {
			super ();
		}

		/**
		 * Defers showing the menu until all pending changes are complete.
		 */
		public void incrementChanges () {
			// The count goes up when a context menu change is queued and down when the change is
			// applied. While it is above 0, show requests are cached.
			changeCount++;
		}

		/**
		 * Shows the menu once all pending changes are complete.
		 */
		public void decrementChanges () {
			changeCount--;
			// Only the most recent cached request is shown, once the last pending change is
			// applied.
			if ((changeCount == 0) && (cachedParent != null)) {
				Component comp = cachedParent;
				cachedParent = null;
				showContextMenuNow (comp, cachedLocation.x, cachedLocation.y);
			}
		}

		/**
		 * Shows the context menu.
		 *
		 * @param c the component that requested the menu, e.g. a
		 * table
		 * @param e the mouse event that trigged the menu
		 */
		public void showContextMenu (Component c, MouseEvent e) {
			// Only do this if all pending changes are complete
			if (changeCount == 0) {
				showContextMenuNow (c, e.getX (), e.getY ());
			} else {
				// A newer request replaces any earlier cached one.
				cachedParent = c;
				cachedLocation = e.getPoint ();
			}
		}

		/**
		 * Shows the menu if there are any visible menu items.
		 *
		 * @param comp the component on which to show the context menu
		 * @param x the X coordinate relative to the component
		 * @param y the Y coordinate relative to the component
		 */
		private void showContextMenuNow (Component comp, int x, int y) {
			int nVisible = 0;
			int nComponents = getComponentCount ();
			// This starts as true so that a separator at the top is hidden.
			boolean haveSeparator = true;

			// Veto empty menu
			if (nComponents == 0) {
				return;
			}

			// Count visible items and suppress duplicate visible separators
			for (int i = 0; i < nComponents; i++) {
				Component child = getComponent (i);
				if (child instanceof JPopupMenu.Separator) {
					// A separator is shown only when a visible item comes before it since the last
					// separator, so leading and back-to-back separators are hidden. Separators are
					// not counted as items.
					child.setVisible (!haveSeparator);
					haveSeparator = true;
				} else if (child.isVisible ()) {
					haveSeparator = false;
					nVisible++;
				}
			}

			// Show menu if there is at least one visible item
			if (nVisible > 0) {
				// Get the current device's bounds
				Point p = comp.getLocationOnScreen ();
				Rectangle scr = Compatibility.getDeviceBounds (p.x + x, p.y + y, comp);

				// Adjust X and Y so the menu is within the bounds
				Dimension size = getPreferredSize ();
				// A menu that would cross the right or bottom screen edge opens to the left of, or
				// above, the click. Example: a click at screen x 1850 with a 200-wide menu on a
				// 1920-wide screen moves x left by 200, to 1650.
				if (p.x + x + size.width >= scr.x + scr.width) {
					x -= size.width;
				}
				if (p.y + y + size.height >= scr.y + scr.height) {
					y -= size.height;
				}

				show (comp, x, y);
			}
		}
	}

	/**
	 * Status bar holding module components on the left, followed by
	 * a marquee scrolling panel of status items in a FlowLayout.
	 */
	static class StatusBar extends JPanel {
		private JPanel modulePane;
		public JPanel itemPane;
		MarqueeScroller statusScroller;
		private boolean inited;
		private final VClass outer;

		public StatusBar (final VClass outer) {
			super (new BorderLayout ());

			this.outer = outer;
			// Until inited is set, setLayout and add act on this panel itself. After that they are
			// redirected to modulePane, so module components land there.
			inited = false;

			modulePane = new JPanel ();
			modulePane.setLayout (new BoxLayout (modulePane, BoxLayout.X_AXIS));
			modulePane.setAlignmentX (Container.LEFT_ALIGNMENT);
			modulePane.setAlignmentY (Container.TOP_ALIGNMENT);
			add (modulePane, BorderLayout.WEST);

			itemPane =
					new JPanel (new FlowLayout (FlowLayout.RIGHT, 10, 0));
			itemPane.setAlignmentX (Container.LEFT_ALIGNMENT);
			itemPane.setAlignmentY (Container.TOP_ALIGNMENT);
			// The zero-width strut keeps itemPane 20 high and never empty.
			itemPane.add (Box.createVerticalStrut (20));

			statusScroller = new MarqueeScroller (itemPane, 250 /* ms */);
			add (statusScroller, BorderLayout.CENTER);
			itemPane.addContainerListener (new StatusBarContainerListener (this));

			// Revalidate the main frame when status items change
			itemPane.addContainerListener (
					new ContainerAdapter () {
						public void componentAdded (ContainerEvent ev) {
							// prepareMainFrame sets mainFrame before it creates StatusBar, so
							// mainFrame is non-null here.
							outer.mainFrame.validate ();
						}

						public void componentRemoved (ContainerEvent ev) {
							outer.mainFrame.validate ();
						}

					}
			);

			inited = true;
		}

		public void setLayout (LayoutManager l) {
			if (!inited) {
				super.setLayout (l);
			} else {
				modulePane.setLayout (l);
			}
		}

		protected void addImpl (Component comp, Object constraints, int index) {
			if (!inited) {
				super.addImpl (comp, constraints, index);
			} else if (comp.getParent () != modulePane) {
				// Insert a strut before the module component
				int strutWidth = (modulePane.getComponentCount () == 0 ? 5 : 8);
				modulePane.add (Box.createHorizontalStrut (strutWidth));
				modulePane.add (comp, constraints, index);
			}
		}

		public void remove (int index) {
			if (!inited) {
				super.remove (index);
			} else {
				modulePane.remove (index);
				// The strut before the component is removed too. The indexes are modulePane's,
				// where struts and components alternate.
				if (index > 0) {
					modulePane.remove (index - 1);
				}
			}
		}
	}
}
